package com.selvero.xyxpos.corebase;

/** Resource IDs of the core library. */
public final class R {

  private R() {}

  public static final class color {
    private color() {}
    public static int core_dialog_view_body = 2131034172;
    public static int core_dialog_view_ink = 2131034173;
    public static int core_dialog_view_primary = 2131034174;
    public static int core_dialog_view_soft = 2131034175;
  }

  public static final class drawable {
    private drawable() {}
    public static int core_dialog_view_inset = 2131165288;
    public static int core_dialog_view_primary = 2131165289;
    public static int core_dialog_view_secondary = 2131165290;
    public static int core_dialog_view_surface = 2131165291;
    public static int core_dms_monitor = 2131165292;
    public static int core_ic_lucky_pos_head = 2131165293;
    public static int core_password_backspace = 2131165294;
    public static int ic_core_empty_view = 2131165311;
    public static int ic_language_selector = 2131165318;
  }

  public static final class font {
    private font() {}
    public static int jetbrains_mono_nl_bold = 2131230720;
    public static int jetbrains_mono_nl_regular = 2131230721;
  }

  public static final class id {
    private id() {}
    public static int core_glide_model_tag = 2131296390;
  }

  public static final class string {
    private string() {}
    public static int core_action_add_data_missing = 2131755061;
    public static int core_action_back = 2131755062;
    public static int core_action_balance_unavailable = 2131755063;
    public static int core_action_cancel = 2131755064;
    public static int core_action_confirm = 2131755065;
    public static int core_action_desk_changed = 2131755066;
    public static int core_action_desk_order_mismatch = 2131755067;
    public static int core_action_desk_unsettled = 2131755068;
    public static int core_action_goods_missing = 2131755069;
    public static int core_action_member_mismatch = 2131755070;
    public static int core_action_member_not_authorized = 2131755071;
    public static int core_action_next = 2131755072;
    public static int core_action_operation_busy = 2131755073;
    public static int core_action_order_changed = 2131755074;
    public static int core_action_order_missing = 2131755075;
    public static int core_action_payment_cancelled = 2131755076;
    public static int core_action_payment_changed = 2131755077;
    public static int core_action_payment_failed = 2131755078;
    public static int core_action_payment_refunded = 2131755079;
    public static int core_action_print_delete = 2131755080;
    public static int core_action_print_load = 2131755081;
    public static int core_action_print_missing = 2131755082;
    public static int core_action_print_queue = 2131755083;
    public static int core_action_reset_master = 2131755084;
    public static int core_action_reset_not_ready = 2131755085;
    public static int core_action_reset_prepare_failed = 2131755086;
    public static int core_action_reset_sent_local_failed = 2131755087;
    public static int core_action_scan_area_failed = 2131755088;
    public static int core_action_scan_order_failed = 2131755089;
    public static int core_action_shift_changed = 2131755090;
    public static int core_action_shift_done = 2131755091;
    public static int core_action_shift_missing = 2131755092;
    public static int core_action_shift_snapshot = 2131755093;
    public static int core_action_stall_load_failed = 2131755094;
    public static int core_action_status_local_failed = 2131755095;
    public static int core_action_status_partial = 2131755096;
    public static int core_action_status_rejected = 2131755097;
    public static int core_action_storage_busy = 2131755098;
    public static int core_action_storage_corrupt = 2131755099;
    public static int core_action_storage_full = 2131755100;
    public static int core_action_verification_expired = 2131755101;
    public static int core_base_apk_file_does_not_exist = 2131755102;
    public static int core_base_before_installing_the_downloaded_apk_you_need_to_allow_the = 2131755103;
    public static int core_base_clear = 2131755104;
    public static int core_base_close = 2131755105;
    public static int core_base_d_format = 2131755106;
    public static int core_base_data_parsing_failed = 2131755107;
    public static int core_base_decrease_quantity = 2131755108;
    public static int core_base_delete = 2131755109;
    public static int core_base_enter_password_to_authorize = 2131755110;
    public static int core_base_failed_to_clear_cache = 2131755111;
    public static int core_base_free = 2131755112;
    public static int core_base_free_up_device_storage_to_continue = 2131755113;
    public static int core_base_got_it = 2131755114;
    public static int core_base_h_format = 2131755115;
    public static int core_base_increase_quantity = 2131755116;
    public static int core_base_install_app_permissions = 2131755117;
    public static int core_base_lack_of_interact_across_users_full_permission_to_perform_app = 2131755118;
    public static int core_base_low_storage = 2131755119;
    public static int core_base_min_format = 2131755120;
    public static int core_base_network_connection_failed = 2131755121;
    public static int core_base_no_data = 2131755122;
    public static int core_base_no_orders_yet = 2131755123;
    public static int core_base_orders_settings_and_logs_may_not_save = 2131755124;
    public static int core_base_primary = 2131755125;
    public static int core_base_request_failed = 2131755126;
    public static int core_base_request_skipped = 2131755127;
    public static int core_base_request_timeout = 2131755128;
    public static int core_base_response_data_is_empty = 2131755129;
    public static int core_base_response_is_empty = 2131755130;
    public static int core_base_s_format = 2131755131;
    public static int core_base_secondary = 2131755132;
    public static int core_base_service_exception_format = 2131755133;
    public static int core_base_settings = 2131755134;
    public static int core_base_there_are_no_orders_to_display_in_the_current_list = 2131755135;
    public static int core_base_there_is_currently_no_content_to_display = 2131755136;
    public static int core_base_token_refresh_failed_format = 2131755137;
    public static int core_base_turn_on = 2131755138;
    public static int core_base_unknown_error = 2131755139;
    public static int core_base_unknown_network_anomaly = 2131755140;
    public static int core_common_check_updates = 2131755141;
    public static int core_common_update_checking = 2131755142;
    public static int core_common_update_failed = 2131755143;
    public static int core_common_update_latest = 2131755144;
    public static int core_device_type_version = 2131755145;
    public static int core_device_type_version_format = 2131755146;
    public static int core_device_versions_action = 2131755147;
    public static int core_dms_name = 2131755148;
    public static int core_dms_open_failed = 2131755149;
    public static int core_dynamic_amount_due_format = 2131755150;
    public static int core_dynamic_balance_format = 2131755151;
    public static int core_dynamic_cancel_table_opening_for_the_table_will_return_to_available_format = 2131755152;
    public static int core_dynamic_debug_action_failed_format = 2131755153;
    public static int core_dynamic_eligible_amount_format = 2131755154;
    public static int core_dynamic_member_has_insufficient_for_format = 2131755155;
    public static int core_dynamic_member_payment_complete_collect_order_when_ready_format = 2131755156;
    public static int core_dynamic_member_will_be_charged_format = 2131755157;
    public static int core_dynamic_no_payment_needed_collect_order_when_ready_format = 2131755158;
    public static int core_dynamic_off_format = 2131755159;
    public static int core_dynamic_order_created_pay_at_the_counter_with_pickup_no_staff_format = 2131755160;
    public static int core_dynamic_order_details_format = 2131755161;
    public static int core_dynamic_qris_payment_confirmed_collect_order_when_ready_format = 2131755162;
    public static int core_dynamic_remaining_format = 2131755163;
    public static int core_dynamic_shift_id_format = 2131755164;
    public static int core_dynamic_the_order_will_remain_unpaid_use_pickup_no_to_pay_format = 2131755165;
    public static int core_http_env_config_base_url = 2131755166;
    public static int core_http_env_config_base_url_required = 2131755167;
    public static int core_http_env_config_cancel = 2131755168;
    public static int core_http_env_config_hint = 2131755169;
    public static int core_http_env_config_image_url = 2131755170;
    public static int core_http_env_config_module = 2131755171;
    public static int core_http_env_config_mqtt_password = 2131755172;
    public static int core_http_env_config_mqtt_url = 2131755173;
    public static int core_http_env_config_mqtt_username = 2131755174;
    public static int core_http_env_config_save = 2131755175;
    public static int core_http_env_config_save_failed = 2131755176;
    public static int core_http_env_config_title = 2131755177;
    public static int core_language_dialog_close = 2131755178;
    public static int core_language_dialog_current = 2131755179;
    public static int core_language_dialog_search_hint = 2131755180;
    public static int core_language_dialog_title = 2131755181;
    public static int core_master_confirm = 2131755182;
    public static int core_master_connecting = 2131755183;
    public static int core_master_delete_risk = 2131755184;
    public static int core_master_devices_unreachable = 2131755185;
    public static int core_master_network_hint = 2131755186;
    public static int core_master_offline_status = 2131755187;
    public static int core_master_offline_title = 2131755188;
    public static int core_master_select_action = 2131755189;
    public static int core_master_select_title = 2131755190;
    public static int core_master_set_new = 2131755191;
    public static int core_master_source_hint = 2131755192;
    public static int core_master_version_mismatch = 2131755193;
    public static int core_master_version_update_hint = 2131755194;
    public static int core_master_versions_format = 2131755195;
    public static int core_master_view = 2131755196;
    public static int core_page_open_failed_retry = 2131755197;
    public static int core_request_cannot_connect = 2131755198;
    public static int core_request_permission_denied = 2131755199;
    public static int core_request_response_unreadable = 2131755200;
    public static int core_request_secure_connection_failed = 2131755201;
    public static int core_request_service_failed = 2131755202;
    public static int core_request_sign_in_again = 2131755203;
    public static int core_update_checking = 2131755204;
    public static int core_update_countdown = 2131755205;
    public static int core_update_downloading = 2131755206;
    public static int core_update_failed = 2131755207;
    public static int core_update_finishing_business = 2131755208;
    public static int core_update_installing = 2131755209;
    public static int core_update_required = 2131755210;
    public static int core_update_retry = 2131755211;
    public static int core_update_start = 2131755212;
    public static int core_update_verifying = 2131755213;
    public static int core_update_waiting_permission = 2131755214;
    public static int language_arabic = 2131755382;
    public static int language_english = 2131755383;
    public static int language_follow_system = 2131755384;
    public static int language_french = 2131755385;
    public static int language_indonesian = 2131755386;
    public static int language_native_arabic = 2131755387;
    public static int language_native_english = 2131755388;
    public static int language_native_french = 2131755389;
    public static int language_native_indonesian = 2131755390;
    public static int language_native_russian = 2131755391;
    public static int language_native_simplified_chinese = 2131755392;
    public static int language_native_spanish = 2131755393;
    public static int language_native_thai = 2131755394;
    public static int language_native_vietnamese = 2131755395;
    public static int language_russian = 2131755396;
    public static int language_simplified_chinese = 2131755397;
    public static int language_spanish = 2131755398;
    public static int language_thai = 2131755399;
    public static int language_vietnamese = 2131755400;
  }

  public static final class style {
    private style() {}
    public static int CoreDialogViewAction = 2131820820;
    public static int CoreDialogViewBody = 2131820821;
    public static int CoreDialogViewPrimary = 2131820822;
    public static int CoreDialogViewTitle = 2131820823;
    public static int CoreDialogViewWindow = 2131820824;
  }
}
