package com.selvero.xyxpos.update;

public final class R {

    private R() {
    }

    public static final class string {
        public static int module_update = 2131755505;
        public static int update_apk_version = 2131755584;
        public static int update_cancel = 2131755585;
        public static int update_dowload_apk_failed = 2131755586;
        public static int update_ensure = 2131755587;
        public static int update_has_new_version = 2131755588;
        public static int update_ignore_apk = 2131755589;
        public static int update_install_apk_title = 2131755590;
        public static int update_install_cancelled_saved = 2131755591;
        public static int update_install_check_again = 2131755592;
        public static int update_install_failed_saved = 2131755593;
        public static int update_install_pending_saved = 2131755594;
        public static int update_install_recovery_title = 2131755595;
        public static int update_install_retry = 2131755596;
        public static int update_now_install_apk = 2131755597;
        public static int update_now_update_apk = 2131755598;
        public static int update_re_dowload_apk_title = 2131755599;

        private string() {
        }
    }
}
