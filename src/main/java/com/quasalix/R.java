package com.quasalix;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_QuasaLix = 2131361802;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130837508;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968582;
        private drawable() {}
    }
}
