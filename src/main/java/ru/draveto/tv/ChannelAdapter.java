/*
 * Feeds a list of Channel objects to a list view, recycling row views through a ViewHolder and
 * highlighting the row whose channel number matches selectedChno. Both setters call
 * notifyDataSetChanged, so the list redraws after every change of data or selection.
 */
package ru.draveto.tv;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<Channel> channels = new ArrayList<>();
    /**
     * Compared against Channel.chno; -1 highlights nothing unless some channel has that number.
     */
    private int selectedChno = -1;

    public ChannelAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setChannels(List<Channel> channels) {
        // The list is kept by reference, not copied. A null list becomes an empty one, so getCount
        // returns 0 instead of throwing.
        this.channels = channels != null ? channels : new ArrayList<>();
        notifyDataSetChanged();
    }

    // Уведомление адаптера о выбранном канале для подсветки в списке
    public void setSelectedChno(int chno) {
        this.selectedChno = chno;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Channel getItem(int position) {
        // Out-of-range positions return null rather than throwing; getItemId and getView rely on
        // this.
        return (position >= 0 && position < channels.size()) ? channels.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        Channel ch = getItem(position);
        // Uses the channel number as the stable id, falling back to the position only when no item
        // exists there.
        return ch != null ? ch.chno : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered; its ViewHolder is stored as
        // the tag so later reuse skips findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_channel, parent, false);
            holder = new ViewHolder();
            holder.tvChno = convertView.findViewById(R.id.itemChno);
            holder.tvName = convertView.findViewById(R.id.itemName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Channel item = getItem(position);
        if (item != null) {
            holder.tvChno.setText(String.valueOf(item.chno));
            holder.tvName.setText(item.name);

            // Видимое выделение активного канала
            if (item.chno == selectedChno) {
                holder.tvChno.setTextColor(Color.parseColor("#00E5FF"));
                holder.tvName.setTextColor(Color.parseColor("#00E5FF"));
                convertView.setSelected(true);
            } else {
                holder.tvChno.setTextColor(Color.parseColor("#4FACFE"));
                holder.tvName.setTextColor(Color.parseColor("#FFFFFF"));
                convertView.setSelected(false);
            }
        }
        return convertView;
    }

    static class ViewHolder {
        TextView tvChno;
        TextView tvName;
    }
}
