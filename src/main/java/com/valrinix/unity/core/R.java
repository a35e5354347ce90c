package com.valrinix.unity.core;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}

        public static final int ic_app_small = 0x7f08023d;
        public static final int cats_icon = 0x7f08016c;
        public static final int icon_food = 0x7f080259;
        public static final int icon_game = 0x7f08025a;
        public static final int icon_sleep = 0x7f08025e;
        public static final int icon_toilet = 0x7f080260;
        public static final int button_right = 0x7f08016b;
        public static final int button_left = 0x7f080169;
        public static final int button_fill = 0x7f080167;

    }

    public static final class color {
        private color() {}

        public static final int white = 0x7f060401;
        public static final int description_text_color = 0x7f060076;
        public static final int progress_bar_back = 0x7f0603db;
        public static final int progress_bar_fill = 0x7f0603dc;
    }

    public static final class id {
        private id() {}
        public static final int root_expanded = 0x7f0a04d0;
        public static final int btn_right = 0x7f0a00f8;
        public static final int btn_center_bg = 0x7f0a00f3;
        public static final int btn_action_container = 0x7f0a00f2;
        public static final int progress_bar = 0x7f0a04b8;
        public static final int text_title = 0x7f0a0545;
        public static final int btn_action = 0x7f0a00f1;
        
        // Иконки
        public static final int icon_left = 0x7f0a0246;
        public static final int icon_right = 0x7f0a0249;
        public static final int btn_left = 0x7f0a00f6;
    }

    public static final class layout {
        private layout() {}
        public static final int notif_widget_old = 0x7f0d01bd;
        public static final int notif_widget_fixed = 0x7f0d01bc;
        public static final int notif_widget_dynamic = 0x7f0d01bb;
    }
}
