package com.zennoza.vbt;

public final class R {
    private R() {}

    public static final class drawable {
        public static int dofmind_launch_background = 0x7f0600bc;
        public static int dofmind_launch_icon = 0x7f0600bd;
        public static int dofmind_launcher_foreground = 0x7f0600be;
        public static int icon = 0x7f0600c5;
        public static int launch_icon = 0x7f0600cd;
        public static int splash = 0x7f0600ec;
        private drawable() {}
    }

    public static final class integer {
        public static int dofmind_screen_orientation = 0x7f080004;
        private integer() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        private string() {}
    }

    public static final class style {
        public static int DofMindLaunchTheme = 0x7f0e00a8;
        public static int DofMindTheme = 0x7f0e00a9;
        private style() {}
    }
}
