/*
 * The app's start: loads the playlist, plays a channel on the SurfaceView and answers the remote.
 */
package ru.draveto.tv;

import static android.view.KeyEvent.*;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one MediaPlayer at a time for the channel in current, and one list of allChannels that
 * showGroup filters into the adapter; a load, a key or a row click all end in playChannel.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    private static final String KEY_URL = "playlist_url";
    /**
     * Holds the chno of the last channel passed to playChannel; onChannelsLoaded reads it to
     * resume that channel after the next load.
     */
    private static final String KEY_LAST_CHNO = "last_chno";

    private SharedPreferences prefs;
    private View statusContainer, osdBanner, channelListDrawer, settingsOverlay;
    private TextView osdDirectDigits, editPlaylistUrl;
    private ListView channelListView;
    private ChannelAdapter adapter;
    private MediaPlayer player;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted 4000 ms after each playChannel call, so the banner hides 4 s after the most recent
     * switch.
     */
    private final Runnable hideOsd = () -> osdBanner.setVisibility(GONE);
    /**
     * Posted 2000 ms after each digit key, so the number is applied 2 s after the last digit
     * typed.
     */
    private final Runnable applyDigits = this::playTypedNumber;
    private final StringBuilder digits = new StringBuilder();
    /**
     * Index 0 always holds the all-channels label, followed by each distinct group in order of its
     * first channel; the list is rebuilt on every load.
     */
    private final List<String> groups = new ArrayList<>();
    private List<Channel> allChannels = new ArrayList<>();
    /**
     * Index into groups: reset to 0 on each load, and stepped by LEFT and RIGHT while the drawer
     * is open.
     */
    private int groupIndex;
    /**
     * Null until the first playChannel call; onRestart and currentPosition depend on it.
     */
    private Channel current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        statusContainer = findViewById(R.id.statusContainer);
        osdBanner = findViewById(R.id.osdBanner);
        osdDirectDigits = findViewById(R.id.osdDirectDigits);
        channelListDrawer = findViewById(R.id.channelListDrawer);
        channelListView = findViewById(R.id.channelListView);
        settingsOverlay = findViewById(R.id.settingsOverlay);
        editPlaylistUrl = findViewById(R.id.editPlaylistUrl);

        adapter = new ChannelAdapter(this);
        channelListView.setAdapter(adapter);
        channelListView.setOnItemClickListener((parent, view, position, id) -> {
            playChannel(adapter.getItem(position));
            channelListDrawer.setVisibility(GONE);
        });
        findViewById(R.id.btnSaveSettings).setOnClickListener(v -> saveSettings());
        findViewById(R.id.btnCancelSettings).setOnClickListener(
                v -> settingsOverlay.setVisibility(GONE));
        // Runs last because the load callback uses the views and the adapter bound above.
        loadChannels();
    }

    private String playlistUrl() {
        return prefs.getString(KEY_URL, getString(R.string.default_playlist_url));
    }

    /**
     * String.valueOf lets callers pass an int such as chno as well as text.
     */
    private void setText(int id, Object text) {
        ((TextView) findViewById(id)).setText(String.valueOf(text));
    }

    private void showStatus(String text) {
        setText(R.id.statusText, text);
        statusContainer.setVisibility(VISIBLE);
    }

    // Network work is not allowed on the main thread.
    private void loadChannels() {
        showStatus(getString(R.string.connecting));
        String url = playlistUrl();
        // The download runs on a new thread, and its result is applied through runOnUiThread,
        // because onChannelsLoaded touches views and shared fields.
        new Thread(() -> {
            List<Channel> channels = PlaylistParser.loadPlaylist(this, url);
            runOnUiThread(() -> onChannelsLoaded(channels));
        }).start();
    }

    private void onChannelsLoaded(List<Channel> channels) {
        allChannels = channels;
        groups.clear();
        groups.add(getString(R.string.all_channels));
        for (Channel ch : channels) {
            if (!groups.contains(ch.group)) groups.add(ch.group);
        }
        // Reset because the old index may be past the end of the rebuilt groups list.
        groupIndex = 0;
        // Shown before the empty check, so an empty load also empties the visible list.
        showGroup();
        // With no channels, no MediaPlayer is created and the settings overlay opens instead, so a
        // new URL can be entered.
        if (channels.isEmpty()) {
            statusContainer.setVisibility(GONE);
            openSettings();
            return;
        }
        // -1 stands in when nothing is saved; whenever findByChno returns null, the first channel
        // of the load is played.
        Channel last = findByChno(prefs.getInt(KEY_LAST_CHNO, -1));
        playChannel(last != null ? last : channels.get(0));
    }

    /**
     * Searches every loaded channel, not only the shown group, and returns the first match when
     * numbers repeat.
     */
    private Channel findByChno(int chno) {
        for (Channel ch : allChannels) {
            if (ch.chno == chno) return ch;
        }
        return null;
    }

    private void showGroup() {
        String group = groups.get(groupIndex);
        setText(R.id.groupHeader, group);
        List<Channel> shown = new ArrayList<>();
        for (Channel ch : allChannels) {
            // Index 0 shows every channel; any other index matches the group name exactly.
            if (groupIndex == 0 || ch.group.equals(group)) shown.add(ch);
        }
        adapter.setChannels(shown);
    }

    private void playChannel(Channel ch) {
        current = ch;
        adapter.setSelectedChno(ch.chno);
        // apply writes in the background, so the remembered number survives even if playback then
        // fails.
        prefs.edit().putInt(KEY_LAST_CHNO, ch.chno).apply();
        setText(R.id.osdChno, ch.chno);
        setText(R.id.osdTitle, ch.name);
        setText(R.id.osdGroup, ch.group);
        osdBanner.setVisibility(VISIBLE);
        // Removing the pending hide before posting restarts the 4 s countdown, so quick zapping
        // keeps the banner up.
        handler.removeCallbacks(hideOsd);
        handler.postDelayed(hideOsd, 4000);

        showStatus(getString(R.string.buffering));
        // Releases the old player before creating the next, so only one player ever holds the
        // surface.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            mp.start();
            statusContainer.setVisibility(GONE);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            showError(ch, what + "/" + extra);
            // Returning true marks the error as handled, so MediaPlayer does not go on to report
            // completion.
            return true;
        });
        try {
            player.setDisplay(((SurfaceView) findViewById(R.id.surfaceView)).getHolder());
            player.setDataSource(ch.url);
            player.prepareAsync();
        } catch (Exception e) {
            showError(ch, e.getMessage());
        }
    }

    private void showError(Channel ch, String reason) {
        Log.e(TAG, "Ошибка воспроизведения " + ch.url + ": " + reason);
        showStatus("Ошибка воспроизведения: " + reason);
    }

    private void releasePlayer() {
        if (player != null) player.release();
        // Nulling the field makes a second call a no-op; onStop and playChannel both call this
        // method.
        player = null;
    }

    // Position of the current channel in the shown list, or -1.
    private int currentPosition() {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (current != null && adapter.getItem(i).chno == current.chno) return i;
        }
        return -1;
    }

    private void switchChannel(int step) {
        int count = adapter.getCount();
        int index = currentPosition();
        // Adding count keeps the sum non-negative before the modulo. With 4 rows: index 3 and step
        // +1 gives (3+1+4)%4=0, and index 0 and step -1 gives 3. A current channel outside the
        // group plays row 0.
        if (count > 0) playChannel(adapter.getItem(index < 0 ? 0 : (index + step + count) % count));
    }

    private void playTypedNumber() {
        // The digit handler posts this only after appending, and caps the buffer at 9 digits, so
        // parseInt sees a non-empty number that fits an int.
        Channel ch = findByChno(Integer.parseInt(digits.toString()));
        digits.setLength(0);
        osdDirectDigits.setVisibility(GONE);
        // An unknown number is dropped silently, after clearing the buffer and its display.
        if (ch != null) playChannel(ch);
    }

    private void openSettings() {
        editPlaylistUrl.setText(playlistUrl());
        settingsOverlay.setVisibility(VISIBLE);
        editPlaylistUrl.requestFocus();
    }

    private void saveSettings() {
        String url = editPlaylistUrl.getText().toString().trim();
        // A blank entry saves nothing and leaves the overlay open.
        if (url.isEmpty()) return;
        prefs.edit().putString(KEY_URL, url).apply();
        settingsOverlay.setVisibility(GONE);
        loadChannels();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The settings overlay takes precedence when both overlays are visible.
        View open = settingsOverlay.getVisibility() == VISIBLE ? settingsOverlay
                : channelListDrawer.getVisibility() == VISIBLE ? channelListDrawer : null;
        if (open != null) {
            // An open overlay gets the keys; no channel is switched.
            if (keyCode == KEYCODE_BACK) {
                open.setVisibility(GONE);
                return true;
            }
            boolean left = keyCode == KEYCODE_DPAD_LEFT;
            boolean groupKey = left || keyCode == KEYCODE_DPAD_RIGHT;
            if (open == channelListDrawer && groupKey && !groups.isEmpty()) {
                // Adding size-1 steps back one place without going negative: with 3 groups, left
                // from index 0 gives (0+2)%3=2.
                groupIndex = (groupIndex + (left ? groups.size() - 1 : 1)) % groups.size();
                showGroup();
                return true;
            }
            // All other keys, including UP, DOWN and the digits, get the default handling, so list
            // navigation works but nothing is switched.
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KEYCODE_DPAD_UP:
            case KEYCODE_CHANNEL_UP:
                switchChannel(1);
                return true;
            case KEYCODE_DPAD_DOWN:
            case KEYCODE_CHANNEL_DOWN:
                switchChannel(-1);
                return true;
            case KEYCODE_DPAD_CENTER:
            case KEYCODE_ENTER:
                channelListDrawer.setVisibility(VISIBLE);
                // Selects the current channel's row, or row 0 when it is not in the shown group.
                channelListView.setSelection(Math.max(currentPosition(), 0));
                channelListView.requestFocus();
                return true;
            case KEYCODE_MENU:
                String[] items = {getString(R.string.settings_title), getString(R.string.reload),
                        getString(R.string.exit)};
                new AlertDialog.Builder(this).setItems(items, (dialog, which) -> {
                    if (which == 0) openSettings();
                    else if (which == 1) loadChannels();
                    else finish();
                }).show();
                return true;
        }
        // KEYCODE_0 through KEYCODE_9 are consecutive codes, so the subtraction gives the digit.
        if (keyCode >= KEYCODE_0 && keyCode <= KEYCODE_9) {
            // At most 9 digits, so that the number fits an int.
            if (digits.length() < 9) digits.append(keyCode - KEYCODE_0);
            // The display refreshes, and the timer restarts, even when a tenth digit is dropped.
            osdDirectDigits.setText(digits);
            osdDirectDigits.setVisibility(VISIBLE);
            handler.removeCallbacks(applyDigits);
            handler.postDelayed(applyDigits, 2000);
            return true;
        }
        // With nothing open, BACK reaches the default handling and leaves the activity.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop released the player, so the same channel is prepared again from scratch.
        if (current != null) playChannel(current);
    }

    @Override
    protected void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending banner hide and digit apply, so neither runs after the views are gone.
        handler.removeCallbacksAndMessages(null);
    }
}
