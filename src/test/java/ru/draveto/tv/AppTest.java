/*
 * Tests the activity under Robolectric against a real local HTTP server that serves playlist text
 * from a map keyed by request path. setUp points the saved playlist_url at that server, registers
 * media info so each stream name can prepare, and keeps the shadow of the newest MediaPlayer in
 * player. Each test drives the activity with key events, dialog item clicks and button clicks.
 * After each step, idle waits for the background download before running the main looper, and then
 * asserts on views and on the player's data source.
 */
package ru.draveto.tv;

import static android.os.Looper.getMainLooper;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/** One test a job; the playlists are served on 127.0.0.1 by path. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Concurrent because the server thread reads this map while a test may write to it.
     */
    private final Map<String, String> playlists = new ConcurrentHashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;
    private ShadowMediaPlayer player;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; it is read back into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = playlists.get(exchange.getRequestURI().getPath());
            // An unknown path answers 404, with the text "null" as body, since
            // String.valueOf(null) gives "null".
            exchange.sendResponseHeaders(body == null ? 404 : 200, 0);
            exchange.getResponseBody().write(String.valueOf(body).getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tv";
        // Four channels in two groups; only One and Ten carry tvg-chno. The tests expect the list
        // order One, Two, Three, Ten, with Two numbered 2.
        playlists.put("/tv", "#EXTINF:0 tvg-chno=1 group-title=\"News\",One\ns1\n#EXTINF:0 group-title=\"Sport\",Two\ns2\n"
                + "#EXTINF:0 group-title=\"News\",Three\ns3\n#EXTINF:0 tvg-chno=10 group-title=\"Sport\",Ten\ns10\n");
        for (String source : "s1 s2 s3 s10".split(" ")) {
            // MediaInfo takes a duration and a preparation delay: 60 s of media that becomes
            // prepared 100 ms after prepareAsync.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 100));
        }
        // Each new MediaPlayer overwrites player, so it always refers to the one created most
        // recently.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        // commit writes synchronously, so the activity reads this URL when it starts.
        app.getSharedPreferences("settings", 0).edit().putString("playlist_url", url).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Waits up to 10 s while the playlist loads, then runs what is due in millis. */
    private void idle(long millis) throws Exception {
        // Polls at most 400 times every 25 ms, about 10 s, while the connecting text is up; each
        // pass runs the posted runOnUiThread work.
        for (int i = 0; i < 400 && shown(R.id.statusContainer) && text(R.id.statusText).equals("Подключение…"); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        // Advances the paused main-looper clock so delayed posts run, such as the 4000 ms OSD
        // hide, the 2000 ms digit apply and the 100 ms preparation.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(0);
        return controller;
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ListView list() {
        return activity.findViewById(R.id.channelListView);
    }

    private void assertPlaying(String source) {
        assertEquals(DataSource.toDataSource(source), player.getDataSource());
    }

    private void press(int... keyCodes) throws Exception {
        for (int code : keyCodes) {
            // Both halves are sent because BACK is finished only on key up.
            activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
        }
        idle(0);
    }

    private void menu(int item) throws Exception {
        press(KEYCODE_MENU);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(0);
    }

    private void enterUrl(String text, int button) throws Exception {
        ((TextView) activity.findViewById(R.id.editPlaylistUrl)).setText(text);
        activity.findViewById(button).performClick();
        idle(0);
    }

    @Test
    public void job1_startListsChannelsAndPlaysLastWatched() throws Exception {
        // Saved number 3 makes the first load resume Three instead of One.
        app.getSharedPreferences("settings", 0).edit().putInt("last_chno", 3).commit();
        // Only create has run and the looper is not yet idled, so the connecting text is still
        // shown.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Подключение…", text(R.id.statusText));
        idle(0);
        assertEquals(4, list().getCount());
        assertPlaying("s3");
    }

    @Test
    public void job2_offlineStartUsesCacheElseOpensSettings() throws Exception {
        // A successful load first writes the cache file deleted below; stopping the server then
        // forces the next start to use it.
        PlaylistParser.loadPlaylist(app, url);
        server.stop(0);
        start();
        assertEquals(4, list().getCount());
        new File(app.getFilesDir(), "cached_playlist.m3u").delete();
        ShadowMediaPlayer last = player;
        start();
        // With neither server nor cache, settings open, the status hides and no new player is
        // created.
        assertTrue(shown(R.id.settingsOverlay) && !shown(R.id.statusContainer) && player == last);
    }

    @Test
    public void job3_playbackBuffersStartsShowsErrorsAndFollowsLifecycle() throws Exception {
        ActivityController<MainActivity> controller = start();
        assertEquals("Буферизация…", text(R.id.statusText));
        // 200 ms passes the 100 ms preparation delay, so onPrepared has started playback.
        idle(200);
        assertTrue(player.getState() == STARTED && !shown(R.id.statusContainer));
        player.invokeErrorListener(1, 0);
        assertTrue(text(R.id.statusText).startsWith("Ошибка") && shown(R.id.statusContainer));
        ShadowMediaPlayer stopped = player;
        // onStop releases the player, which moves its shadow to END.
        controller.pause().stop();
        assertEquals(END, stopped.getState());
        // onRestart replays current, and a new player is built for s1.
        controller.restart().resume();
        assertPlaying("s1");
    }

    @Test
    public void job4_osdShowsChannelThenHides() throws Exception {
        start();
        press(KEYCODE_CHANNEL_UP);
        assertEquals("2 Two Sport", text(R.id.osdChno) + " " + text(R.id.osdTitle) + " " + text(R.id.osdGroup));
        // 5000 ms exceeds the 4000 ms hide delay.
        idle(5000);
        assertFalse(shown(R.id.osdBanner));
    }

    @Test
    public void job5_upAndDownSwitchChannelsAndWrap() throws Exception {
        start();
        // DOWN from row 0 wraps to row 3, Ten. The next four keys go 3→0→1→2→1, ending on Two.
        press(KEYCODE_DPAD_DOWN);
        assertPlaying("s10");
        press(KEYCODE_CHANNEL_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_CHANNEL_DOWN);
        assertPlaying("s2");
    }

    @Test
    public void job6_digitsPlayChannelByNumberAndIgnoreUnknown() throws Exception {
        start();
        press(KEYCODE_1, KEYCODE_0);
        assertEquals("10", text(R.id.osdDirectDigits));
        // 2500 ms passes the 2000 ms timer, so 10 plays; the lone 4 then matches no channel and
        // s10 stays.
        idle(2500);
        press(KEYCODE_4);
        idle(2500);
        assertPlaying("s10");
        assertFalse(shown(R.id.osdDirectDigits));
    }

    @Test
    public void job7_okOpensListWhereGroupsStepAndRowsPlay() throws Exception {
        start();
        // UP plays Two, so the drawer opens with row 1 selected.
        press(KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
        assertEquals(1, list().getSelectedItemPosition());
        // Groups are All, News, Sport; RIGHT from 0 reaches News, which holds One and Three.
        press(KEYCODE_DPAD_RIGHT);
        assertEquals("News 2", text(R.id.groupHeader) + " " + list().getCount());
        // From News: LEFT to 0, LEFT wraps to 2, RIGHT wraps to 0.
        press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT);
        assertEquals("Все каналы", text(R.id.groupHeader));
        // LEFT opens Sport; with the drawer open, CHANNEL_UP and the digit switch nothing, so Two
        // keeps playing.
        press(KEYCODE_DPAD_LEFT, KEYCODE_CHANNEL_UP, KEYCODE_5);
        idle(2500);
        assertPlaying("s2");
        // Row 1 of Sport is Ten; a click plays it and closes the drawer.
        shadowOf(list()).performItemClick(1);
        assertPlaying("s10");
        assertFalse(shown(R.id.channelListDrawer));
    }

    @Test
    public void job8_settingsSaveTrimmedUrlOrCancel() throws Exception {
        start();
        menu(0);
        assertEquals(url, text(R.id.editPlaylistUrl));
        // A lone space trims to empty, so nothing is saved and the overlay stays open.
        enterUrl(" ", R.id.btnSaveSettings);
        assertTrue(shown(R.id.settingsOverlay));
        playlists.put("/new", "#EXTINF:0,New\ns3\n");
        // The surrounding spaces are trimmed before saving, and the reload then finds the one
        // channel served at /new.
        enterUrl(" " + url.replace("tv", "new") + " ", R.id.btnSaveSettings);
        assertTrue(list().getCount() == 1 && !shown(R.id.settingsOverlay));
        menu(0);
        // Cancel closes the overlay without saving "x", so the field next opens with the saved
        // /new URL.
        enterUrl("x", R.id.btnCancelSettings);
        menu(0);
        assertTrue(text(R.id.editPlaylistUrl).endsWith("/new"));
    }

    @Test
    public void job9_reloadAndExit() throws Exception {
        start();
        // Reload downloads the URL again, so the changed body shows up.
        playlists.put("/tv", "#EXTINF:0,New\ns2\n");
        menu(1);
        assertEquals(1, list().getCount());
        menu(2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void job10_backClosesWhatIsOpenThenLeaves() throws Exception {
        start();
        ShadowMediaPlayer first = player;
        // BACK closes the drawer, menu opens settings, CHANNEL_UP is swallowed there, and the next
        // BACK closes settings, all without a new player.
        press(KEYCODE_DPAD_CENTER, KEYCODE_BACK);
        menu(0);
        press(KEYCODE_CHANNEL_UP, KEYCODE_BACK);
        assertFalse(shown(R.id.channelListDrawer) || shown(R.id.settingsOverlay) || player != first);
        press(KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void job11_bootStartsMainActivityInNewTask() {
        // Starting an activity from outside an activity needs FLAG_ACTIVITY_NEW_TASK, so the test
        // checks for that flag too.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void job12_playlistRulesAndCacheOnFailedOrEmptyDownload() {
        // Covers a line before any #EXTINF, an empty group, a comma inside the title, a line
        // starting with #, a URL padded with spaces, a quoted tvg-chno and an empty name. The
        // expected string below fixes the parser's output for this input.
        playlists.put("/tv", "s0\n#EXTINF:0 group-title=\"\",Фильм, новый\n#X\n s \n"
                + "#EXTINF:0 tvg-chno=\"10\" group-title=\"K\",Ten\ns\n#EXTINF:0 tvg-chno=5,\ns\n#EXTINF:0,E\ns\n");
        String parsed = "[1. новый, 10. Ten, 5. Канал 5, 12. E]";
        List<Channel> channels = PlaylistParser.loadPlaylist(app, url);
        assertEquals(parsed, channels.toString());
        assertEquals("Разное s K", channels.get(0).group + " " + channels.get(0).url + " " + channels.get(1).group);
        // The 404 response falls back to the cache written by the previous call.
        assertEquals(parsed, PlaylistParser.loadPlaylist(app, url + "-missing").toString());
        playlists.put("/tv", "#EXTM3U\n");
        // A playlist without channels also falls back to the cache.
        assertEquals(parsed, PlaylistParser.loadPlaylist(app, url).toString());
    }

    @Test
    public void job13_rowsShowNumberAndNameAndHighlightCurrent() throws Exception {
        start();
        // UP plays Two, so row 1 is the current row when the drawer opens.
        press(KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
        View first = list().getChildAt(0), current = list().getChildAt(1);
        assertEquals("One", ((TextView) first.findViewById(R.id.itemName)).getText().toString());
        assertTrue(current.isSelected() && !first.isSelected());
        // The current row's name takes this ARGB colour.
        assertEquals(0xFF00E5FF, ((TextView) current.findViewById(R.id.itemName)).getCurrentTextColor());
    }
}
