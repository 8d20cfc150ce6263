/*
 * Holds a fixed table of 444 public int constants, one per name, with values that run without gaps
 * from 2131623936 up to 2131624379. Nothing here does any work at run time beyond loading the
 * class: there are no methods, no mutable state and no call order to respect, so callers only ever
 * read the fields. Each field is a static final int set from a literal, which makes it a constant
 * variable in Java, so any class that names a field gets the number copied into its own compiled
 * code. The names sit in ascending character-code order, and the values climb by exactly one per
 * line alongside them.
 */
package com.quarovia.xundao;

/**
 * Final with a private constructor, so it can be neither subclassed nor instantiated and acts
 * purely as a namespace for the constants below. References elsewhere must spell the class name
 * exactly as written, dollar sign included, because that spelling is the only one declared here.
 */
public final class R$string {

    /**
     * Private and empty, so no code outside this class can call it. Every member is static, so an
     * instance would carry no data, and nothing below ever needs one.
     */
    private R$string() {
    }

    /**
     * First and lowest entry. Each later constant equals 2131623936 plus its distance from this
     * line, so the entry k places down holds 2131623936 + k. For example, abc_capital_on is nine
     * places down and holds 2131623945.
     */
    public static final int abc_action_bar_home_description = 2131623936;
    public static final int abc_action_bar_home_description_format = 2131623937;
    public static final int abc_action_bar_home_subtitle_description_format = 2131623938;
    public static final int abc_action_bar_up_description = 2131623939;
    public static final int abc_action_menu_overflow_description = 2131623940;
    public static final int abc_action_mode_done = 2131623941;
    public static final int abc_activity_chooser_view_see_all = 2131623942;
    public static final int abc_activitychooserview_choose_application = 2131623943;
    public static final int abc_capital_off = 2131623944;
    public static final int abc_capital_on = 2131623945;
    /**
     * The twelve abc_font_family_ constants run from 2131623946 to 2131623957 at offsets 10
     * through 21. Like every field here they are plain ints, and the class holds only the number
     * and never any text. Code that wants the words behind one of these names has to resolve the
     * number somewhere else.
     */
    public static final int abc_font_family_body_1_material = 2131623946;
    public static final int abc_font_family_body_2_material = 2131623947;
    public static final int abc_font_family_button_material = 2131623948;
    public static final int abc_font_family_caption_material = 2131623949;
    public static final int abc_font_family_display_1_material = 2131623950;
    public static final int abc_font_family_display_2_material = 2131623951;
    public static final int abc_font_family_display_3_material = 2131623952;
    public static final int abc_font_family_display_4_material = 2131623953;
    public static final int abc_font_family_headline_material = 2131623954;
    public static final int abc_font_family_menu_material = 2131623955;
    public static final int abc_font_family_subhead_material = 2131623956;
    public static final int abc_font_family_title_material = 2131623957;
    public static final int abc_search_hint = 2131623958;
    public static final int abc_searchview_description_clear = 2131623959;
    public static final int abc_searchview_description_query = 2131623960;
    public static final int abc_searchview_description_search = 2131623961;
    public static final int abc_searchview_description_submit = 2131623962;
    public static final int abc_searchview_description_voice = 2131623963;
    public static final int abc_shareactionprovider_share_with = 2131623964;
    public static final int abc_shareactionprovider_share_with_application = 2131623965;
    public static final int abc_toolbar_collapse_description = 2131623966;
    /**
     * Offset 31 from the first entry, 2131623967. Its name sorts after every abc_ name because the
     * second character c (99) is greater than b (98). It sorts before agentweb_ because c is less
     * than g, so in this table position follows spelling alone.
     */
    public static final int accept_service_private = 2131623967;
    /**
     * The agentweb_ block covers nineteen names on consecutive lines, with values from 2131623968
     * to 2131623986, at offsets 32 through 50. No two of these values coincide with each other or
     * with any other field, so each number maps back to exactly one name.
     */
    public static final int agentweb_camera = 2131623968;
    public static final int agentweb_cancel = 2131623969;
    public static final int agentweb_click_open = 2131623970;
    public static final int agentweb_coming_soon_download = 2131623971;
    public static final int agentweb_current_downloaded_length = 2131623972;
    public static final int agentweb_current_downloading_progress = 2131623973;
    public static final int agentweb_default_page_error = 2131623974;
    public static final int agentweb_download = 2131623975;
    public static final int agentweb_download_fail = 2131623976;
    public static final int agentweb_download_task_has_been_exist = 2131623977;
    public static final int agentweb_file_chooser = 2131623978;
    public static final int agentweb_file_download = 2131623979;
    public static final int agentweb_honeycomblow = 2131623980;
    public static final int agentweb_leave = 2131623981;
    public static final int agentweb_leave_app_and_go_other_page = 2131623982;
    public static final int agentweb_loading = 2131623983;
    public static final int agentweb_max_file_length_limit = 2131623984;
    public static final int agentweb_tips = 2131623985;
    public static final int agentweb_trickter = 2131623986;
    /**
     * agree, app_name, appbar_scrolling_view_behavior and bottom_sheet_behavior take 2131623987 to
     * 2131623990. Because these are inlined constants, a class compiled against an older value of
     * app_name keeps that old number until it is recompiled. Changing a value here without
     * rebuilding every user leaves the two sides disagreeing.
     */
    public static final int agree = 2131623987;
    public static final int app_name = 2131623988;
    public static final int appbar_scrolling_view_behavior = 2131623989;
    public static final int bottom_sheet_behavior = 2131623990;
    /**
     * The btg_ block spans thirty-six names, 2131623991 through 2131624026, which are offsets 55
     * to 90. All values are distinct compile-time constants, so any of them may serve as a case
     * label in a switch on an int without a duplicate-label error.
     */
    public static final int btg_global_cancel = 2131623991;
    public static final int btg_global_confirm = 2131623992;
    public static final int btg_global_error = 2131623993;
    public static final int btg_global_got_it = 2131623994;
    public static final int btg_guide_sub_0 = 2131623995;
    public static final int btg_guide_sub_1 = 2131623996;
    public static final int btg_guide_sub_2 = 2131623997;
    public static final int btg_guide_sub_3 = 2131623998;
    public static final int btg_login_captcha = 2131623999;
    public static final int btg_login_captcha_needed = 2131624000;
    public static final int btg_login_do = 2131624001;
    public static final int btg_login_failed = 2131624002;
    public static final int btg_login_password = 2131624003;
    public static final int btg_login_password_empty = 2131624004;
    public static final int btg_login_progress = 2131624005;
    public static final int btg_login_succeed = 2131624006;
    public static final int btg_login_username = 2131624007;
    public static final int btg_login_username_empty = 2131624008;
    public static final int btg_logout_confirm = 2131624009;
    public static final int btg_logout_do = 2131624010;
    public static final int btg_logout_my_issue = 2131624011;
    public static final int btg_logout_title = 2131624012;
    public static final int btg_quick_signin_del = 2131624013;
    public static final int btg_quick_signin_desc = 2131624014;
    public static final int btg_quick_signin_title = 2131624015;
    public static final int btg_report_discard_alert = 2131624016;
    public static final int btg_report_start = 2131624017;
    public static final int btg_report_tag_bug = 2131624018;
    public static final int btg_report_tag_hint = 2131624019;
    public static final int btg_report_tag_improve = 2131624020;
    public static final int btg_restart_log_title = 2131624021;
    public static final int btg_tag_menu_delete = 2131624022;
    public static final int btg_tag_menu_edit = 2131624023;
    public static final int btg_tag_menu_info = 2131624024;
    /**
     * btg_tag_num_max (2131624025) comes before btg_tag_num_min (2131624026) because a (97) sorts
     * below i (105). The order, and so the relative size of the values, reflects spelling and not
     * meaning, so code must never compare these numbers to infer a maximum or a minimum.
     */
    public static final int btg_tag_num_max = 2131624025;
    public static final int btg_tag_num_min = 2131624026;
    /**
     * can_not_find_version_name (2131624027) sorts before cancel (2131624028) because the
     * underscore (95) is below the letter c (99). The same rule places cancel before cancel_share,
     * a shorter name ahead of any longer name that begins with it.
     */
    public static final int can_not_find_version_name = 2131624027;
    public static final int cancel = 2131624028;
    public static final int cancel_share = 2131624029;
    public static final int character_counter_pattern = 2131624030;
    public static final int current = 2131624031;
    public static final int disagree = 2131624032;
    public static final int floor = 2131624033;
    public static final int in_recognition = 2131624034;
    /**
     * ipmsap_mile_after_1 takes 2131624035, at offset 99, and sits before every ips_ name because
     * m (109) is below s (115). It is the single name with that prefix, so no block forms around
     * it.
     */
    public static final int ipmsap_mile_after_1 = 2131624035;
    /**
     * The eight ips_ names, 2131624036 to 2131624043, precede the ipsmap_ names because the
     * underscore (95) after ips is below the letter m (109). That same comparison decides where
     * the boundary between the two prefixes falls.
     */
    public static final int ips_lcoation_info_lack = 2131624036;
    public static final int ips_location_app_name = 2131624037;
    public static final int ips_location_copy_success = 2131624038;
    public static final int ips_location_init_ipsmap_fail = 2131624039;
    public static final int ips_location_no_permission_read_this_map = 2131624040;
    /**
     * The int stored under ips_location_sdk_version_code is simply its place in the sequence,
     * 2131624041. Like ips_location_sdk_version_name just after it, it carries no version number
     * of its own, so reading an actual version requires a lookup by this handle.
     */
    public static final int ips_location_sdk_version_code = 2131624041;
    public static final int ips_location_sdk_version_name = 2131624042;
    public static final int ips_location_wrong_app_key = 2131624043;
    /**
     * Opens the largest block: 286 ipsmap_ names on lines running to ipsmap_yue_hour, with values
     * 2131624044 through 2131624329, since 2131624329 minus 2131624044 is 285. This name comes
     * first within the block because the capital E (69) sorts below every lowercase letter that
     * starts the other ipsmap_ suffixes.
     */
    public static final int ipsmap_EScanFailCallback = 2131624044;
    public static final int ipsmap_adjust = 2131624045;
    public static final int ipsmap_advice = 2131624046;
    public static final int ipsmap_after_b = 2131624047;
    public static final int ipsmap_app_name = 2131624048;
    public static final int ipsmap_arrangepath = 2131624049;
    public static final int ipsmap_arrive = 2131624050;
    public static final int ipsmap_arrive_target = 2131624051;
    public static final int ipsmap_atfer_a = 2131624052;
    public static final int ipsmap_before_hour = 2131624053;
    public static final int ipsmap_before_mine = 2131624054;
    public static final int ipsmap_begin_navigation = 2131624055;
    public static final int ipsmap_cancel = 2131624056;
    public static final int ipsmap_cancle_service = 2131624057;
    public static final int ipsmap_cannot_exchange_my_location = 2131624058;
    public static final int ipsmap_cannot_find_target_region = 2131624059;
    public static final int ipsmap_cannot_same_target = 2131624060;
    public static final int ipsmap_canot_create_group = 2131624061;
    public static final int ipsmap_car_location = 2131624062;
    public static final int ipsmap_car_location_2 = 2131624063;
    public static final int ipsmap_check_project = 2131624064;
    public static final int ipsmap_choice_begine = 2131624065;
    public static final int ipsmap_choice_stop = 2131624066;
    public static final int ipsmap_clear_his = 2131624067;
    public static final int ipsmap_click_load_more = 2131624068;
    public static final int ipsmap_click_relocation = 2131624069;
    /**
     * ipsmap_comment1 to ipsmap_comment4 hold 2131624070 to 2131624073. They are adjacent only
     * because their spellings differ just in the trailing digit. Nothing in the class guarantees
     * that neighbours in meaning stay neighbours in value, so code should name each field and
     * never compute one from another.
     */
    public static final int ipsmap_comment1 = 2131624070;
    public static final int ipsmap_comment2 = 2131624071;
    public static final int ipsmap_comment3 = 2131624072;
    public static final int ipsmap_comment4 = 2131624073;
    public static final int ipsmap_commit = 2131624074;
    public static final int ipsmap_confirm = 2131624075;
    public static final int ipsmap_confirm_exit_group = 2131624076;
    public static final int ipsmap_confirm_exit_map = 2131624077;
    public static final int ipsmap_confirm_exit_navigation = 2131624078;
    public static final int ipsmap_confirm_region = 2131624079;
    public static final int ipsmap_confirm_region_unclick = 2131624080;
    public static final int ipsmap_confirm_start_region = 2131624081;
    public static final int ipsmap_continue_navigation = 2131624082;
    public static final int ipsmap_copy = 2131624083;
    public static final int ipsmap_copy_success = 2131624084;
    public static final int ipsmap_cost = 2131624085;
    public static final int ipsmap_cost_car = 2131624086;
    public static final int ipsmap_cost_stop_car = 2131624087;
    public static final int ipsmap_cost_stop_car3 = 2131624088;
    public static final int ipsmap_cost_time = 2131624089;
    public static final int ipsmap_create_time = 2131624090;
    public static final int ipsmap_data_loaded = 2131624091;
    public static final int ipsmap_day = 2131624092;
    public static final int ipsmap_debug_helper = 2131624093;
    public static final int ipsmap_destination = 2131624094;
    /**
     * ipsmap_dialog_content1 (2131624095) precedes ipsmap_dialog_content_car (2131624096) because
     * the digit 1 (49) is below the underscore (95). ipsmap_dilog_content then follows at
     * 2131624100, after the other dialog names, since a sorts below l.
     */
    public static final int ipsmap_dialog_content1 = 2131624095;
    public static final int ipsmap_dialog_content_car = 2131624096;
    public static final int ipsmap_dialog_content_car_02 = 2131624097;
    public static final int ipsmap_dialog_content_start = 2131624098;
    public static final int ipsmap_dialog_content_stop_ok = 2131624099;
    public static final int ipsmap_dilog_content = 2131624100;
    public static final int ipsmap_distance = 2131624101;
    public static final int ipsmap_download = 2131624102;
    public static final int ipsmap_elevator = 2131624103;
    public static final int ipsmap_empty_code = 2131624104;
    public static final int ipsmap_empty_content = 2131624105;
    public static final int ipsmap_empty_search_content = 2131624106;
    public static final int ipsmap_escalator = 2131624107;
    public static final int ipsmap_exit = 2131624108;
    public static final int ipsmap_exit_enter = 2131624109;
    public static final int ipsmap_experience = 2131624110;
    public static final int ipsmap_file = 2131624111;
    public static final int ipsmap_find_error = 2131624112;
    public static final int ipsmap_finded_car = 2131624113;
    public static final int ipsmap_finish = 2131624114;
    public static final int ipsmap_firend_lcoation = 2131624115;
    public static final int ipsmap_floor = 2131624116;
    public static final int ipsmap_floor2 = 2131624117;
    public static final int ipsmap_floor3 = 2131624118;
    public static final int ipsmap_forward = 2131624119;
    public static final int ipsmap_from = 2131624120;
    public static final int ipsmap_get_locationdates_error = 2131624121;
    public static final int ipsmap_give_feedback = 2131624122;
    public static final int ipsmap_go_along = 2131624123;
    public static final int ipsmap_go_left = 2131624124;
    public static final int ipsmap_go_left_back = 2131624125;
    public static final int ipsmap_go_left_header = 2131624126;
    public static final int ipsmap_go_right = 2131624127;
    public static final int ipsmap_go_right_back = 2131624128;
    public static final int ipsmap_go_right_header = 2131624129;
    public static final int ipsmap_go_round = 2131624130;
    public static final int ipsmap_go_straight = 2131624131;
    public static final int ipsmap_go_stright_continue = 2131624132;
    public static final int ipsmap_go_this = 2131624133;
    public static final int ipsmap_group_id = 2131624134;
    public static final int ipsmap_has_joined_group = 2131624135;
    public static final int ipsmap_his_search = 2131624136;
    public static final int ipsmap_hospital = 2131624137;
    public static final int ipsmap_hot_search = 2131624138;
    public static final int ipsmap_hour = 2131624139;
    public static final int ipsmap_hour_before = 2131624140;
    public static final int ipsmap_info_lack = 2131624141;
    public static final int ipsmap_init_ipsmap_fail = 2131624142;
    public static final int ipsmap_init_ipsmap_photo_fail = 2131624143;
    public static final int ipsmap_input_group_id = 2131624144;
    public static final int ipsmap_input_name_or_id = 2131624145;
    public static final int ipsmap_input_param = 2131624146;
    public static final int ipsmap_input_sucess_param = 2131624147;
    public static final int ipsmap_invalid_groupId = 2131624148;
    public static final int ipsmap_is_locationg = 2131624149;
    public static final int ipsmap_join_group = 2131624150;
    public static final int ipsmap_join_now = 2131624151;
    public static final int ipsmap_join_or_no = 2131624152;
    public static final int ipsmap_just_now = 2131624153;
    /**
     * The sixteen ipsmap_key_ names span 2131624154 to 2131624169, fifteen steps apart end to end.
     * ipsmap_key_go_1 lands between ipsmap_key_go and ipsmap_key_goto because the underscore (95)
     * sorts below t (116).
     */
    public static final int ipsmap_key_a = 2131624154;
    public static final int ipsmap_key_at = 2131624155;
    public static final int ipsmap_key_carry = 2131624156;
    public static final int ipsmap_key_dream = 2131624157;
    public static final int ipsmap_key_go = 2131624158;
    public static final int ipsmap_key_go_1 = 2131624159;
    public static final int ipsmap_key_goto = 2131624160;
    public static final int ipsmap_key_how = 2131624161;
    public static final int ipsmap_key_me = 2131624162;
    public static final int ipsmap_key_please = 2131624163;
    public static final int ipsmap_key_tell = 2131624164;
    public static final int ipsmap_key_up = 2131624165;
    public static final int ipsmap_key_want = 2131624166;
    public static final int ipsmap_key_where = 2131624167;
    public static final int ipsmap_key_where_a = 2131624168;
    public static final int ipsmap_key_where_b = 2131624169;
    public static final int ipsmap_last = 2131624170;
    public static final int ipsmap_left = 2131624171;
    public static final int ipsmap_left2 = 2131624172;
    public static final int ipsmap_left_mile = 2131624173;
    /**
     * ipsmap_loadCloudBuilding (2131624174) sorts ahead of ipsmap_load_error (2131624175), which
     * sorts ahead of ipsmap_loading (2131624176). The fifth suffix characters C (67), underscore
     * (95) and i (105) decide the order, so capitals and underscores both outrank lowercase
     * letters.
     */
    public static final int ipsmap_loadCloudBuilding = 2131624174;
    public static final int ipsmap_load_error = 2131624175;
    public static final int ipsmap_loading = 2131624176;
    public static final int ipsmap_loc_share_content = 2131624177;
    public static final int ipsmap_loc_share_people = 2131624178;
    public static final int ipsmap_locad_pic = 2131624179;
    public static final int ipsmap_location_error = 2131624180;
    public static final int ipsmap_location_msg = 2131624181;
    public static final int ipsmap_location_now = 2131624182;
    public static final int ipsmap_loction_error2 = 2131624183;
    public static final int ipsmap_log_tag_parse = 2131624184;
    public static final int ipsmap_look = 2131624185;
    public static final int ipsmap_look_over = 2131624186;
    public static final int ipsmap_mem_share_id = 2131624187;
    public static final int ipsmap_mile = 2131624188;
    public static final int ipsmap_mile_3 = 2131624189;
    public static final int ipsmap_mile_after = 2131624190;
    public static final int ipsmap_minues = 2131624191;
    public static final int ipsmap_minute_2 = 2131624192;
    public static final int ipsmap_minute_3 = 2131624193;
    public static final int ipsmap_msg = 2131624194;
    public static final int ipsmap_my_footer = 2131624195;
    public static final int ipsmap_my_location = 2131624196;
    public static final int ipsmap_my_location_share = 2131624197;
    public static final int ipsmap_nav_click_start = 2131624198;
    public static final int ipsmap_nav_go_straight = 2131624199;
    public static final int ipsmap_nav_msg = 2131624200;
    public static final int ipsmap_nav_pause = 2131624201;
    public static final int ipsmap_nav_please_downstairs = 2131624202;
    public static final int ipsmap_nav_please_upstairs = 2131624203;
    public static final int ipsmap_nav_reach = 2131624204;
    public static final int ipsmap_nav_reach_direction = 2131624205;
    public static final int ipsmap_nav_reach_real = 2131624206;
    public static final int ipsmap_nav_sim = 2131624207;
    public static final int ipsmap_nav_turn_left = 2131624208;
    public static final int ipsmap_nav_turn_right = 2131624209;
    public static final int ipsmap_near = 2131624210;
    public static final int ipsmap_near_regsion = 2131624211;
    public static final int ipsmap_need_time = 2131624212;
    public static final int ipsmap_next = 2131624213;
    public static final int ipsmap_no = 2131624214;
    public static final int ipsmap_no_location = 2131624215;
    public static final int ipsmap_no_location2 = 2131624216;
    public static final int ipsmap_no_more = 2131624217;
    public static final int ipsmap_no_permission_read_this_map = 2131624218;
    public static final int ipsmap_no_position_cannot_create_group = 2131624219;
    public static final int ipsmap_no_qq = 2131624220;
    public static final int ipsmap_no_query_result = 2131624221;
    public static final int ipsmap_no_result = 2131624222;
    public static final int ipsmap_no_search_result = 2131624223;
    public static final int ipsmap_no_start_region = 2131624224;
    public static final int ipsmap_no_weichart = 2131624225;
    public static final int ipsmap_not_in_this_building = 2131624226;
    public static final int ipsmap_not_in_this_map = 2131624227;
    public static final int ipsmap_off_line = 2131624228;
    public static final int ipsmap_open_fial = 2131624229;
    public static final int ipsmap_path_route_fail = 2131624230;
    public static final int ipsmap_pause = 2131624231;
    public static final int ipsmap_pause_share = 2131624232;
    public static final int ipsmap_please = 2131624233;
    public static final int ipsmap_please_down = 2131624234;
    public static final int ipsmap_please_downstairs = 2131624235;
    public static final int ipsmap_please_grant_location = 2131624236;
    public static final int ipsmap_please_grant_permission = 2131624237;
    public static final int ipsmap_please_grant_permission_write = 2131624238;
    public static final int ipsmap_please_up = 2131624239;
    public static final int ipsmap_please_upstairs = 2131624240;
    public static final int ipsmap_positioning = 2131624241;
    public static final int ipsmap_query_error = 2131624242;
    public static final int ipsmap_refreshCloudBuilding = 2131624243;
    public static final int ipsmap_rerange = 2131624244;
    public static final int ipsmap_restart = 2131624245;
    public static final int ipsmap_restart_ble = 2131624246;
    public static final int ipsmap_same_floor = 2131624247;
    public static final int ipsmap_same_floor2 = 2131624248;
    public static final int ipsmap_scale = 2131624249;
    public static final int ipsmap_searching = 2131624250;
    public static final int ipsmap_second = 2131624251;
    public static final int ipsmap_send_content = 2131624252;
    public static final int ipsmap_send_my_location = 2131624253;
    public static final int ipsmap_send_to_firend = 2131624254;
    public static final int ipsmap_service_center = 2131624255;
    public static final int ipsmap_share = 2131624256;
    public static final int ipsmap_share_2 = 2131624257;
    public static final int ipsmap_share_group = 2131624258;
    public static final int ipsmap_share_location = 2131624259;
    public static final int ipsmap_signal_no = 2131624260;
    public static final int ipsmap_signal_nosignal = 2131624261;
    public static final int ipsmap_signal_weak = 2131624262;
    /**
     * ipsmap_signal_weak, ipsmap_signal_weak1 and ipsmap_signal_weak_1 are three separate
     * constants, 2131624262, 2131624263 and 2131624264. Names that differ by a single digit or
     * underscore are still distinct fields, so picking the wrong one compiles cleanly but yields a
     * different number.
     */
    public static final int ipsmap_signal_weak1 = 2131624263;
    public static final int ipsmap_signal_weak_1 = 2131624264;
    public static final int ipsmap_singnal_0 = 2131624265;
    public static final int ipsmap_sleep = 2131624266;
    public static final int ipsmap_stairs = 2131624267;
    public static final int ipsmap_start = 2131624268;
    public static final int ipsmap_start_down_load = 2131624269;
    public static final int ipsmap_start_go = 2131624270;
    public static final int ipsmap_start_nav = 2131624271;
    public static final int ipsmap_start_postion = 2131624272;
    public static final int ipsmap_starting_point = 2131624273;
    public static final int ipsmap_stop_car_cost = 2131624274;
    public static final int ipsmap_stop_car_time = 2131624275;
    public static final int ipsmap_stop_car_time2 = 2131624276;
    public static final int ipsmap_stop_car_timelong = 2131624277;
    public static final int ipsmap_stop_loc_share = 2131624278;
    public static final int ipsmap_stop_service = 2131624279;
    public static final int ipsmap_stop_time = 2131624280;
    public static final int ipsmap_take_elevator = 2131624281;
    public static final int ipsmap_take_escalator = 2131624282;
    public static final int ipsmap_take_stairs = 2131624283;
    public static final int ipsmap_target = 2131624284;
    public static final int ipsmap_this_location = 2131624285;
    public static final int ipsmap_to_find = 2131624286;
    public static final int ipsmap_to_find_car = 2131624287;
    public static final int ipsmap_toast_canot_click = 2131624288;
    public static final int ipsmap_toast_fail_location = 2131624289;
    public static final int ipsmap_toast_no_click = 2131624290;
    public static final int ipsmap_toast_restart_ble = 2131624291;
    public static final int ipsmap_tool_de = 2131624292;
    /**
     * ipsmap_tool_floor3, ipsmap_tool_floor4 and ipsmap_tool_floor_1 run 2131624293, 2131624294,
     * 2131624295. The digits 3 (51) and 4 (52) sort below the underscore (95), so floor_1 comes
     * last even though its digit is the smallest of the three.
     */
    public static final int ipsmap_tool_floor3 = 2131624293;
    public static final int ipsmap_tool_floor4 = 2131624294;
    public static final int ipsmap_tool_floor_1 = 2131624295;
    public static final int ipsmap_tool_ha = 2131624296;
    public static final int ipsmap_tool_hang_payment = 2131624297;
    public static final int ipsmap_tool_hello = 2131624298;
    public static final int ipsmap_tool_left = 2131624299;
    public static final int ipsmap_tool_left_mile = 2131624300;
    public static final int ipsmap_tool_mylocation = 2131624301;
    public static final int ipsmap_tool_neurology_department = 2131624302;
    public static final int ipsmap_tool_text4 = 2131624303;
    public static final int ipsmap_tool_text5 = 2131624304;
    public static final int ipsmap_tool_time = 2131624305;
    public static final int ipsmap_total_time = 2131624306;
    public static final int ipsmap_update_app_error = 2131624307;
    public static final int ipsmap_update_app_prepare = 2131624308;
    public static final int ipsmap_update_app_progress = 2131624309;
    public static final int ipsmap_update_app_success = 2131624310;
    public static final int ipsmap_update_car_error = 2131624311;
    public static final int ipsmap_update_car_fail = 2131624312;
    public static final int ipsmap_update_car_sucess = 2131624313;
    public static final int ipsmap_update_location = 2131624314;
    public static final int ipsmap_update_sucess = 2131624315;
    public static final int ipsmap_upload_feedback_error = 2131624316;
    public static final int ipsmap_upload_feedback_sucess = 2131624317;
    public static final int ipsmap_use = 2131624318;
    public static final int ipsmap_vertify_content = 2131624319;
    public static final int ipsmap_volume_too_low = 2131624320;
    public static final int ipsmap_walk_route = 2131624321;
    public static final int ipsmap_wechart = 2131624322;
    public static final int ipsmap_wrong_app_key = 2131624323;
    public static final int ipsmap_wrong_groupId = 2131624324;
    public static final int ipsmap_wrong_map_id = 2131624325;
    public static final int ipsmap_wrong_mobile = 2131624326;
    public static final int ipsmap_yes = 2131624327;
    public static final int ipsmap_you_location = 2131624328;
    public static final int ipsmap_yue_hour = 2131624329;
    /**
     * First name after the ipsmap_ block. It takes 2131624330, which is offset 394, exactly one
     * above ipsmap_yue_hour at 2131624329, so the sequence carries on without a gap across the
     * change of prefix.
     */
    public static final int later = 2131624330;
    public static final int loc_failed = 2131624331;
    public static final int meter = 2131624332;
    public static final int meter_later = 2131624333;
    public static final int ok = 2131624334;
    /**
     * password_toggle_content_description and the four path_password_ names occupy 2131624335
     * through 2131624339. path_password_eye precedes its two mask variants because a name that is
     * a prefix of another always sorts first in this table.
     */
    public static final int password_toggle_content_description = 2131624335;
    public static final int path_password_eye = 2131624336;
    public static final int path_password_eye_mask_strike_through = 2131624337;
    public static final int path_password_eye_mask_visible = 2131624338;
    public static final int path_password_strike_through = 2131624339;
    public static final int please = 2131624340;
    public static final int please_agree = 2131624341;
    public static final int please_grant_permission = 2131624342;
    public static final int policy_content = 2131624343;
    public static final int policy_title = 2131624344;
    public static final int privacy_policy = 2131624345;
    /**
     * The fourteen recovery_ names run from 2131624346 to 2131624359, offsets 410 through 423.
     * Because the values are plain ints and not an enum, nothing stops code from passing one of
     * them where a name from another block was expected. Only the field name shows the intent.
     */
    public static final int recovery_class_name = 2131624346;
    public static final int recovery_crash_tips_msg = 2131624347;
    public static final int recovery_dialog_cancel = 2131624348;
    public static final int recovery_dialog_sure = 2131624349;
    public static final int recovery_dialog_tips = 2131624350;
    public static final int recovery_dialog_tips_msg = 2131624351;
    public static final int recovery_exception_type = 2131624352;
    public static final int recovery_line_number = 2131624353;
    public static final int recovery_menu_debug = 2131624354;
    public static final int recovery_menu_save = 2131624355;
    public static final int recovery_method_name = 2131624356;
    public static final int recovery_recover = 2131624357;
    public static final int recovery_restart = 2131624358;
    public static final int recovery_restart_clear = 2131624359;
    public static final int restart_app = 2131624360;
    public static final int route = 2131624361;
    public static final int save = 2131624362;
    /**
     * sdk_version_code (2131624363) and sdk_version_name (2131624364) follow the same rule as the
     * ips_location_ pair above. Each value is a position in this table, not a version, and the
     * name sorts after restart_app, route and save because d (100) is above a (97).
     */
    public static final int sdk_version_code = 2131624363;
    public static final int sdk_version_name = 2131624364;
    public static final int search = 2131624365;
    public static final int search_menu_title = 2131624366;
    public static final int service_agreement = 2131624367;
    public static final int share_success = 2131624368;
    public static final int start_speech = 2131624369;
    /**
     * status_bar_notification_info_overflow holds 2131624370, at offset 434. It sorts after
     * start_speech because the fourth character t (116) is above r (114), even though both names
     * begin with sta.
     */
    public static final int status_bar_notification_info_overflow = 2131624370;
    public static final int take_elevator = 2131624371;
    public static final int take_escalator = 2131624372;
    public static final int take_stairs = 2131624373;
    public static final int update_app_model_error = 2131624374;
    public static final int update_app_model_prepare = 2131624375;
    public static final int update_app_model_progress = 2131624376;
    public static final int update_app_model_success = 2131624377;
    public static final int url_privacy_title = 2131624378;
    /**
     * Last and highest entry, at 2131624379, which equals 2131623936 + 443 and confirms 444
     * contiguous values. It sits 15859268 below Integer.MAX_VALUE (2147483647), so every value
     * here is a positive int and none wraps to a negative number.
     */
    public static final int url_service_title = 2131624379;
}
