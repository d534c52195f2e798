package com.lannonia;

/**
 * Resource ids.
 */
public final class R {

    private R() {
    }

    public static final class string {

        public static int app_name = 0x7f11001c;

        private string() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0f0000;

        public static int ic_launcher_round = 0x7f0f0001;

        private mipmap() {
        }
    }

    public static final class drawable {

        public static int ic_player_foreground = 0x7f0800e6;

        private drawable() {
        }
    }

    public static final class color {

        public static int ic_launcher_background = 0x7f060067;

        private color() {
        }
    }
}
