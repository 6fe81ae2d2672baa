package com.fentevan.scanner;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131165292;
        public static int ic_launcher_foreground = 2131165293;
        public static int parcel_empty = 2131165306;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034174;
        private color() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_Scan = 2131623942;
        private style() {}
    }
}
