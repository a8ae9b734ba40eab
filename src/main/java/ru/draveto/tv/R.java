package ru.draveto.tv;

public final class R {
    public static final class id {
        public static final int btnCancelSettings = 0x7f030000;
        public static final int btnSaveSettings = 0x7f030001;
        public static final int channelListDrawer = 0x7f030002;
        public static final int channelListView = 0x7f030003;
        public static final int editPlaylistUrl = 0x7f030004;
        public static final int groupHeader = 0x7f030005;
        public static final int itemChno = 0x7f030006;
        public static final int itemName = 0x7f030007;
        public static final int osdBanner = 0x7f030008;
        public static final int osdChno = 0x7f030009;
        public static final int osdDirectDigits = 0x7f03000a;
        public static final int osdGroup = 0x7f03000b;
        public static final int osdTitle = 0x7f03000c;
        public static final int rootView = 0x7f03000d;
        public static final int settingsOverlay = 0x7f03000e;
        public static final int statusContainer = 0x7f03000f;
        public static final int statusText = 0x7f030010;
        public static final int surfaceView = 0x7f030011;
    }

    public static final class drawable {
        public static final int bg_channel_item = 0x7f020000;
        public static final int bg_osd = 0x7f020001;
        public static final int ic_launcher = 0x7f020002;
    }

    public static final class color {
        public static final int accent = 0x7f010000;
        public static final int accent_sub = 0x7f010001;
        public static final int black = 0x7f010002;
        public static final int item_focused = 0x7f010003;
        public static final int item_selected = 0x7f010004;
        public static final int osd_bg = 0x7f010005;
        public static final int osd_border = 0x7f010006;
        public static final int text_secondary = 0x7f010007;
        public static final int transparent = 0x7f010008;
        public static final int white = 0x7f010009;
    }

    public static final class string {
        public static final int all_channels = 0x7f050000;
        public static final int app_name = 0x7f050001;
        public static final int buffering = 0x7f050002;
        public static final int channel_list_title = 0x7f050003;
        public static final int connecting = 0x7f050004;
        public static final int default_playlist_url = 0x7f050005;
        public static final int exit = 0x7f050006;
        public static final int reload = 0x7f050007;
        public static final int save = 0x7f050008;
        public static final int settings_title = 0x7f050009;
    }

    public static final class layout {
        public static final int activity_main = 0x7f040000;
        public static final int item_channel = 0x7f040001;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }
}
