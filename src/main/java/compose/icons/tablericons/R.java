package compose.icons.tablericons;

public final class R {

    private R() {}

    public static final class color {
        public static int vector_tint_color = 0x7f040020;
        public static int vector_tint_theme_color = 0x7f040021;
        private color() {}
    }

    public static final class id {
        public static int accessibility_custom_action_0 = 0x7f080001;
        public static int accessibility_custom_action_1 = 0x7f080002;
        public static int accessibility_custom_action_10 = 0x7f080003;
        public static int accessibility_custom_action_11 = 0x7f080004;
        public static int accessibility_custom_action_12 = 0x7f080005;
        public static int accessibility_custom_action_13 = 0x7f080006;
        public static int accessibility_custom_action_14 = 0x7f080007;
        public static int accessibility_custom_action_15 = 0x7f080008;
        public static int accessibility_custom_action_16 = 0x7f080009;
        public static int accessibility_custom_action_17 = 0x7f08000a;
        public static int accessibility_custom_action_18 = 0x7f08000b;
        public static int accessibility_custom_action_19 = 0x7f08000c;
        public static int accessibility_custom_action_2 = 0x7f08000d;
        public static int accessibility_custom_action_20 = 0x7f08000e;
        public static int accessibility_custom_action_21 = 0x7f08000f;
        public static int accessibility_custom_action_22 = 0x7f080010;
        public static int accessibility_custom_action_23 = 0x7f080011;
        public static int accessibility_custom_action_24 = 0x7f080012;
        public static int accessibility_custom_action_25 = 0x7f080013;
        public static int accessibility_custom_action_26 = 0x7f080014;
        public static int accessibility_custom_action_27 = 0x7f080015;
        public static int accessibility_custom_action_28 = 0x7f080016;
        public static int accessibility_custom_action_29 = 0x7f080017;
        public static int accessibility_custom_action_3 = 0x7f080018;
        public static int accessibility_custom_action_30 = 0x7f080019;
        public static int accessibility_custom_action_31 = 0x7f08001a;
        public static int accessibility_custom_action_4 = 0x7f08001b;
        public static int accessibility_custom_action_5 = 0x7f08001c;
        public static int accessibility_custom_action_6 = 0x7f08001d;
        public static int accessibility_custom_action_7 = 0x7f08001e;
        public static int accessibility_custom_action_8 = 0x7f08001f;
        public static int accessibility_custom_action_9 = 0x7f080020;
        public static int androidx_compose_ui_view_composition_context = 0x7f08002d;
        public static int compose_view_saveable_id_tag = 0x7f080042;
        public static int consume_window_insets_tag = 0x7f080043;
        public static int hide_in_inspector_tag = 0x7f080053;
        public static int inspection_slot_table_set = 0x7f08005b;
        public static int wrapped_composition_tag = 0x7f08009d;
        private id() {}
    }

    public static final class string {
        public static int close_drawer = 0x7f0d000d;
        public static int close_sheet = 0x7f0d000e;
        public static int default_error_message = 0x7f0d0022;
        public static int default_popup_window_title = 0x7f0d0023;
        public static int dropdown_menu = 0x7f0d0024;
        public static int in_progress = 0x7f0d002d;
        public static int indeterminate = 0x7f0d002e;
        public static int navigation_menu = 0x7f0d006f;
        public static int not_selected = 0x7f0d0070;
        public static int range_end = 0x7f0d0072;
        public static int range_start = 0x7f0d0073;
        public static int selected = 0x7f0d0074;
        public static int switch_role = 0x7f0d007a;
        public static int tab = 0x7f0d007b;
        public static int template_percent = 0x7f0d007c;
        public static int tooltip_description = 0x7f0d007d;
        public static int tooltip_label = 0x7f0d007e;
        private string() {}
    }

    public static final class style {
        public static int DialogWindowTheme = 0x7f0e0000;
        public static int FloatingDialogWindowTheme = 0x7f0e0003;
        private style() {}
    }

}
