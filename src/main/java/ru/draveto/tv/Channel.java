/*
 * Immutable channel record whose constructor replaces missing values with defaults, so no field is
 * ever null.
 */
package ru.draveto.tv;

public class Channel {
    public final int chno;
    public final String name;
    public final String url;
    public final String group;

    /**
     * Only url and group are trimmed; a group that is null or blank after trimming becomes the
     * default group name.
     */
    public Channel(int chno, String name, String url, String group) {
        this.chno = chno;
        this.name = name != null ? name : "Без названия";
        this.url = url != null ? url.trim() : "";
        this.group = group != null && !group.trim().isEmpty() ? group.trim() : "Разное";
    }

    @Override
    public String toString() {
        return chno + ". " + name;
    }
}
