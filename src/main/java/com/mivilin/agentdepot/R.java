package com.mivilin.agentdepot;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }

        public static int ic_notif = 2131099736;
        public static int logo_app = 2131099737;
    }

    public static final class color {
        private color() { }

        public static int ad_bg = 2130968576;
    }

    public static final class string {
        private string() { }

        public static int app_name = 2131558401;
    }

    public static final class style {
        private style() { }

        public static int Theme_AgentDepot = 2131623981;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 2131427328;
        public static int ic_launcher_background = 2131427329;
        public static int ic_launcher_foreground = 2131427330;
        public static int ic_launcher_round = 2131427331;
    }

    public static final class xml {
        private xml() { }

        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755009;
    }
}
