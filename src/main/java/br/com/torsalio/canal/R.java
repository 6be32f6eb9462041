package br.com.torsalio.canal;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int action_edit = 2130968576;
        public static int action_exit = 2130968577;
        public static int action_image = 2130968578;
        public static int action_password = 2130968579;
        public static int action_people = 2130968580;
        public static int action_read = 2130968581;
        public static int action_refresh = 2130968582;
        public static int action_reply = 2130968583;
        public static int action_save = 2130968584;
        public static int action_settings = 2130968585;
        public static int action_share = 2130968586;
        public static int app_star = 2130968587;
        public static int compose_back = 2130968607;
        public static int compose_camera = 2130968608;
        public static int compose_clip = 2130968609;
        public static int compose_mic = 2130968610;
        public static int compose_play = 2130968611;
        public static int compose_trash = 2130968612;
        public static int data_system_logo = 2130968613;
        public static int ic_notification = 2130968616;
        public static int login_eye = 2130968617;
        public static int login_user = 2130968618;
    }

    public static final class raw {
        private raw() {}

        public static int sac_local_ca = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId = 2131296275;
        public static int google_api_key = 2131296276;
        public static int google_app_id = 2131296277;
        public static int google_crash_reporting_api_key = 2131296278;
        public static int google_storage_bucket = 2131296279;
        public static int project_id = 2131296280;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131361792;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131492864;
    }
}
