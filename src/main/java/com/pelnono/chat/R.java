package com.pelnono.chat;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int splash_icon = 2130968652;
        public static int start_screen = 2130968653;
        public static int ic_search = 2130968632;
        public static int ic_minipc_color = 2130968605;
        public static int ic_chat = 2130968589;
        public static int ic_mode_equal = 2130968609;
        public static int ic_bg = 2130968580;
        public static int ic_mixed = 2130968606;
        public static int ic_plus_thin = 2130968629;
        public static int ic_o_computer = 2130968614;
        public static int ic_pause = 2130968624;
        public static int ic_o_file = 2130968615;
        public static int ic_o_bell = 2130968611;
        public static int ic_o_photos = 2130968618;
        public static int ic_o_layers = 2130968617;
        public static int ic_phone = 2130968627;
        public static int ic_talk_send = 2130968635;
        public static int ic_person = 2130968626;
        public static int ic_o_search = 2130968620;
        public static int ic_lock = 2130968602;
        public static int fireplace_logs = 2130968579;
        public static int ic_terminal = 2130968636;
        public static int ic_logo_fg = 2130968603;
        public static int ic_fg = 2130968594;
        public static int ic_o_forward = 2130968616;
        public static int ic_image = 2130968600;
        public static int ic_flame_color = 2130968596;
        public static int ic_gallery = 2130968597;
        public static int ic_o_clock = 2130968613;
        public static int ic_o_sparkle = 2130968621;
        public static int ic_robot = 2130968631;
        public static int ic_o_camera = 2130968612;
        public static int ic_brain = 2130968581;
        public static int ic_repeat = 2130968630;
        public static int ic_write = 2130968638;
        public static int ic_computer = 2130968590;
        public static int ic_eye_off = 2130968593;
        public static int ic_globe = 2130968598;
        public static int ic_os_linux_color = 2130968623;
        public static int ic_sync = 2130968634;
        public static int ic_volume = 2130968637;
        public static int ic_flame = 2130968595;
        public static int ic_download = 2130968592;
        public static int ic_gpt = 2130968599;
        public static int ic_llama = 2130968601;
        public static int ic_mic = 2130968604;
        public static int ic_pc_color = 2130968625;
        public static int ic_os_android_color = 2130968622;
        public static int ic_play = 2130968628;
        public static int ic_stop = 2130968633;
        public static int ic_o_pin = 2130968619;
        public static int ic_mode_discussion = 2130968608;
        public static int ic_mode_boss = 2130968607;
        public static int ic_more = 2130968610;
        public static int ic_copy = 2130968591;
        public static int ic_branch = 2130968582;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
        public static int whatsapp_watcher_description = 2131361896;
    }

    public static final class style {
        private style() {}
        public static int EmberStart = 2131427331;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131558402;
        public static int whatsapp_watcher = 2131558404;
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
    }

    public static final class color {
        private color() {}
        public static int start_background = 2130837514;
    }
}
