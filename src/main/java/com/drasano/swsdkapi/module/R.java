package com.drasano.swsdkapi.module;

public final class R{
    private R() {}

    public static final class color{
        public static final int colorAccent = 2131034161;

        private color() {}
    }
    public static final class string{
        // assigned in a static block so the values are not inlined at compile time
        public static final int default_def_type;
        public static final int default_ic_notification;
        public static final int default_notification_channel_id;
        public static final int default_notification_channel_name;

        static {
            default_def_type = 2131624006;
            default_ic_notification = 2131624007;
            default_notification_channel_id = 2131624008;
            default_notification_channel_name = 2131624009;
        }

        private string() {}
    }

}
