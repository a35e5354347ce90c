package cat.game.liftapp.icons.menu;

/**
 * --- R ---
 *
 * Fixed resource IDs used by the overlay system.
 *
 * Contains:
 * - drawable.* → References to PNG/vector icons.
 * - font.*     → References to custom fonts.
 * - string.*   → References to predefined string resources.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static final int back = 2131230903;

        // Buttons
        public static final int button_plate = 2131231082;
        public static final int icon_main = 2131231324;
        public static final int icon_close = 2131231320;
        public static final int icon_trash = 2131231329;
        public static final int icon_notification = 2131231325;
        
        // Bubbles
        public static final int bubble_top_left = 2131231077;
        public static final int bubble_bottom_left = 2131231075;
        public static final int bubble_top = 2131231076;
        public static final int bubble_bottom = 2131231074;
        
        // Icons
        public static final int iconsmenu_games = 2131231331;
        public static final int iconsmenu_sleep = 2131231332;
        public static final int iconsmenu_food = 2131231330;
        public static final int iconsmenu_toilet = 2131231333;

        private drawable() {}
    }

    public static final class font {
        public static final int pusia_extra_bold = 2131296265;

        private font() {}
    }

    public static final class string {
        public static final int iconsmenu_button_title = 2131951961;
        public static final int iconsmenu_notif_title = 2131951962;

        private string() {}
    }
}
