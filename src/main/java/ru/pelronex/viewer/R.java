package ru.pelronex.viewer;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f030001;
        public static int ic_launcher_foreground = 0x7f030002;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f060000;
        public static int ic_launcher_round = 0x7f060001;

        private mipmap() {
        }
    }
}
