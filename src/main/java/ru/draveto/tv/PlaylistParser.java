/*
 * Builds the channel list from an M3U playlist, preferring a fresh download and falling back to a
 * local cache file in the app's files directory. loadPlaylist tries downloadAndParse first, which
 * streams the response into a temporary file, parses it and swaps it in as the cache only when it
 * holds channels; both paths read channels through parseFile. If the download throws or yields no
 * channels, loadFromCache parses whatever cache exists. A missing or empty cache ends in an empty
 * list, so callers never receive null.
 */
package ru.draveto.tv;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PlaylistParser — скачивание, кэширование и парсинг M3U/M3U8 плейлиста.
 *
 * КЭШИРОВАНИЕ:
 * 1. Скачиваем свежий плейлист и сохраняем в файл.
 * 2. Если сервер недоступен или плейлист пуст → работаем на кэше.
 * 3. Если кэша нет → пустой список.
 */
public class PlaylistParser {

    private static final String TAG = "PlaylistParser";
    private static final String CACHE_FILENAME = "cached_playlist.m3u";

    /**
     * The quotes are optional, so both tvg-chno=5 and tvg-chno="5" match; only the digits are
     * captured.
     */
    private static final Pattern PATTERN_CHNO =
            Pattern.compile("tvg-chno=\"?(\\d+)\"?", Pattern.CASE_INSENSITIVE);
    /**
     * Unlike the number pattern, this one needs quotes around the value, and an empty value ""
     * matches and yields an empty group.
     */
    private static final Pattern PATTERN_GROUP =
            Pattern.compile("group-title=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /**
     * Главный метод: загружает список каналов.
     * 1. Сначала пробуем скачать с сервера и обновить кэш.
     * 2. Если нет сети — читаем кэш.
     */
    public static List<Channel> loadPlaylist(Context context, String url) {
        List<Channel> channels = null;

        // Пытаемся обновить плейлист с сервера
        try {
            channels = downloadAndParse(context, url);
        } catch (Exception e) {
            Log.w(TAG, "Ошибка загрузки из сети: " + e.getMessage() + ". Читаем локальный кэш...");
        }

        // Если сеть недоступна или плейлист пуст — читаем кэш
        if (channels == null || channels.isEmpty()) {
            // The cache is read both when the download throws and when it succeeds but parses to
            // zero channels.
            channels = loadFromCache(context);
        }

        return channels != null ? channels : new ArrayList<>();
    }

    /** Скачивает плейлист, сохраняет в кэш и парсит */
    private static List<Channel> downloadAndParse(Context context, String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("User-Agent", "LiteIPTV/1.0 (Android TV)");
        conn.connect();

        // Any non-200 status throws before the temporary file is created, so the existing cache is
        // not touched.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new Exception("HTTP " + conn.getResponseCode());
        }

        File cacheFile = new File(context.getFilesDir(), CACHE_FILENAME);
        File tmpFile = new File(context.getFilesDir(), CACHE_FILENAME + ".tmp");

        // The body goes to a temporary file first, so a read failure here propagates before the
        // existing cache is replaced.
        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(tmpFile)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }

        // Замена кэша скачанным файлом, только если в нём есть каналы
        List<Channel> channels = parseFile(tmpFile);
        if (!channels.isEmpty()) {
            // The old cache is deleted first so the rename puts the new download in its place.
            if (cacheFile.exists()) cacheFile.delete();
            tmpFile.renameTo(cacheFile);
        }

        return channels;
    }

    /** Читает плейлист из локального кэша */
    public static List<Channel> loadFromCache(Context context) {
        File cacheFile = new File(context.getFilesDir(), CACHE_FILENAME);
        // A missing or zero-length cache returns an empty list without opening the file.
        if (!cacheFile.exists() || cacheFile.length() == 0) return new ArrayList<>();
        try {
            return parseFile(cacheFile);
        } catch (Exception e) {
            Log.e(TAG, "Ошибка чтения кэша: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /** Парсит M3U/M3U8 файл и возвращает список каналов */
    private static List<Channel> parseFile(File file) throws Exception {
        List<Channel> result = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {

            String line;
            // Holds the latest #EXTINF line until a stream line arrives. A second #EXTINF replaces
            // it, and other lines starting with # leave it unchanged. A URL line with no pending
            // #EXTINF is skipped.
            String pendingExtinf = null;
            int autoChno = 1;

            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                if (line.startsWith("#EXTINF:")) {
                    pendingExtinf = line;
                    continue;
                }

                if (!line.startsWith("#") && pendingExtinf != null) {
                    // Это URL потока
                    int chno = autoChno;
                    Matcher matcherChno = PATTERN_CHNO.matcher(pendingExtinf);
                    if (matcherChno.find()) {
                        // A digit string too large for an int throws here and the automatic number
                        // is kept.
                        try { chno = Integer.parseInt(matcherChno.group(1)); }
                        catch (Exception ignored) {}
                    }

                    String group = "Разное";
                    Matcher matcherGroup = PATTERN_GROUP.matcher(pendingExtinf);
                    if (matcherGroup.find()) group = matcherGroup.group(1);

                    String name = "Канал " + chno;
                    // The name is the text after the last comma, so a title containing a comma
                    // keeps only its last part. With no comma, or a comma at the end, the default
                    // name is used.
                    int commaIdx = pendingExtinf.lastIndexOf(',');
                    if (commaIdx != -1 && commaIdx + 1 < pendingExtinf.length()) {
                        name = pendingExtinf.substring(commaIdx + 1).trim();
                    }

                    result.add(new Channel(chno, name, line, group));
                    // Entries without tvg-chno get 1, 2 and so on. After an explicit 10, the next
                    // automatic number is max(3, 10) + 1 = 11. A smaller explicit number never
                    // lowers the counter.
                    autoChno = Math.max(autoChno, chno) + 1;
                    pendingExtinf = null;
                }
            }
        }
        return result;
    }
}
