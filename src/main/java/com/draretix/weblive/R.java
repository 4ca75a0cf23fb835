package com.draretix.weblive;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static final int ash = 2131099678;
        public static final int bgcolor = 2131099684;
        public static final int black = 2131099685;
        public static final int green = 2131099748;
        public static final int purple_200 = 2131100237;
        public static final int purple_500 = 2131100238;
        public static final int purple_700 = 2131100239;
        public static final int teal_200 = 2131100256;
        public static final int teal_700 = 2131100257;
        public static final int white = 2131100263;
        public static final int yellow = 2131100264;
    }
    public static final class drawable {
        private drawable() {}
        public static final int baseline_home_24 = 2131230808;
        public static final int baseline_settings_24 = 2131230809;
        public static final int baseline_warning_24 = 2131230810;
        public static final int bg = 2131230811;
        public static final int ic_action_back = 2131230825;
        public static final int ic_launcher_background = 2131230828;
        public static final int ic_launcher_foreground = 2131230829;
        public static final int join_raffle = 2131230850;
        public static final int live_player_bg = 2131230851;
        public static final int play_747 = 2131230893;
        public static final int powerbtn = 2131230894;
        public static final int raffle_747 = 2131230895;
        public static final int settings = 2131230896;
        public static final int switch_thumb_off = 2131230897;
        public static final int switch_thumb_on = 2131230898;
        public static final int switch_thumb_selector = 2131230899;
        public static final int switch_track_off = 2131230900;
        public static final int switch_track_on = 2131230901;
        public static final int switch_track_selector = 2131230902;
        public static final int vpn_icon2 = 2131230907;
    }
    public static final class id {
        private id() {}
        public static final int buttonWeb1 = 2131296358;
        public static final int byteInTv = 2131296359;
        public static final int byteOutTv = 2131296360;
        public static final int connectionStatus = 2131296392;
        public static final int connectionStatusbar = 2131296393;
        public static final int container = 2131296395;
        public static final int durationTv = 2131296439;
        public static final int homeBtnn = 2131296487;
        public static final int logTv = 2131296515;
        public static final int postRecyclerView = 2131296615;
        public static final int progressBar2 = 2131296616;
        public static final int settinsBtn = 2131296655;
        public static final int versiontxt = 2131296753;
        public static final int vpnswitch = 2131296763;
        public static final int webView = 2131296765;
    }
    public static final class layout {
        private layout() {}
        public static final int activity_main = 2131492892;
        public static final int activity_vpnactivity = 2131492893;
        public static final int activity_web_view = 2131492894;
        public static final int agent_web_view = 2131492895;
        public static final int button_layout_item = 2131492897;
        public static final int fragment_main = 2131492914;
    }
    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 2131558401;
        public static final int ic_launcher_foreground = 2131558402;
        public static final int ic_launcher_round = 2131558403;
    }
    public static final class string {
        private string() {}
        public static final int app_name = 2131689536;
        public static final int connect = 2131689611;
        public static final int connecting = 2131689613;
        public static final int connection_close_confirm = 2131689614;
        public static final int disconnect = 2131689661;
        public static final int hello_blank_fragment = 2131689737;
        public static final int navigation_drawer_close = 2131689886;
        public static final int navigation_drawer_open = 2131689887;
        public static final int no = 2131689891;
        public static final int vpn_off = 2131690108;
        public static final int vpn_on = 2131690109;
        public static final int yes = 2131690119;
    }
    public static final class style {
        private style() {}
        public static final int Theme_Weblive = 2131755618;
    }
    public static final class xml {
        private xml() {}
        public static final int backup_rules = 2131886081;
        public static final int data_extraction_rules = 2131886082;
        public static final int network_security_config = 2131886083;
    }
}
