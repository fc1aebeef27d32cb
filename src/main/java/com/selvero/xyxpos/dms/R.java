package com.selvero.xyxpos.dms;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int kswAnimationDuration = 2130903547;
        public static int kswAutoAdjustTextPosition = 2130903548;
        public static int kswBackColor = 2130903549;
        public static int kswBackDrawable = 2130903550;
        public static int kswBackMeasureRatio = 2130903551;
        public static int kswBackRadius = 2130903552;
        public static int kswFadeBack = 2130903553;
        public static int kswTextMarginH = 2130903554;
        public static int kswTextOff = 2130903555;
        public static int kswTextOn = 2130903556;
        public static int kswThumbColor = 2130903557;
        public static int kswThumbDrawable = 2130903558;
        public static int kswThumbHeight = 2130903559;
        public static int kswThumbMargin = 2130903560;
        public static int kswThumbMarginBottom = 2130903561;
        public static int kswThumbMarginLeft = 2130903562;
        public static int kswThumbMarginRight = 2130903563;
        public static int kswThumbMarginTop = 2130903564;
        public static int kswThumbRadius = 2130903565;
        public static int kswThumbWidth = 2130903566;
        public static int kswTintColor = 2130903567;

        private attr() {
        }
    }

    public static final class bool {
        public static int dms_cleartext_traffic_permitted = 2130968578;

        private bool() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int black_40 = 2131034146;
        public static int color_4EB49B = 2131034162;
        public static int color_818181 = 2131034163;
        public static int color_858585 = 2131034164;
        public static int color_E4E4E4 = 2131034165;
        public static int color_F8F9FD = 2131034166;
        public static int color_bbbbbb = 2131034167;
        public static int color_dfdfdf = 2131034168;
        public static int color_e4e4e4 = 2131034169;
        public static int color_f7999999 = 2131034170;
        public static int color_ff5c00 = 2131034171;
        public static int dms_reconnect_text = 2131034218;
        public static int purple_200 = 2131034701;
        public static int purple_500 = 2131034702;
        public static int purple_700 = 2131034703;
        public static int teal_200 = 2131034717;
        public static int teal_700 = 2131034718;
        public static int text_gary = 2131034722;
        public static int transparent = 2131034725;
        public static int white = 2131034728;

        private color() {
        }
    }

    public static final class dimen {
        public static int dms_auth_dialog_width = 2131099794;
        public static int dms_connection_row_gap = 2131099795;
        public static int dms_connection_row_text_size = 2131099796;
        public static int dms_permission_dialog_width = 2131099797;
        public static int dms_update_dialog_width = 2131099798;
        public static int dp_1 = 2131099799;
        public static int dp_10 = 2131099800;
        public static int dp_100 = 2131099801;
        public static int dp_12 = 2131099802;
        public static int dp_120 = 2131099803;
        public static int dp_13 = 2131099804;
        public static int dp_16 = 2131099805;
        public static int dp_160 = 2131099806;
        public static int dp_20 = 2131099807;
        public static int dp_24 = 2131099808;
        public static int dp_30 = 2131099809;
        public static int dp_32 = 2131099810;
        public static int dp_34 = 2131099811;
        public static int dp_36 = 2131099812;
        public static int dp_4 = 2131099813;
        public static int dp_40 = 2131099814;
        public static int dp_44 = 2131099815;
        public static int dp_48 = 2131099816;
        public static int dp_480 = 2131099817;
        public static int dp_50 = 2131099818;
        public static int dp_500 = 2131099819;
        public static int dp_528 = 2131099820;
        public static int dp_56 = 2131099821;
        public static int dp_58 = 2131099822;
        public static int dp_64 = 2131099823;
        public static int dp_72 = 2131099824;
        public static int dp_8 = 2131099825;
        public static int sp_13 = 2131100242;
        public static int sp_15 = 2131100243;
        public static int sp_16 = 2131100244;
        public static int sp_18 = 2131100245;
        public static int sp_20 = 2131100246;
        public static int sp_22 = 2131100247;
        public static int sp_24 = 2131100248;
        public static int sp_28 = 2131100249;
        public static int sp_30 = 2131100250;
        public static int sp_32 = 2131100251;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_dms_exit = 2131165271;
        public static int bg_dms_reconnect = 2131165272;
        public static int bg_ensure_orange = 2131165273;
        public static int bg_ensure_white = 2131165274;
        public static int bg_gray_permission = 2131165275;
        public static int bg_remote_auth_cancel = 2131165276;
        public static int bg_remote_auth_confirm = 2131165277;
        public static int bg_white_conner_10 = 2131165278;
        public static int check_update_logo = 2131165287;
        public static int dimming_debug_shape_orange_seekbar = 2131165300;
        public static int ic_access_info = 2131165301;
        public static int ic_apk_action = 2131165302;
        public static int ic_checking = 2131165309;
        public static int ic_device_info = 2131165312;
        public static int ic_dms_exit = 2131165313;
        public static int ic_drop_right = 2131165314;
        public static int ic_home_icon_background = 2131165315;
        public static int ic_home_icon_foreground = 2131165316;
        public static int ic_log_check = 2131165319;
        public static int ic_reboot_action = 2131165327;
        public static int ic_screen_shot = 2131165328;
        public static int ic_voice_light = 2131165329;
        public static int icon_close = 2131165330;
        public static int lib_star_switch_thumb_select_green = 2131165331;
        public static int selector_point_deduction_white_19 = 2131165375;
        public static int update_dialog_bg = 2131165380;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_return = 2131296349;
        public static int btn_rustdesk_password = 2131296350;
        public static int btn_rustdesk_reconnect = 2131296351;
        public static int buttomLinear = 2131296352;
        public static int checkNewVersionName = 2131296361;
        public static int checkVersion_logo = 2131296362;
        public static int cl_auth_buttons = 2131296372;
        public static int cl_auth_title = 2131296373;
        public static int cl_device_status = 2131296374;
        public static int cl_premission = 2131296375;
        public static int device_identifiers = 2131296409;
        public static int device_support_bottom = 2131296410;
        public static int dms_page_scroll = 2131296418;
        public static int header_bottom = 2131296460;
        public static int iv_check_version_close = 2131296482;
        public static int iv_checking = 2131296483;
        public static int iv_circle = 2131296484;
        public static int iv_next = 2131296485;
        public static int iv_permission_icon = 2131296486;
        public static int later = 2131296490;
        public static int ll_download_progress = 2131296499;
        public static int ll_get_new = 2131296500;
        public static int ll_install = 2131296501;
        public static int permission_heading_bottom = 2131296593;
        public static int rb_ask_every_time = 2131296602;
        public static int rb_close = 2131296603;
        public static int rb_open = 2131296604;
        public static int rg_check = 2131296626;
        public static int rl_update = 2131296631;
        public static int rustdesk_home_password = 2131296634;
        public static int rustdesk_label_limit = 2131296635;
        public static int rustdesk_password_close = 2131296636;
        public static int rustdesk_password_row = 2131296637;
        public static int rustdesk_status_row = 2131296638;
        public static int rv_permission = 2131296639;
        public static int sb_progress = 2131296643;
        public static int sb_set_inventory = 2131296644;
        public static int sv_auth_content = 2131296697;
        public static int sv_update_details = 2131296698;
        public static int tv_app_version = 2131296751;
        public static int tv_auth_cancel = 2131296752;
        public static int tv_auth_close = 2131296753;
        public static int tv_auth_confirm = 2131296754;
        public static int tv_auth_content = 2131296755;
        public static int tv_auth_title = 2131296756;
        public static int tv_check_confirm = 2131296757;
        public static int tv_check_install_status = 2131296758;
        public static int tv_check_status = 2131296759;
        public static int tv_dms_check_title = 2131296760;
        public static int tv_dms_title = 2131296761;
        public static int tv_download_progress = 2131296762;
        public static int tv_download_status = 2131296763;
        public static int tv_http_env_config = 2131296764;
        public static int tv_mac = 2131296765;
        public static int tv_mac_title = 2131296766;
        public static int tv_net_connect_status = 2131296767;
        public static int tv_net_connect_title = 2131296768;
        public static int tv_open_status = 2131296769;
        public static int tv_permission_check = 2131296770;
        public static int tv_permission_detail = 2131296771;
        public static int tv_permission_title = 2131296772;
        public static int tv_push_server_status = 2131296774;
        public static int tv_push_server_title = 2131296775;
        public static int tv_rustdesk_status = 2131296776;
        public static int tv_rustdesk_title = 2131296777;
        public static int tv_server_client_connect_status = 2131296778;
        public static int tv_server_client_connect_title = 2131296779;
        public static int tv_server_connect_status = 2131296780;
        public static int tv_service_connect_title = 2131296781;
        public static int tv_sn = 2131296782;
        public static int tv_sn_title = 2131296783;
        public static int tv_support_server_name = 2131296784;
        public static int tv_support_server_title = 2131296785;
        public static int tv_support_tel = 2131296786;
        public static int tv_support_tel_title = 2131296787;
        public static int tv_support_title = 2131296788;
        public static int update = 2131296793;
        public static int versionDetails = 2131296795;
        public static int view_center = 2131296796;
        public static int view_top = 2131296798;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_permission = 2131492892;
        public static int dialog_permission_check = 2131492910;
        public static int dialog_remote_maintenance_auth = 2131492911;
        public static int dialog_rustdesk_home_password = 2131492912;
        public static int item_permission_detail = 2131492915;
        public static int layout_dialog_checkversion = 2131492916;
        public static int view_dms_device_identifiers = 2131492991;
        public static int view_rustdesk_status = 2131492992;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_home_icon = 2131558400;
        public static int ic_home_icon_base = 2131558401;
        public static int load_multi = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep_runtime_view_bindings = 2131689472;

        private raw() {
        }
    }

    public static final class string {
        public static int app_checking_new_version = 2131755036;
        public static int app_name = 2131755037;
        public static int app_request_error = 2131755038;
        public static int dms_app_version = 2131755219;
        public static int dms_ask_before_use = 2131755220;
        public static int dms_ask_every_time = 2131755221;
        public static int dms_background_service_running = 2131755222;
        public static int dms_boot_logo_adapter_not_ready = 2131755223;
        public static int dms_boot_logo_invalid_parameters = 2131755224;
        public static int dms_cancel = 2131755225;
        public static int dms_check_install_status = 2131755226;
        public static int dms_confirm = 2131755227;
        public static int dms_device_admin_disable_warning = 2131755228;
        public static int dms_device_admin_enable_explanation = 2131755229;
        public static int dms_device_network_status = 2131755230;
        public static int dms_disabled = 2131755231;
        public static int dms_download_complete = 2131755232;
        public static int dms_download_directory_create_failed_format = 2131755233;
        public static int dms_download_directory_missing = 2131755234;
        public static int dms_download_directory_occupied_format = 2131755235;
        public static int dms_download_failed = 2131755236;
        public static int dms_download_file_missing = 2131755237;
        public static int dms_download_file_verification_failed = 2131755238;
        public static int dms_download_in_progress = 2131755239;
        public static int dms_download_incomplete_file_delete_failed = 2131755240;
        public static int dms_download_preparing = 2131755241;
        public static int dms_download_progress_detail = 2131755242;
        public static int dms_download_progress_percent = 2131755243;
        public static int dms_download_size_invalid = 2131755244;
        public static int dms_download_size_unsupported = 2131755245;
        public static int dms_download_storage_insufficient_format = 2131755246;
        public static int dms_download_storage_unavailable = 2131755247;
        public static int dms_download_temp_cleanup_failed = 2131755248;
        public static int dms_download_url_insecure = 2131755249;
        public static int dms_download_url_missing = 2131755250;
        public static int dms_enable_confirm = 2131755251;
        public static int dms_enabled = 2131755252;
        public static int dms_exit = 2131755253;
        public static int dms_firmware_cancelled = 2131755254;
        public static int dms_firmware_complete = 2131755255;
        public static int dms_firmware_consent_message = 2131755256;
        public static int dms_firmware_consent_title = 2131755257;
        public static int dms_firmware_unconfirmed_format = 2131755258;
        public static int dms_install_check_pending = 2131755259;
        public static int dms_install_complete = 2131755260;
        public static int dms_install_confirmation_timeout = 2131755261;
        public static int dms_install_failed = 2131755262;
        public static int dms_install_in_progress = 2131755263;
        public static int dms_local_sn = 2131755264;
        public static int dms_manage_files_permission_required_format = 2131755265;
        public static int dms_manage_files_permission_timeout_format = 2131755266;
        public static int dms_manage_files_settings_unavailable = 2131755267;
        public static int dms_network_config = 2131755268;
        public static int dms_network_settings_saved = 2131755269;
        public static int dms_network_type_ethernet = 2131755270;
        public static int dms_network_type_none = 2131755271;
        public static int dms_network_type_other = 2131755272;
        public static int dms_network_type_unknown_mobile = 2131755273;
        public static int dms_operation_interrupted = 2131755274;
        public static int dms_ota_package_missing = 2131755275;
        public static int dms_permission_apps_desc = 2131755276;
        public static int dms_permission_apps_title = 2131755277;
        public static int dms_permission_device_info_desc = 2131755278;
        public static int dms_permission_device_info_title = 2131755279;
        public static int dms_permission_display_desc = 2131755280;
        public static int dms_permission_display_title = 2131755281;
        public static int dms_permission_logs_desc = 2131755282;
        public static int dms_permission_logs_title = 2131755283;
        public static int dms_permission_peripherals_desc = 2131755284;
        public static int dms_permission_peripherals_title = 2131755285;
        public static int dms_permission_power_desc = 2131755286;
        public static int dms_permission_power_title = 2131755287;
        public static int dms_permission_screenshot_desc = 2131755288;
        public static int dms_permission_screenshot_title = 2131755289;
        public static int dms_phone = 2131755290;
        public static int dms_push_server_status = 2131755291;
        public static int dms_remote_maintenance = 2131755292;
        public static int dms_remote_maintenance_agreement = 2131755293;
        public static int dms_remote_maintenance_hint = 2131755294;
        public static int dms_remote_maintenance_info = 2131755295;
        public static int dms_remote_server_status = 2131755296;
        public static int dms_run_adb_command_on_computer = 2131755297;
        public static int dms_rustdesk_connecting = 2131755298;
        public static int dms_rustdesk_reconnect = 2131755299;
        public static int dms_rustdesk_status_title = 2131755300;
        public static int dms_screen_capture_canceled = 2131755301;
        public static int dms_screen_capture_data_missing = 2131755302;
        public static int dms_screen_capture_page_unavailable = 2131755303;
        public static int dms_screen_capture_service_unavailable = 2131755304;
        public static int dms_screen_capture_unsupported = 2131755305;
        public static int dms_service_provider = 2131755306;
        public static int dms_service_status = 2131755307;
        public static int dms_status_connected = 2131755308;
        public static int dms_status_disconnected = 2131755309;
        public static int dms_status_network_online = 2131755310;
        public static int dms_sysapi_adapter_not_ready = 2131755311;
        public static int dms_sysapi_invalid_parameters = 2131755312;
        public static int dms_sysapi_query_failed = 2131755313;
        public static int dms_sysapi_unavailable = 2131755314;
        public static int dms_system_authorization = 2131755315;
        public static int dms_task_alarm_volume_failed = 2131755316;
        public static int dms_task_apk_url_missing = 2131755317;
        public static int dms_task_app_action_missing = 2131755318;
        public static int dms_task_app_cache_failed_format = 2131755319;
        public static int dms_task_app_close_failed_format = 2131755320;
        public static int dms_task_app_fetch_failed = 2131755321;
        public static int dms_task_app_metadata_missing = 2131755322;
        public static int dms_task_app_not_installed_format = 2131755323;
        public static int dms_task_app_open_failed_format = 2131755324;
        public static int dms_task_app_uninstall_failed_format = 2131755325;
        public static int dms_task_app_unknown_format = 2131755326;
        public static int dms_task_authorization_denied = 2131755327;
        public static int dms_task_authorization_timeout = 2131755328;
        public static int dms_task_brightness_failed = 2131755329;
        public static int dms_task_control = 2131755330;
        public static int dms_task_factory_ack_failed = 2131755331;
        public static int dms_task_factory_reset = 2131755332;
        public static int dms_task_factory_reset_failed = 2131755333;
        public static int dms_task_failed_reason = 2131755334;
        public static int dms_task_file_missing = 2131755335;
        public static int dms_task_firmware_digest_invalid = 2131755336;
        public static int dms_task_firmware_fetch_failed = 2131755337;
        public static int dms_task_firmware_record_missing = 2131755338;
        public static int dms_task_firmware_url_missing = 2131755339;
        public static int dms_task_log_merge_failed = 2131755340;
        public static int dms_task_log_missing = 2131755341;
        public static int dms_task_log_upload_failed = 2131755342;
        public static int dms_task_media_volume_failed = 2131755343;
        public static int dms_task_not_logged_in = 2131755344;
        public static int dms_task_notification_volume_failed = 2131755345;
        public static int dms_task_package_missing = 2131755346;
        public static int dms_task_permission_disabled = 2131755347;
        public static int dms_task_permissions_fetch_failed = 2131755348;
        public static int dms_task_restart = 2131755349;
        public static int dms_task_restart_failed = 2131755350;
        public static int dms_task_screenshot_busy = 2131755351;
        public static int dms_task_screenshot_conversion_failed = 2131755352;
        public static int dms_task_screenshot_empty = 2131755353;
        public static int dms_task_screenshot_init_failed = 2131755354;
        public static int dms_task_screenshot_not_authorized = 2131755355;
        public static int dms_task_screenshot_process_failed = 2131755356;
        public static int dms_task_screenshot_retry_failed = 2131755357;
        public static int dms_task_screenshot_save_failed = 2131755358;
        public static int dms_task_screenshot_timeout = 2131755359;
        public static int dms_task_shutdown = 2131755360;
        public static int dms_task_shutdown_failed = 2131755361;
        public static int dms_task_system_uninstall_format = 2131755362;
        public static int dms_task_test_failed = 2131755363;
        public static int dms_task_unsupported_format = 2131755364;
        public static int dms_task_upload_failed = 2131755365;
        public static int dms_unknown_error = 2131755366;
        public static int dms_update_busy = 2131755367;
        public static int dms_update_metadata_missing = 2131755368;
        public static int dms_update_storage_failed = 2131755369;
        public static int dms_update_type_invalid = 2131755370;
        public static int later_upgrade = 2131755401;
        public static int library_installing = 2131755402;
        public static int now_upgrade = 2131755544;
        public static int wait = 2131755600;

        private string() {
        }
    }

    public static final class style {
        public static int DmsExitButton = 2131820826;
        public static int Theme_DSMManager = 2131821050;
        public static int TransparentTheme = 2131821228;
        public static int seek_green_33 = 2131821576;

        private style() {
        }
    }

    public static final class styleable {
        public static int SwitchButton_kswAnimationDuration = 0;
        public static int SwitchButton_kswAutoAdjustTextPosition = 1;
        public static int SwitchButton_kswBackColor = 2;
        public static int SwitchButton_kswBackDrawable = 3;
        public static int SwitchButton_kswBackMeasureRatio = 4;
        public static int SwitchButton_kswBackRadius = 5;
        public static int SwitchButton_kswFadeBack = 6;
        public static int SwitchButton_kswTextMarginH = 7;
        public static int SwitchButton_kswTextOff = 8;
        public static int SwitchButton_kswTextOn = 9;
        public static int SwitchButton_kswThumbColor = 10;
        public static int SwitchButton_kswThumbDrawable = 11;
        public static int SwitchButton_kswThumbHeight = 12;
        public static int SwitchButton_kswThumbMargin = 13;
        public static int SwitchButton_kswThumbMarginBottom = 14;
        public static int SwitchButton_kswThumbMarginLeft = 15;
        public static int SwitchButton_kswThumbMarginRight = 16;
        public static int SwitchButton_kswThumbMarginTop = 17;
        public static int SwitchButton_kswThumbRadius = 18;
        public static int SwitchButton_kswThumbWidth = 19;
        public static int SwitchButton_kswTintColor = 20;
        public static int[] SwitchButton = {2130903547, 2130903548, 2130903549, 2130903550, 2130903551, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903563, 2130903564, 2130903565, 2130903566, 2130903567};

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int device_admin = 2131951618;
        public static int dms_file_paths = 2131951619;
        public static int network_security_config = 2131951620;

        private xml() {
        }
    }
}
