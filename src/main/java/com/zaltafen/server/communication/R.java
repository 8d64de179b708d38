package com.zaltafen.server.communication;

public final class R {
    public R() {
    }

    public static final class drawable {
        public static final int ic_launcher = 2131165378;

        public drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 2131492938;

        public string() {
        }
    }
}
