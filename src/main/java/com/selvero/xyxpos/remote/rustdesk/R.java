package com.selvero.xyxpos.remote.rustdesk;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int rd_overlay_background = 2131165374;

        private drawable() {
        }
    }

    public static final class id {
        public static int rd_consent_accept = 2131296605;
        public static int rd_consent_credentials = 2131296606;
        public static int rd_consent_reject = 2131296607;
        public static int rd_consent_request = 2131296608;
        public static int rd_credential_id = 2131296609;
        public static int rd_credential_password = 2131296610;
        public static int rd_overlay_accept = 2131296611;
        public static int rd_overlay_answers = 2131296612;
        public static int rd_overlay_body = 2131296613;
        public static int rd_overlay_brand = 2131296614;
        public static int rd_overlay_credentials = 2131296615;
        public static int rd_overlay_dms = 2131296616;
        public static int rd_overlay_header = 2131296617;
        public static int rd_overlay_home = 2131296618;
        public static int rd_overlay_reject = 2131296619;
        public static int rd_overlay_request = 2131296620;
        public static int rd_overlay_status = 2131296621;
        public static int rd_overlay_stop = 2131296622;

        private id() {
        }
    }

    public static final class layout {
        public static int rd_control_consent = 2131492969;
        public static int rd_host_overlay = 2131492970;
        public static int rd_temporary_credentials = 2131492971;

        private layout() {
        }
    }

    public static final class string {
        public static int rd_accept = 2131755552;
        public static int rd_back_to_dms = 2131755553;
        public static int rd_control_active = 2131755554;
        public static int rd_control_cancelled = 2131755555;
        public static int rd_control_disabled = 2131755556;
        public static int rd_control_interrupted = 2131755557;
        public static int rd_control_request = 2131755558;
        public static int rd_control_timeout = 2131755559;
        public static int rd_device_id_label = 2131755560;
        public static int rd_home = 2131755561;
        public static int rd_input_description = 2131755562;
        public static int rd_input_title = 2131755563;
        public static int rd_notification = 2131755564;
        public static int rd_password_touch_hint = 2131755565;
        public static int rd_permission_description = 2131755566;
        public static int rd_reject = 2131755567;
        public static int rd_stop = 2131755568;
        public static int rd_temporary_password_label = 2131755569;
        public static int rd_title = 2131755570;
        public static int rd_waiting = 2131755571;

        private string() {
        }
    }

    public static final class style {
        public static int RustDeskAuthorizationTheme = 2131820882;

        private style() {
        }
    }

    public static final class xml {
        public static int rustdesk_accessibility = 2131951621;

        private xml() {
        }
    }
}
