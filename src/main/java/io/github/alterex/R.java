package io.github.alterex;

public final class R {
    private R() {
    }

    public static final class array {
        public static int xposed_scope = 0x7f010000;

        private array() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f040004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_about = 0x7f060000;
        public static int ic_launcher = 0x7f060007;
        public static int ic_launcher_foreground = 0x7f060008;
        public static int ic_notification = 0x7f060009;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int a_diagnostic_archive_is_created_only_when = 0x7f0b0000;
        public static int a_new_version_is_available_download_it = 0x7f0b0001;
        public static int about = 0x7f0b0002;
        public static int account_actions = 0x7f0b0003;
        public static int accounts_exact_username_matching = 0x7f0b0004;
        public static int activation_marker = 0x7f0b0005;
        public static int active_rules = 0x7f0b0006;
        public static int adapter_initialization_failed = 0x7f0b0007;
        public static int adapter_not_supported = 0x7f0b0008;
        public static int add_to_allowlist = 0x7f0b0009;
        public static int added_to_allowlist = 0x7f0b000a;
        public static int adjust_the_overall_interface_scale = 0x7f0b000b;
        public static int after_authorization_lsposed_may_ask_you_to = 0x7f0b000c;
        public static int after_changing_the_x_version_check_the = 0x7f0b000d;
        public static int allow_this_app_to_install_unknown_apps = 0x7f0b000e;
        public static int allowlist = 0x7f0b000f;
        public static int already_allowlisted = 0x7f0b0010;
        public static int also_match_against_author_names = 0x7f0b0011;
        public static int also_resets_the_cumulative_block_count_rules = 0x7f0b0012;
        public static int apk_too_large = 0x7f0b0016;
        public static int app_name = 0x7f0b0017;
        public static int appearance = 0x7f0b0018;
        public static int apply_liquid_glass_to_the_floating_bottom = 0x7f0b0019;
        public static int authorization_incomplete = 0x7f0b001a;
        public static int authorization_incomplete_title = 0x7f0b001b;
        public static int authorization_incomplete_you_can_select_scopes_manually = 0x7f0b001c;
        public static int authorize = 0x7f0b001d;
        public static int back_settings = 0x7f0b001e;
        public static int back_to_about = 0x7f0b001f;
        public static int block_history = 0x7f0b0020;
        public static int block_keyword_tweets = 0x7f0b0021;
        public static int block_keyword_tweets_summary = 0x7f0b0022;
        public static int block_promoted_ads = 0x7f0b0023;
        public static int block_timeline_reposts = 0x7f0b0024;
        public static int block_timeline_reposts_summary = 0x7f0b0025;
        public static int blocked = 0x7f0b0026;
        public static int blocked_fraction = 0x7f0b0027;
        public static int blocked_label = 0x7f0b0028;
        public static int blocked_percent = 0x7f0b0029;
        public static int blocked_session = 0x7f0b002a;
        public static int blocked_short = 0x7f0b002b;
        public static int blocked_total = 0x7f0b002c;
        public static int blur = 0x7f0b002d;
        public static int blur_the_top_and_bottom_bars = 0x7f0b002e;
        public static int browse_x_with_the_module_enabled_to = 0x7f0b002f;
        public static int cancel = 0x7f0b0037;
        public static int category_custom = 0x7f0b0038;
        public static int category_general = 0x7f0b0039;
        public static int category_hate = 0x7f0b003a;
        public static int category_promoted = 0x7f0b003b;
        public static int category_reposts = 0x7f0b003c;
        public static int category_username = 0x7f0b003d;
        public static int category_video_ads = 0x7f0b003e;
        public static int check_display_names_and_usernames = 0x7f0b003f;
        public static int check_for_a_match = 0x7f0b0040;
        public static int check_for_updates = 0x7f0b0041;
        public static int check_for_updates_on_launch = 0x7f0b0042;
        public static int check_hma_oss_hiding_rules_nsee_settings = 0x7f0b0043;
        public static int check_on_launch = 0x7f0b0044;
        public static int check_the_latest_github_release_when_opening = 0x7f0b0045;
        public static int choose_the_update_download_server = 0x7f0b0046;
        public static int clear = 0x7f0b0047;
        public static int clear_local_history = 0x7f0b0048;
        public static int close = 0x7f0b0049;
        public static int cloud_rules = 0x7f0b004c;
        public static int cloud_rules_attempt_to_update_every_6 = 0x7f0b004d;
        public static int cloud_rules_mit = 0x7f0b004e;
        public static int cloud_rules_updated = 0x7f0b004f;
        public static int compatibility_note = 0x7f0b0050;
        public static int content_cannot_exceed_64_000_characters = 0x7f0b0051;
        public static int current_v = 0x7f0b0052;
        public static int current_x_process = 0x7f0b0053;
        public static int custom_rules = 0x7f0b0054;
        public static int custom_rules_exported = 0x7f0b0055;
        public static int dark = 0x7f0b0056;
        public static int data_adapter = 0x7f0b0057;
        public static int diagnostics = 0x7f0b005a;
        public static int disabled_rules = 0x7f0b005b;
        public static int disabled_rules_title = 0x7f0b005c;
        public static int display_name_optional = 0x7f0b005d;
        public static int display_scale = 0x7f0b005e;
        public static int download_empty = 0x7f0b005f;
        public static int download_failed = 0x7f0b0060;
        public static int download_failed_title = 0x7f0b0061;
        public static int download_source = 0x7f0b0062;
        public static int download_update = 0x7f0b0063;
        public static int downloading_from = 0x7f0b0064;
        public static int edit = 0x7f0b0066;
        public static int enable_filtering = 0x7f0b0067;
        public static int enable_predictive_back_gesture_support = 0x7f0b0068;
        public static int enter_content_to_see_whether_and_why = 0x7f0b0069;
        public static int enter_one_valid_username_per_line = 0x7f0b006a;
        public static int enter_rules = 0x7f0b006b;
        public static int export_failed = 0x7f0b006c;
        public static int export_rules = 0x7f0b006d;
        public static int field_name = 0x7f0b006e;
        public static int field_text = 0x7f0b006f;
        public static int file_exceeds_64_000_characters = 0x7f0b0070;
        public static int filter_replies_only = 0x7f0b0071;
        public static int filtering_active = 0x7f0b0072;
        public static int filtering_paused = 0x7f0b0073;
        public static int filtering_skipped = 0x7f0b0074;
        public static int first_seen = 0x7f0b0075;
        public static int floating_bottom_bar = 0x7f0b0076;
        public static int focus_description = 0x7f0b0077;
        public static int focus_notification_conversion = 0x7f0b0078;
        public static int follow_system = 0x7f0b0079;
        public static int get_early_access_to_release_candidates = 0x7f0b007a;
        public static int got_it = 0x7f0b007b;
        public static int handle_the_lsposed_scope_request_in_your = 0x7f0b007c;
        public static int hide_launcher_icon = 0x7f0b007d;
        public static int hide_launcher_icon_summary = 0x7f0b007e;
        public static int hide_matching_unwanted_content_in_x = 0x7f0b007f;
        public static int history = 0x7f0b0080;
        public static int history_ad_slot_id = 0x7f0b0081;
        public static int history_clear_search = 0x7f0b0082;
        public static int history_filter_all = 0x7f0b0083;
        public static int history_filter_rules = 0x7f0b0084;
        public static int history_hide_details = 0x7f0b0085;
        public static int history_matched_rule = 0x7f0b0086;
        public static int history_no_matches = 0x7f0b0087;
        public static int history_no_matches_summary = 0x7f0b0088;
        public static int history_post_id = 0x7f0b0089;
        public static int history_promoted_hidden = 0x7f0b008a;
        public static int history_promoted_policy = 0x7f0b008b;
        public static int history_repost_hidden = 0x7f0b008c;
        public static int history_repost_policy = 0x7f0b008d;
        public static int history_reset_filters = 0x7f0b008e;
        public static int history_retention = 0x7f0b008f;
        public static int history_saved = 0x7f0b0090;
        public static int history_search = 0x7f0b0091;
        public static int history_show_details = 0x7f0b0092;
        public static int history_showing = 0x7f0b0093;
        public static int history_today = 0x7f0b0094;
        public static int history_unknown_author = 0x7f0b0095;
        public static int history_unknown_time = 0x7f0b0096;
        public static int history_video_ad_hidden = 0x7f0b0097;
        public static int history_video_ad_policy = 0x7f0b0098;
        public static int history_yesterday = 0x7f0b0099;
        public static int hma_oss_app_hiding_allow_x_to = 0x7f0b009a;
        public static int if_filtering_works_only_while_alterex_remains = 0x7f0b009b;
        public static int if_no_report_is_received_enable_the = 0x7f0b009c;
        public static int if_the_module_is_loaded_but_shows = 0x7f0b009d;
        public static int import_failed = 0x7f0b009e;
        public static int import_rules = 0x7f0b009f;
        public static int initialization_failed = 0x7f0b00a2;
        public static int instructions_1_enable_the_module_and_select_x = 0x7f0b00a3;
        public static int invalid_regex = 0x7f0b00a4;
        public static int java_and_javascript_regular_expressions_differ_the = 0x7f0b00a5;
        public static int language = 0x7f0b00a6;
        public static int language_summary = 0x7f0b00a7;
        public static int last_report_pid = 0x7f0b00a8;
        public static int last_sync = 0x7f0b00a9;
        public static int later = 0x7f0b00aa;
        public static int latest_records_retained = 0x7f0b00ab;
        public static int light = 0x7f0b00ac;
        public static int liquid_glass = 0x7f0b00ad;
        public static int live_description = 0x7f0b00ae;
        public static int live_status = 0x7f0b00af;
        public static int loading = 0x7f0b00b0;
        public static int loading_configuration = 0x7f0b00b1;
        public static int local_filtering = 0x7f0b00b2;
        public static int local_history = 0x7f0b00b3;
        public static int log_export = 0x7f0b00b4;
        public static int logs_saved = 0x7f0b00b5;
        public static int lsposed_manager_was_not_found_open_it = 0x7f0b00b6;
        public static int lsposed_service_is_unavailable_select_scopes_manually = 0x7f0b00b7;
        public static int manual_checks_only = 0x7f0b00b8;
        public static int module_connection_data_adapter_and_block_counts = 0x7f0b00b9;
        public static int module_description = 0x7f0b00ba;
        public static int module_is_running_in_x_but_reporting = 0x7f0b00bb;
        public static int module_loaded = 0x7f0b00bc;
        public static int my_rules = 0x7f0b00bd;
        public static int native_super_island_fluid_cloud = 0x7f0b00be;
        public static int native_super_island_fluid_cloud_requires_the = 0x7f0b00bf;
        public static int native_super_island_fluid_cloud_requires_the_124 = 0x7f0b00c0;
        public static int network_access = 0x7f0b00c2;
        public static int new_version = 0x7f0b00c3;
        public static int no_app_available_to_open_this_link = 0x7f0b00c4;
        public static int no_block_history_yet = 0x7f0b00c5;
        public static int no_module_report_received_yet = 0x7f0b00c6;
        public static int no_report_received_activation_marker = 0x7f0b00c7;
        public static int not_now = 0x7f0b00c8;
        public static int not_saved = 0x7f0b00c9;
        public static int not_synced_using_bundled_rules = 0x7f0b00cb;
        public static int notification_permission_is_required_to_show_live = 0x7f0b00cc;
        public static int o_system_ui_plugins_fluid_cloud = 0x7f0b00cd;
        public static int official_github_release_server = 0x7f0b00ce;
        public static int ok = 0x7f0b00cf;
        public static int one_keyword_or_regular_expression_i_per = 0x7f0b00d0;
        public static int one_username_per_line_not_a_display = 0x7f0b00d1;
        public static int only_hides_matching_content_it_does_not = 0x7f0b00d2;
        public static int open_autostart_settings = 0x7f0b00d3;
        public static int open_live_activity_settings = 0x7f0b00d4;
        public static int open_lsposed = 0x7f0b00d5;
        public static int open_lsposed_modules_alterex_select_the_required = 0x7f0b00d6;
        public static int open_source_licenses = 0x7f0b00d7;
        public static int open_x = 0x7f0b00d8;
        public static int overview = 0x7f0b00d9;
        public static int pantanal_service_fluid_cloud = 0x7f0b00da;
        public static int parsed_removed = 0x7f0b00db;
        public static int parsed_timelines_removed = 0x7f0b00dc;
        public static int please_try_again = 0x7f0b00dd;
        public static int please_wait = 0x7f0b00de;
        public static int pre_release = 0x7f0b00df;
        public static int predictive_back_gesture = 0x7f0b00e0;
        public static int preparing_logs = 0x7f0b00e1;
        public static int preserve_profile_reposts = 0x7f0b00e2;
        public static int preserve_profile_reposts_summary = 0x7f0b00e3;
        public static int privacy = 0x7f0b00e4;
        public static int promoted_entry = 0x7f0b00e5;
        public static int public_github_projects_are_used_only_to = 0x7f0b00e6;
        public static int publish_separate_xiaomi_focus_notifications_requires_hyperisland = 0x7f0b00e7;
        public static int qq_community = 0x7f0b00e8;
        public static int reason_promoted = 0x7f0b00eb;
        public static int reason_repost = 0x7f0b00ec;
        public static int receive_stable_releases_only = 0x7f0b00ed;
        public static int regex_flags = 0x7f0b00ee;
        public static int release_too_large = 0x7f0b00ef;
        public static int remove_promoted_entries_independently_of_rules_and = 0x7f0b00f0;
        public static int reply_or_tweet_text = 0x7f0b00f1;
        public static int reporting_blocked = 0x7f0b00f2;
        public static int reporting_blocked_last_session = 0x7f0b00f3;
        public static int reporting_blocked_no_configuration_source_available = 0x7f0b00f4;
        public static int reporting_blocked_shared_configuration_fallback_active = 0x7f0b00f5;
        public static int request_all_scopes = 0x7f0b00f6;
        public static int request_failed = 0x7f0b00f7;
        public static int request_installation = 0x7f0b00f8;
        public static int request_x_and_system_scopes_through_lsposed = 0x7f0b00f9;
        public static int requesting_scopes_handle_the_lsposed_request_in = 0x7f0b00fa;
        public static int requires_android_12_or_later = 0x7f0b00fb;
        public static int requires_android_13_or_later = 0x7f0b00fc;
        public static int retry_download = 0x7f0b00fd;
        public static int rule_count = 0x7f0b00fe;
        public static int rule_too_long = 0x7f0b00ff;
        public static int rules = 0x7f0b0100;
        public static int rules_invalid = 0x7f0b0101;
        public static int rules_one_keyword_or_regex_i_per = 0x7f0b0102;
        public static int rules_too_large = 0x7f0b0103;
        public static int rules_unavailable = 0x7f0b0104;
        public static int save = 0x7f0b0105;
        public static int save_logs = 0x7f0b0106;
        public static int saved_changes_take_effect_in_x_in = 0x7f0b0107;
        public static int scope_changes_apply_only_to_newly_started = 0x7f0b0108;
        public static int scopes_authorized_restart_related_processes_as_instructed = 0x7f0b0109;
        public static int scopes_authorized_restart_system_ui_as_instructed = 0x7f0b010a;
        public static int scopes_required = 0x7f0b010b;
        public static int service_disconnected = 0x7f0b010d;
        public static int settings = 0x7f0b010e;
        public static int share_logs = 0x7f0b010f;
        public static int smart_assistant_fluid_cloud = 0x7f0b0110;
        public static int source_github = 0x7f0b0112;
        public static int source_mirror = 0x7f0b0113;
        public static int ssp_adaptation_details = 0x7f0b0114;
        public static int ssp_blocked_slots = 0x7f0b0115;
        public static int ssp_capability_found = 0x7f0b0116;
        public static int ssp_capability_missing = 0x7f0b0117;
        public static int ssp_capability_state = 0x7f0b0118;
        public static int ssp_current_process = 0x7f0b0119;
        public static int ssp_policy_entry = 0x7f0b011a;
        public static int ssp_slot_filter = 0x7f0b011b;
        public static int ssp_source_cache = 0x7f0b011c;
        public static int ssp_source_dexkit = 0x7f0b011d;
        public static int ssp_status_active = 0x7f0b011e;
        public static int ssp_status_failed = 0x7f0b011f;
        public static int ssp_status_partial = 0x7f0b0120;
        public static int ssp_status_scanning = 0x7f0b0121;
        public static int ssp_status_waiting = 0x7f0b0122;
        public static int ssp_video_ad_adapter = 0x7f0b0123;
        public static int ssp_video_gate = 0x7f0b0124;
        public static int stable = 0x7f0b0125;
        public static int start_browsing_to_automatically_hide_unwanted_content = 0x7f0b0126;
        public static int started = 0x7f0b0127;
        public static int startup_guide_autostart_hint = 0x7f0b0128;
        public static int startup_guide_live_activity_hint = 0x7f0b0129;
        public static int startup_guide_summary = 0x7f0b012a;
        public static int startup_guide_title = 0x7f0b012b;
        public static int stores_block_counts_and_history = 0x7f0b0130;
        public static int sync = 0x7f0b0132;
        public static int sync_failed = 0x7f0b0133;
        public static int syncing = 0x7f0b0134;
        public static int system = 0x7f0b0135;
        public static int system_installation_requested = 0x7f0b0136;
        public static int system_ui_foreground_capsule_exemption_focus_notifications = 0x7f0b0137;
        public static int telegram_group = 0x7f0b0139;
        public static int test = 0x7f0b013b;
        public static int test_rules = 0x7f0b013c;
        public static int the_combined_application_incorporating_sukisu_ui_code = 0x7f0b013d;
        public static int theme_colors_and_interface_effects = 0x7f0b013e;
        public static int third_party_sources_and_modifications = 0x7f0b013f;
        public static int this_is_a_reply = 0x7f0b0140;
        public static int try_this_mirror_if_github_is_unreachable = 0x7f0b0143;
        public static int tweets_display_names_and_usernames_are_matched = 0x7f0b0144;
        public static int unable_to_change_launcher_icon = 0x7f0b0145;
        public static int unable_to_check_for_updates_try_again = 0x7f0b0146;
        public static int unable_to_open_file_picker = 0x7f0b0147;
        public static int unable_to_open_lsposed = 0x7f0b0148;
        public static int unable_to_open_save_location = 0x7f0b0149;
        public static int unable_to_open_system_settings = 0x7f0b014a;
        public static int unable_to_read_license_file = 0x7f0b014b;
        public static int unable_to_save_logs = 0x7f0b014c;
        public static int unable_to_share_logs = 0x7f0b014d;
        public static int unable_to_start_installation = 0x7f0b014e;
        public static int unable_to_update_focus_notification = 0x7f0b014f;
        public static int unable_to_update_live_status_notification = 0x7f0b0150;
        public static int update_activation_active = 0x7f0b0151;
        public static int update_activation_queued = 0x7f0b0152;
        public static int update_activation_ready = 0x7f0b0153;
        public static int update_activation_retry = 0x7f0b0154;
        public static int update_activation_scanning = 0x7f0b0155;
        public static int update_channel = 0x7f0b0156;
        public static int update_downloaded_and_ready_to_install = 0x7f0b0157;
        public static int update_media_scan = 0x7f0b0158;
        public static int update_missing = 0x7f0b0159;
        public static int update_result_title = 0x7f0b015a;
        public static int update_save_failed = 0x7f0b015b;
        public static int update_scan_cache = 0x7f0b015c;
        public static int update_scan_counts = 0x7f0b015d;
        public static int update_scan_dexkit = 0x7f0b015e;
        public static int update_scan_failed = 0x7f0b015f;
        public static int update_scan_fast = 0x7f0b0160;
        public static int update_scan_host = 0x7f0b0161;
        public static int update_scan_module = 0x7f0b0162;
        public static int use_an_apple_style_floating_bottom_bar = 0x7f0b0163;
        public static int use_cloud_rules = 0x7f0b0164;
        public static int use_monet_colors = 0x7f0b0165;
        public static int username_optional = 0x7f0b0166;
        public static int uses_the_native_live_notification_api_no = 0x7f0b0167;
        public static int video_ad_slot = 0x7f0b0168;
        public static int view_unsupported_regular_expressions = 0x7f0b0169;
        public static int waiting_for_x = 0x7f0b016a;
        public static int waiting_for_x_to_start = 0x7f0b016b;
        public static int when_off_also_checks_home_and_search = 0x7f0b016c;
        public static int which_releases_to_receive = 0x7f0b016d;
        public static int will_be_filtered_n = 0x7f0b016e;
        public static int will_be_kept_considering_the_main_switch = 0x7f0b016f;
        public static int x_connection = 0x7f0b0170;
        public static int x_is_not_installed = 0x7f0b0171;
        public static int alterex_logs = 0x7f0b0172;
        public static int alterex_original_code_mit = 0x7f0b0173;
        public static int xiaomi_app_id = 0x7f0b0174;
        public static int you_are_up_to_date_for_this = 0x7f0b0175;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0000;

        private style() {
        }
    }

    public static final class xml {
        public static int locales_config = 0x7f0e0000;
        public static int report_paths = 0x7f0e0001;

        private xml() {
        }
    }
}
