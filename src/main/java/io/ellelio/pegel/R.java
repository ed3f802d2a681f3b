package io.ellelio.pegel;

/** R class for app module. */
public final class R {
  private R() {}

  /** Colors for the module. */
  public static final class color {
    public static int brand_graphite = 0x7f030002;
    public static int brand_peak = 0x7f030003;
    public static int brand_signal = 0x7f030004;
    public static int window_background = 0x7f03000b;

    private color() {}
  }

  /** Drawables for the module. */
  public static final class drawable {
    public static int ic_launcher_background = 0x7f05000a;
    public static int ic_launcher_foreground = 0x7f05000b;
    public static int ic_launcher_monochrome = 0x7f05000c;
    public static int ic_stat_pegel = 0x7f05000d;

    private drawable() {}
  }

  /** Mipmaps for the module. */
  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;

    private mipmap() {}
  }

  /** String resources for the module. */
  public static final class string {
    public static int about_autoeq = 0x7f0a0000;
    public static int about_donate = 0x7f0a0001;
    public static int about_donate_hint = 0x7f0a0002;
    public static int about_license = 0x7f0a0003;
    public static int about_link_changelog = 0x7f0a0004;
    public static int about_link_source = 0x7f0a0005;
    public static int about_made_by = 0x7f0a0006;
    public static int about_tagline_long = 0x7f0a0007;
    public static int about_version = 0x7f0a0008;
    public static int app_name = 0x7f0a000c;
    public static int appearance_dark = 0x7f0a000d;
    public static int appearance_dynamic_hint = 0x7f0a000e;
    public static int appearance_dynamic_title = 0x7f0a000f;
    public static int appearance_light = 0x7f0a0010;
    public static int appearance_system = 0x7f0a0011;
    public static int backup_confirm_action = 0x7f0a0012;
    public static int backup_confirm_text = 0x7f0a0013;
    public static int backup_confirm_title = 0x7f0a0014;
    public static int backup_error_empty = 0x7f0a0015;
    public static int backup_error_kind_backup = 0x7f0a0016;
    public static int backup_error_kind_profile = 0x7f0a0017;
    public static int backup_error_newer = 0x7f0a0018;
    public static int backup_error_not_json = 0x7f0a0019;
    public static int backup_error_not_pegel = 0x7f0a001a;
    public static int backup_error_read = 0x7f0a001b;
    public static int backup_export = 0x7f0a001c;
    public static int backup_export_failed = 0x7f0a001d;
    public static int backup_exported = 0x7f0a001e;
    public static int backup_hint = 0x7f0a001f;
    public static int backup_restore = 0x7f0a0020;
    public static int backup_restored = 0x7f0a0021;
    public static int balance_center = 0x7f0a0022;
    public static int balance_left = 0x7f0a0023;
    public static int balance_right = 0x7f0a0024;
    public static int card_balance = 0x7f0a002c;
    public static int card_bass = 0x7f0a002d;
    public static int card_equalizer = 0x7f0a002e;
    public static int card_loudness = 0x7f0a002f;
    public static int card_reverb = 0x7f0a0030;
    public static int card_virtualizer = 0x7f0a0031;
    public static int device_kind_bluetooth = 0x7f0a0036;
    public static int device_kind_other = 0x7f0a0037;
    public static int device_kind_usb = 0x7f0a0038;
    public static int device_kind_wired = 0x7f0a0039;
    public static int device_speaker = 0x7f0a003a;
    public static int device_type_car = 0x7f0a003b;
    public static int device_type_headphones = 0x7f0a003c;
    public static int device_type_phone = 0x7f0a003d;
    public static int device_type_speaker_large = 0x7f0a003e;
    public static int device_type_speaker_small = 0x7f0a003f;
    public static int device_unnamed = 0x7f0a0040;
    public static int devices_connected = 0x7f0a0041;
    public static int devices_forget = 0x7f0a0042;
    public static int devices_hint = 0x7f0a0043;
    public static int devices_need_profile = 0x7f0a0044;
    public static int devices_no_profile = 0x7f0a0045;
    public static int devices_same_name_hint = 0x7f0a0046;
    public static int devices_section = 0x7f0a0047;
    public static int devices_suggest = 0x7f0a0048;
    public static int dialog_cancel = 0x7f0a0049;
    public static int dialog_name_label = 0x7f0a004a;
    public static int dialog_save = 0x7f0a004b;
    public static int effect_unavailable = 0x7f0a004d;
    public static int eq_band_description = 0x7f0a004e;
    public static int eq_gain_state = 0x7f0a004f;
    public static int eq_preset = 0x7f0a0050;
    public static int eq_preset_custom = 0x7f0a0051;
    public static int eq_reset = 0x7f0a0052;
    public static int eq_save_preset = 0x7f0a0053;
    public static int error_name_duplicate = 0x7f0a0054;
    public static int error_name_empty = 0x7f0a0055;
    public static int help_bluetooth_text = 0x7f0a0056;
    public static int help_bluetooth_title = 0x7f0a0057;
    public static int help_distortion_text = 0x7f0a0058;
    public static int help_distortion_title = 0x7f0a0059;
    public static int help_how_text = 0x7f0a005a;
    public static int help_how_title = 0x7f0a005b;
    public static int help_nothing_text = 0x7f0a005c;
    public static int help_nothing_title = 0x7f0a005d;
    public static int help_players_text = 0x7f0a005e;
    public static int help_players_title = 0x7f0a005f;
    public static int help_samsung_text = 0x7f0a0060;
    public static int help_samsung_title = 0x7f0a0061;
    public static int help_stops_text = 0x7f0a0062;
    public static int help_stops_title = 0x7f0a0063;
    public static int help_stuck_text = 0x7f0a0064;
    public static int help_stuck_title = 0x7f0a0065;
    public static int help_suggest_text = 0x7f0a0066;
    public static int help_suggest_title = 0x7f0a0067;
    public static int help_title = 0x7f0a0068;
    public static int help_unsupported_text = 0x7f0a0069;
    public static int help_unsupported_title = 0x7f0a006a;
    public static int loudness_warning = 0x7f0a006d;
    public static int nav_back = 0x7f0a00b5;
    public static int nav_profiles = 0x7f0a00b6;
    public static int nav_settings = 0x7f0a00b7;
    public static int nav_sound = 0x7f0a00b8;
    public static int notice_engine_failed = 0x7f0a00bb;
    public static int notice_eq_unavailable = 0x7f0a00bc;
    public static int notice_notifications_allow = 0x7f0a00bd;
    public static int notice_notifications_off = 0x7f0a00be;
    public static int notif_action_off = 0x7f0a00bf;
    public static int notif_applied_text = 0x7f0a00c0;
    public static int notif_applied_title = 0x7f0a00c1;
    public static int notif_attention_text = 0x7f0a00c2;
    public static int notif_attention_title = 0x7f0a00c3;
    public static int notif_channel_attention = 0x7f0a00c4;
    public static int notif_channel_status = 0x7f0a00c5;
    public static int notif_sound_modified = 0x7f0a00c6;
    public static int notif_sound_profile = 0x7f0a00c7;
    public static int notif_sound_unsaved = 0x7f0a00c8;
    public static int notif_starting = 0x7f0a00c9;
    public static int open_failed = 0x7f0a00ca;
    public static int percent = 0x7f0a00cb;
    public static int preset_acoustic = 0x7f0a00cc;
    public static int preset_bass = 0x7f0a00cd;
    public static int preset_classical = 0x7f0a00ce;
    public static int preset_dnb = 0x7f0a00cf;
    public static int preset_electronic = 0x7f0a00d0;
    public static int preset_flat = 0x7f0a00d1;
    public static int preset_gaming = 0x7f0a00d2;
    public static int preset_hiphop = 0x7f0a00d3;
    public static int preset_house = 0x7f0a00d4;
    public static int preset_jazz = 0x7f0a00d5;
    public static int preset_lounge = 0x7f0a00d6;
    public static int preset_metal = 0x7f0a00d7;
    public static int preset_movie = 0x7f0a00d8;
    public static int preset_night = 0x7f0a00d9;
    public static int preset_pop = 0x7f0a00da;
    public static int preset_rnb = 0x7f0a00db;
    public static int preset_rock = 0x7f0a00dc;
    public static int preset_speech = 0x7f0a00dd;
    public static int preset_techno = 0x7f0a00de;
    public static int preset_treble = 0x7f0a00df;
    public static int preset_vocal = 0x7f0a00e0;
    public static int preset_vshape = 0x7f0a00e1;
    public static int presets_delete = 0x7f0a00e2;
    public static int presets_group_media = 0x7f0a00e3;
    public static int presets_group_music = 0x7f0a00e4;
    public static int presets_group_own = 0x7f0a00e5;
    public static int presets_group_tone = 0x7f0a00e6;
    public static int presets_title = 0x7f0a00e7;
    public static int profile_modified = 0x7f0a00e8;
    public static int profiles_active = 0x7f0a00e9;
    public static int profiles_bound_to = 0x7f0a00ea;
    public static int profiles_changed_title = 0x7f0a00eb;
    public static int profiles_delete = 0x7f0a00ec;
    public static int profiles_delete_text = 0x7f0a00ed;
    public static int profiles_delete_title = 0x7f0a00ee;
    public static int profiles_discard = 0x7f0a00ef;
    public static int profiles_empty = 0x7f0a00f0;
    public static int profiles_import = 0x7f0a00f1;
    public static int profiles_imported = 0x7f0a00f2;
    public static int profiles_menu = 0x7f0a00f3;
    public static int profiles_new_title = 0x7f0a00f4;
    public static int profiles_rename = 0x7f0a00f5;
    public static int profiles_rename_title = 0x7f0a00f6;
    public static int profiles_save_changes = 0x7f0a00f7;
    public static int profiles_save_new = 0x7f0a00f8;
    public static int profiles_section = 0x7f0a00f9;
    public static int profiles_share = 0x7f0a00fa;
    public static int profiles_share_title = 0x7f0a00fb;
    public static int profiles_title = 0x7f0a00fc;
    public static int reverb_global_hint = 0x7f0a00ff;
    public static int reverb_large_hall = 0x7f0a0100;
    public static int reverb_large_room = 0x7f0a0101;
    public static int reverb_medium_hall = 0x7f0a0102;
    public static int reverb_medium_room = 0x7f0a0103;
    public static int reverb_none = 0x7f0a0104;
    public static int reverb_plate = 0x7f0a0105;
    public static int reverb_small_room = 0x7f0a0106;
    public static int settings_about = 0x7f0a0108;
    public static int settings_appearance = 0x7f0a0109;
    public static int settings_backup = 0x7f0a010a;
    public static int settings_bass_cutoff = 0x7f0a010b;
    public static int settings_bass_cutoff_hint = 0x7f0a010c;
    public static int settings_bass_max = 0x7f0a010d;
    public static int settings_battery = 0x7f0a010e;
    public static int settings_battery_action = 0x7f0a010f;
    public static int settings_battery_exempt = 0x7f0a0110;
    public static int settings_battery_restricted = 0x7f0a0111;
    public static int settings_boot = 0x7f0a0112;
    public static int settings_boot_hint = 0x7f0a0113;
    public static int settings_connection = 0x7f0a0114;
    public static int settings_frame = 0x7f0a0115;
    public static int settings_frame_hint = 0x7f0a0116;
    public static int settings_help = 0x7f0a0117;
    public static int settings_help_open = 0x7f0a0118;
    public static int settings_language = 0x7f0a0119;
    public static int settings_loudness_max = 0x7f0a011a;
    public static int settings_mode_auto = 0x7f0a011b;
    public static int settings_mode_auto_hint = 0x7f0a011c;
    public static int settings_mode_global = 0x7f0a011d;
    public static int settings_mode_global_hint = 0x7f0a011e;
    public static int settings_mode_players = 0x7f0a011f;
    public static int settings_mode_players_hint = 0x7f0a0120;
    public static int settings_notifications = 0x7f0a0121;
    public static int settings_operation = 0x7f0a0122;
    public static int settings_show_balance = 0x7f0a0123;
    public static int settings_show_balance_hint = 0x7f0a0124;
    public static int settings_show_reverb = 0x7f0a0125;
    public static int settings_show_reverb_hint = 0x7f0a0126;
    public static int settings_sound = 0x7f0a0127;
    public static int settings_title = 0x7f0a0128;
    public static int settings_updates = 0x7f0a0129;
    public static int sound_detach = 0x7f0a012b;
    public static int sound_master_off = 0x7f0a012c;
    public static int sound_master_on = 0x7f0a012d;
    public static int sound_master_switch = 0x7f0a012e;
    public static int sound_off_hint = 0x7f0a012f;
    public static int status_effects = 0x7f0a0134;
    public static int status_effects_none = 0x7f0a0135;
    public static int status_headroom = 0x7f0a0136;
    public static int status_open_profiles = 0x7f0a0137;
    public static int status_output = 0x7f0a0138;
    public static int status_sound_modified = 0x7f0a0139;
    public static int status_sound_profile = 0x7f0a013a;
    public static int status_sound_unsaved = 0x7f0a013b;
    public static int suggest_apply = 0x7f0a013c;
    public static int suggest_ask_text = 0x7f0a013d;
    public static int suggest_close = 0x7f0a013e;
    public static int suggest_headphones_text = 0x7f0a013f;
    public static int suggest_measured_by = 0x7f0a0140;
    public static int suggest_not_now = 0x7f0a0141;
    public static int suggest_other_model = 0x7f0a0142;
    public static int suggest_other_type = 0x7f0a0143;
    public static int suggest_pick_text = 0x7f0a0144;
    public static int suggest_search_empty = 0x7f0a0145;
    public static int suggest_search_hint = 0x7f0a0146;
    public static int suggest_search_model = 0x7f0a0147;
    public static int suggest_search_start = 0x7f0a0148;
    public static int suggest_search_title = 0x7f0a0149;
    public static int suggest_start_text = 0x7f0a014a;
    public static int suggest_title_device = 0x7f0a014b;
    public static int target_failed = 0x7f0a014e;
    public static int target_global = 0x7f0a014f;
    public static int target_players = 0x7f0a0150;
    public static int target_waiting = 0x7f0a0151;
    public static int unit_db = 0x7f0a0155;
    public static int unit_hz = 0x7f0a0156;
    public static int unit_ms = 0x7f0a0157;
    public static int update_action_allow = 0x7f0a0158;
    public static int update_action_browser = 0x7f0a0159;
    public static int update_action_dismiss = 0x7f0a015a;
    public static int update_action_install = 0x7f0a015b;
    public static int update_action_retry = 0x7f0a015c;
    public static int update_card_body = 0x7f0a015d;
    public static int update_card_title = 0x7f0a015e;
    public static int update_card_title_plain = 0x7f0a015f;
    public static int update_channel_name = 0x7f0a0160;
    public static int update_check_hint = 0x7f0a0161;
    public static int update_check_now = 0x7f0a0162;
    public static int update_check_title = 0x7f0a0163;
    public static int update_done_body = 0x7f0a0164;
    public static int update_done_title = 0x7f0a0165;
    public static int update_failed_checksum = 0x7f0a0166;
    public static int update_failed_install = 0x7f0a0167;
    public static int update_failed_network = 0x7f0a0168;
    public static int update_failed_no_release = 0x7f0a0169;
    public static int update_notification_body = 0x7f0a016a;
    public static int update_notification_title = 0x7f0a016b;
    public static int update_state_downloading = 0x7f0a016c;
    public static int update_state_downloading_unknown = 0x7f0a016d;
    public static int update_state_installing = 0x7f0a016e;
    public static int update_state_permission = 0x7f0a016f;
    public static int update_state_verifying = 0x7f0a0170;
    public static int update_status_available = 0x7f0a0171;
    public static int update_status_current = 0x7f0a0172;
    public static int update_status_none = 0x7f0a0173;

    private string() {}
  }

  /** Styles for the module. */
  public static final class style {
    public static int Theme_Pegel = 0x7f0b0009;

    private style() {}
  }

  /** XML resources for the module. */
  public static final class xml {
    public static int file_paths = 0x7f0d0000;
    public static int locales_config = 0x7f0d0001;

    private xml() {}
  }
}
