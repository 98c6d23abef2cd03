package lol.serviceme.babelchat;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_arrow_back_24px = 0x7f040011;
        public static int ic_refresh_24px = 0x7f040012;
        public static int widget_background = 0x7f040013;
        public static int widget_item_background = 0x7f040014;
    }

    public static final class id {
        private id() {}

        public static int widget_exchange_container = 0x7f05005a;
        public static int widget_exchange_name = 0x7f05005b;
        public static int widget_exchange_value = 0x7f05005c;
        public static int widget_large_change = 0x7f05005d;
        public static int widget_large_copper_label = 0x7f05005e;
        public static int widget_large_name = 0x7f05005f;
        public static int widget_large_price = 0x7f050060;
        public static int widget_large_slot_one = 0x7f050061;
        public static int widget_large_slot_three = 0x7f050062;
        public static int widget_large_slot_two = 0x7f050063;
        public static int widget_large_thb_price = 0x7f050064;
        public static int widget_medium_change = 0x7f050065;
        public static int widget_medium_name = 0x7f050066;
        public static int widget_medium_price = 0x7f050067;
        public static int widget_medium_slot_one = 0x7f050068;
        public static int widget_medium_slot_three = 0x7f050069;
        public static int widget_medium_slot_two = 0x7f05006a;
        public static int widget_metal_container = 0x7f05006b;
        public static int widget_root = 0x7f05006c;
        public static int widget_small_change = 0x7f05006d;
        public static int widget_small_name = 0x7f05006e;
        public static int widget_small_price = 0x7f05006f;
        public static int widget_small_slot_one = 0x7f050070;
        public static int widget_small_slot_two = 0x7f050071;
        public static int widget_status = 0x7f050072;
    }

    public static final class layout {
        private layout() {}

        public static int widget_exchange_item = 0x7f070009;
        public static int widget_large_exchange_item = 0x7f07000a;
        public static int widget_large_item = 0x7f07000b;
        public static int widget_large_row = 0x7f07000c;
        public static int widget_large_row_spacious = 0x7f07000d;
        public static int widget_large_row_three = 0x7f07000e;
        public static int widget_medium_item = 0x7f07000f;
        public static int widget_medium_large_item = 0x7f070010;
        public static int widget_medium_row = 0x7f070011;
        public static int widget_metal_price = 0x7f070012;
        public static int widget_small_item = 0x7f070013;
        public static int widget_small_row = 0x7f070014;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int action_back = 0x7f0a0000;
        public static int action_refresh = 0x7f0a0001;
        public static int metal_price_title = 0x7f0a0002;
        public static int metal_tab_gold = 0x7f0a0003;
        public static int metal_tab_nonferrous = 0x7f0a0004;
    }

    public static final class style {
        private style() {}

        public static int Theme_BabelChat = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}

        public static int metal_price_widget_info = 0x7f0d0000;
    }
}
