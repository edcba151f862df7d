package com.lanrano.gc.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int default_notification_icon = 0x7f060088;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f0c001b;
        public static final int dismiss_old_push = 0x7f0c0045;
        public static final int dismiss_time = 0x7f0c0046;
        public static final int google_app_id = 0x7f0c0049;
        public static final int notification_color = 0x7f0c004a;
    }
}
