package fr.evvafen.radio;

public final class R {
    private R() {}

    public static final class color {
        public static int evvafen_launcher_bg = 0x7f020007;

        private color() {}
    }

    public static final class drawable {
        public static int ic_pause = 0x7f040000;
        public static int ic_play = 0x7f040001;
        public static int ic_refresh = 0x7f040002;
        public static int ic_share = 0x7f040003;
        public static int ic_volume = 0x7f040004;
        public static int evvafen_icon = 0x7f04005d;
        public static int evvafen_launcher_foreground = 0x7f04005e;
        public static int tv_banner = 0x7f04005f;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int browser_unavailable = 0x7f090002;
        public static int connecting = 0x7f090003;
        public static int connection_error = 0x7f090004;
        public static int countdown_caption = 0x7f090005;
        public static int cover_description = 0x7f090006;
        public static int footer_note = 0x7f090022;
        public static int genre = 0x7f090023;
        public static int interlude = 0x7f090024;
        public static int listen_live = 0x7f090025;
        public static int live_247 = 0x7f090026;
        public static int loading = 0x7f090027;
        public static int my_requests = 0x7f09002e;
        public static int nowplaying_label = 0x7f09002f;
        public static int nowplaying_wait = 0x7f090030;
        public static int open_site = 0x7f090031;
        public static int pause = 0x7f090032;
        public static int paused = 0x7f090033;
        public static int playing = 0x7f090034;
        public static int reconnect = 0x7f090035;
        public static int request_song = 0x7f090036;
        public static int share = 0x7f090037;
        public static int share_text = 0x7f090038;
        public static int slogan_primary = 0x7f090039;
        public static int station_subtitle = 0x7f09003a;
        public static int station_title = 0x7f09003b;
        public static int status_ready = 0x7f09003d;
        public static int tagline = 0x7f09003e;
        public static int test_broadcast = 0x7f09003f;
        public static int test_period_ended = 0x7f090040;
        public static int time_remaining = 0x7f090041;

        private string() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 0x7f0c0000;

        private xml() {}
    }
}
