package com.drasano.survive.resources;

public final class R {
    private R() {
    }

    public static final class color {

        public static final int black = 2131034144;

        public static final int colorAccent = 2131034161;

        public static final int ic_launcher_background = 2131034200;

        public static final int purple_200 = 2131034224;

        public static final int purple_500 = 2131034225;

        public static final int purple_700 = 2131034226;

        public static final int teal_200 = 2131034239;

        public static final int teal_700 = 2131034240;

        public static final int white = 2131034243;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_notification = 2131165329;

        public static final int ic_notification_big = 2131165330;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static final int ic_launcher = 2131492866;

        public static final int ic_launcher_foreground = 2131492868;

        public static final int ic_launcher_round = 2131492869;

        private mipmap() {
        }
    }

    public static final class string {

        public static final int app_name = 2131623964;

        public static final int default_notification_channel_id = 2131624008;

        private string() {
        }
    }
}
