/*
 * Gives a fixed set of int values names, so that other code can refer to each value by name
 * instead of by the bare number. The class is final, its only constructor is private, and it has
 * no methods or changing state: all it offers is 351 public static final int fields. The values
 * run without gaps from 2131820544 to 2131820894, each one greater than the one before, in
 * declaration order. The declaration order follows the names sorted character by character. Each
 * field is a compile-time constant, so code that reads one gets the number copied in when that
 * code is compiled rather than looking it up here at run time.
 */
package app.resources2;

/**
 * Declared final so that no subclass can exist. Together with the private constructor, this means
 * the type is only ever used through its static fields, as in ResourceIds.app_name, and never
 * through an instance.
 */
public final class ResourceIds {

  /**
   * Private, so no code outside the class can write new ResourceIds(). The body is empty because
   * there are no instance fields to set, and nothing inside the class calls it.
   */
  private ResourceIds() { // non-instantiable for utility class
  }

    /**
     * GothamRndMedium comes first even though every other name starts in lower case. The sort
     * compares characters by their code, and 'G' comes before 'a'. Its value 2131820544 is the
     * base: the field k places after it, counting from zero, holds 2131820544 + k, so the last
     * field gives 2131820544 + 350 = 2131820894.
     */
    public static final int GothamRndMedium = 2131820544;
    /**
     * The abc_ block ends before the first acc_ name because 'b' sorts before 'c'. Within the
     * block, abc_action_bar_home_description (2131820545) comes before
     * abc_action_bar_up_description (2131820546) because 'h' < 'u'.
     */
    public static final int abc_action_bar_home_description = 2131820545;
    public static final int abc_action_bar_up_description = 2131820546;
    public static final int abc_action_menu_overflow_description = 2131820547;
    public static final int abc_action_mode_done = 2131820548;
    public static final int abc_activity_chooser_view_see_all = 2131820549;
    public static final int abc_activitychooserview_choose_application = 2131820550;
    /**
     * The off and on pair sits side by side because "of" sorts before "on" ('f' < 'n'). So
     * abc_capital_off is 2131820551 and abc_capital_on is one more, 2131820552.
     */
    public static final int abc_capital_off = 2131820551;
    public static final int abc_capital_on = 2131820552;
    public static final int abc_menu_alt_shortcut_label = 2131820553;
    public static final int abc_menu_ctrl_shortcut_label = 2131820554;
    public static final int abc_menu_delete_shortcut_label = 2131820555;
    public static final int abc_menu_enter_shortcut_label = 2131820556;
    public static final int abc_menu_function_shortcut_label = 2131820557;
    public static final int abc_menu_meta_shortcut_label = 2131820558;
    public static final int abc_menu_shift_shortcut_label = 2131820559;
    public static final int abc_menu_space_shortcut_label = 2131820560;
    public static final int abc_menu_sym_shortcut_label = 2131820561;
    public static final int abc_prepend_shortcut_label = 2131820562;
    public static final int abc_search_hint = 2131820563;
    public static final int abc_searchview_description_clear = 2131820564;
    public static final int abc_searchview_description_query = 2131820565;
    public static final int abc_searchview_description_search = 2131820566;
    public static final int abc_searchview_description_submit = 2131820567;
    public static final int abc_searchview_description_voice = 2131820568;
    public static final int abc_shareactionprovider_share_with = 2131820569;
    public static final int abc_shareactionprovider_share_with_application = 2131820570;
    public static final int abc_toolbar_collapse_description = 2131820571;
    /**
     * The acc_ block runs from 2131820572 to 2131820601, which is thirty constants. Its order is
     * alphabetical by the full name, not grouped by meaning: acc_close_keyboard follows acc_close
     * because the shorter name comes first when one name is a prefix of the other.
     */
    public static final int acc_band_name = 2131820572;
    public static final int acc_close = 2131820573;
    public static final int acc_close_keyboard = 2131820574;
    public static final int acc_empty = 2131820575;
    public static final int acc_help = 2131820576;
    public static final int acc_hide_map_ref = 2131820577;
    public static final int acc_intro_banner = 2131820578;
    public static final int acc_intro_logo = 2131820579;
    public static final int acc_map_ref_bounds = 2131820580;
    public static final int acc_map_view_image = 2131820581;
    public static final int acc_next_image = 2131820582;
    public static final int acc_north = 2131820583;
    public static final int acc_pending = 2131820584;
    public static final int acc_press_url_link = 2131820585;
    public static final int acc_previous_image = 2131820586;
    public static final int acc_show_filtered_poilist = 2131820587;
    public static final int acc_show_links = 2131820588;
    public static final int acc_show_map_ref = 2131820589;
    public static final int acc_show_poilist = 2131820590;
    /**
     * In each of the four acc_toggle_ pairs, the _off value is one less than the _on value: audio
     * 591/592, gps_follow 593/594, gps 595/596 and intro 597/598, all after 2131820000.
     * acc_toggle_gps_follow_ comes before acc_toggle_gps_off because 'f' < 'o'. Arithmetic that
     * derives one value of a pair from the other holds only while no new name sorts between them.
     */
    public static final int acc_toggle_audio_off = 2131820591;
    public static final int acc_toggle_audio_on = 2131820592;
    public static final int acc_toggle_gps_follow_off = 2131820593;
    public static final int acc_toggle_gps_follow_on = 2131820594;
    public static final int acc_toggle_gps_off = 2131820595;
    public static final int acc_toggle_gps_on = 2131820596;
    public static final int acc_toggle_intro_off = 2131820597;
    public static final int acc_toggle_intro_on = 2131820598;
    public static final int acc_zoom_in = 2131820599;
    public static final int acc_zoom_init = 2131820600;
    public static final int acc_zoom_out = 2131820601;
    public static final int action_settings = 2131820602;
    /**
     * The suffixes of each alert_ group come out in the order _message, _no, _title, _yes because
     * that is their sort order, not the order of a dialog's parts. For example, cancel runs
     * 2131820603 to 2131820606, and alert_down_cancel_title sits between the _no and _yes values.
     */
    public static final int alert_down_cancel_message = 2131820603;
    public static final int alert_down_cancel_no = 2131820604;
    public static final int alert_down_cancel_title = 2131820605;
    public static final int alert_down_cancel_yes = 2131820606;
    public static final int alert_down_canceled_message = 2131820607;
    public static final int alert_down_canceled_ok = 2131820608;
    public static final int alert_down_canceled_title = 2131820609;
    public static final int alert_down_delete_message = 2131820610;
    public static final int alert_down_delete_no = 2131820611;
    public static final int alert_down_delete_title = 2131820612;
    public static final int alert_down_delete_yes = 2131820613;
    public static final int alert_down_deleted_message = 2131820614;
    public static final int alert_down_deleted_ok = 2131820615;
    public static final int alert_down_deleted_title = 2131820616;
    /**
     * alert_down_error_guide_message, _ok and _title come before the alert_down_error_guide_upd_
     * names, because after "guide_" the letters 'm', 'o' and 't' all sort before 'u'. That places
     * alert_down_error_guide_title at 2131820619 and alert_down_error_guide_upd_message at
     * 2131820620.
     */
    public static final int alert_down_error_guide_message = 2131820617;
    public static final int alert_down_error_guide_ok = 2131820618;
    public static final int alert_down_error_guide_title = 2131820619;
    public static final int alert_down_error_guide_upd_message = 2131820620;
    public static final int alert_down_error_guide_upd_ok = 2131820621;
    public static final int alert_down_error_guide_upd_title = 2131820622;
    /**
     * alert_down_error_message (2131820623) and alert_down_error_ok (2131820627) are not next to
     * each other. The alert_down_error_network_ names fall between them because 'n' sorts between
     * 'm' and 'o'. Names that share a stem are therefore not always in one contiguous run of
     * values.
     */
    public static final int alert_down_error_message = 2131820623;
    public static final int alert_down_error_network_message = 2131820624;
    public static final int alert_down_error_network_ok = 2131820625;
    public static final int alert_down_error_network_title = 2131820626;
    public static final int alert_down_error_ok = 2131820627;
    public static final int alert_down_error_title = 2131820628;
    public static final int alert_down_error_upd_message = 2131820629;
    public static final int alert_down_error_upd_ok = 2131820630;
    public static final int alert_down_error_upd_title = 2131820631;
    public static final int alert_down_error_user_message = 2131820632;
    public static final int alert_down_error_user_ok = 2131820633;
    public static final int alert_down_error_user_title = 2131820634;
    public static final int alert_down_error_user_upd_message = 2131820635;
    public static final int alert_down_error_user_upd_ok = 2131820636;
    public static final int alert_down_error_user_upd_title = 2131820637;
    public static final int alert_upd_cancel_message = 2131820638;
    public static final int alert_upd_cancel_no = 2131820639;
    public static final int alert_upd_cancel_title = 2131820640;
    public static final int alert_upd_cancel_yes = 2131820641;
    public static final int alert_upd_canceled_message = 2131820642;
    public static final int alert_upd_canceled_ok = 2131820643;
    public static final int alert_upd_canceled_title = 2131820644;
    /**
     * androidx_startup follows the alert_ names because 'l' < 'n' at the third character, and
     * app_name follows it because 'n' < 'p' at the second.
     */
    public static final int androidx_startup = 2131820645;
    public static final int app_name = 2131820646;
    /**
     * atlasShader2D (2131820647) and atlasShader2D_Rot (2131820648) precede atlasShaderAR
     * (2131820649) because digits sort before upper-case letters. The same rule orders shader2D,
     * shader2D_Rot and shaderAR further down.
     */
    public static final int atlasShader2D = 2131820647;
    public static final int atlasShader2D_Rot = 2131820648;
    public static final int atlasShaderAR = 2131820649;
    public static final int audio_progress = 2131820650;
    public static final int audio_title = 2131820651;
    public static final int audio_title_lower = 2131820652;
    /**
     * banner_view_03_subtitle (2131820653) precedes banner_view_03b_subtitle (2131820655) because
     * '_' sorts before 'b'. banner_view_05_pano_subtitle precedes banner_view_05_subtitle because
     * 'p' < 's'.
     */
    public static final int banner_view_03_subtitle = 2131820653;
    public static final int banner_view_03_title = 2131820654;
    public static final int banner_view_03b_subtitle = 2131820655;
    public static final int banner_view_03b_title = 2131820656;
    public static final int banner_view_04_subtitle = 2131820657;
    public static final int banner_view_04_title = 2131820658;
    public static final int banner_view_05_pano_subtitle = 2131820659;
    public static final int banner_view_05_pano_title = 2131820660;
    public static final int banner_view_05_subtitle = 2131820661;
    public static final int banner_view_05_title = 2131820662;
    public static final int card_icons = 2131820663;
    /**
     * The common_google_play_services_ names form a run from 2131820664 to 2131820678. Their
     * _button, _text and _title suffixes are spread through the run by the alphabetical sort, not
     * kept together by action.
     */
    public static final int common_google_play_services_enable_button = 2131820664;
    public static final int common_google_play_services_enable_text = 2131820665;
    public static final int common_google_play_services_enable_title = 2131820666;
    public static final int common_google_play_services_install_button = 2131820667;
    public static final int common_google_play_services_install_text = 2131820668;
    public static final int common_google_play_services_install_title = 2131820669;
    public static final int common_google_play_services_notification_channel_name = 2131820670;
    public static final int common_google_play_services_notification_ticker = 2131820671;
    public static final int common_google_play_services_unknown_issue = 2131820672;
    public static final int common_google_play_services_unsupported_text = 2131820673;
    public static final int common_google_play_services_update_button = 2131820674;
    public static final int common_google_play_services_update_text = 2131820675;
    public static final int common_google_play_services_update_title = 2131820676;
    public static final int common_google_play_services_updating_text = 2131820677;
    public static final int common_google_play_services_wear_update_text = 2131820678;
    public static final int common_open_on_phone = 2131820679;
    public static final int common_signin_button_text = 2131820680;
    public static final int common_signin_button_text_long = 2131820681;
    /**
     * The download_ names start at 2131820682. The sort interleaves the action names (cancel,
     * delete, down) with the dialog groups such as download_finished_, which holds five values
     * from 2131820686 to 2131820690.
     */
    public static final int download_cancel = 2131820682;
    public static final int download_delete = 2131820683;
    public static final int download_deleting = 2131820684;
    public static final int download_down = 2131820685;
    public static final int download_finished_message = 2131820686;
    public static final int download_finished_no = 2131820687;
    public static final int download_finished_ok = 2131820688;
    public static final int download_finished_title = 2131820689;
    public static final int download_finished_yes = 2131820690;
    public static final int download_offline = 2131820691;
    public static final int download_show = 2131820692;
    public static final int download_started_message = 2131820693;
    public static final int download_started_ok = 2131820694;
    public static final int download_started_title = 2131820695;
    /**
     * download_status_downloading, download_status_downloading_extra and
     * download_status_downloading_map are three consecutive values, 2131820697 to 2131820699,
     * because a name that is a prefix of another sorts first.
     */
    public static final int download_status_canceled = 2131820696;
    public static final int download_status_downloading = 2131820697;
    public static final int download_status_downloading_extra = 2131820698;
    public static final int download_status_downloading_map = 2131820699;
    public static final int download_status_preparing = 2131820700;
    public static final int download_status_queue = 2131820701;
    public static final int download_status_updating = 2131820702;
    public static final int download_status_updating_extra = 2131820703;
    public static final int download_status_updating_map = 2131820704;
    public static final int download_status_waiting = 2131820705;
    public static final int download_update = 2131820706;
    public static final int favourites_added_message = 2131820707;
    public static final int favourites_removed_message = 2131820708;
    public static final int finishing_status_downloading_map = 2131820709;
    public static final int finishing_status_updating_map = 2131820710;
    /**
     * The fnt names mix upper- and lower-case letters after the prefix. They sort by the first
     * capital letter: A, B, D, G, H, O, S. fntHelveticaNeue55, 65 and 75 follow digit order, and
     * fntOpenSans comes before fntOpenSansBold and fntOpenSansSemiBold.
     */
    public static final int fntAvantGardeBold = 2131820711;
    public static final int fntBauhaus = 2131820712;
    public static final int fntDINCondBold = 2131820713;
    public static final int fntDINCondMedium = 2131820714;
    public static final int fntGothamRndBold = 2131820715;
    public static final int fntHelveticaNeue55 = 2131820716;
    public static final int fntHelveticaNeue65 = 2131820717;
    public static final int fntHelveticaNeue75 = 2131820718;
    public static final int fntOpenSans = 2131820719;
    public static final int fntOpenSansBold = 2131820720;
    public static final int fntOpenSansSemiBold = 2131820721;
    public static final int fntSwiss721 = 2131820722;
    public static final int fntSwiss721Roman = 2131820723;
    public static final int global_distance = 2131820724;
    public static final int global_distance_poi = 2131820725;
    public static final int global_distance_unit_km = 2131820726;
    public static final int global_distance_unit_m = 2131820727;
    public static final int global_distance_unit_number_km = 2131820728;
    public static final int global_gps_format_poi = 2131820729;
    public static final int global_gps_unit = 2131820730;
    public static final int global_lat_lon_unit = 2131820731;
    public static final int global_latitude_unit_n = 2131820732;
    public static final int global_latitude_unit_s = 2131820733;
    public static final int global_longitude_unit_e = 2131820734;
    public static final int global_longitude_unit_w = 2131820735;
    public static final int global_null_distance = 2131820736;
    public static final int global_null_distance_poi = 2131820737;
    public static final int global_slope_unit = 2131820738;
    /**
     * global_time_unit_h (2131820739), global_time_unit_h_min (2131820740) and
     * global_time_unit_min (2131820741) show the prefix rule again: "h" comes before "h_min", and
     * both come before "min".
     */
    public static final int global_time_unit_h = 2131820739;
    public static final int global_time_unit_h_min = 2131820740;
    public static final int global_time_unit_min = 2131820741;
    public static final int gps_list_distance = 2131820742;
    public static final int guide_activity = 2131820743;
    public static final int guide_difficulty = 2131820744;
    /**
     * A numeric suffix gives no fixed offset to the value. guide_difficulty_0 is 2131820745 and
     * the next name, guide_difficulty_2, is 2131820746, so the value for a suffix cannot be found
     * by adding the suffix to a base.
     */
    public static final int guide_difficulty_0 = 2131820745;
    public static final int guide_difficulty_2 = 2131820746;
    public static final int guide_difficulty_3 = 2131820747;
    public static final int guide_difficulty_4 = 2131820748;
    public static final int guide_difficulty_5 = 2131820749;
    public static final int guide_difficulty_6 = 2131820750;
    public static final int guide_difficulty_7 = 2131820751;
    public static final int guide_difficulty_8 = 2131820752;
    public static final int guide_difficulty_9 = 2131820753;
    public static final int guide_elevation = 2131820754;
    public static final int guide_elevation_format = 2131820755;
    public static final int guide_filtered_title = 2131820756;
    public static final int guide_icons = 2131820757;
    public static final int guide_links = 2131820758;
    public static final int guide_links_title = 2131820759;
    public static final int guide_list_icons = 2131820760;
    public static final int guide_list_subtitle = 2131820761;
    public static final int guide_list_title = 2131820762;
    public static final int guide_list_title_2 = 2131820763;
    public static final int guide_mapcard = 2131820764;
    public static final int guide_nearme_off = 2131820765;
    public static final int guide_nearme_on = 2131820766;
    public static final int guide_poi_title = 2131820767;
    public static final int guide_season = 2131820768;
    public static final int guide_slope = 2131820769;
    /**
     * The suffixes sort as strings, not as numbers: _0, _1, _10, _11, _2 through _9. So
     * guide_status_2 is 2131820774, while 2131820770 + 2 = 2131820772 is guide_status_10. Any
     * lookup by index has to go through the names.
     */
    public static final int guide_status_0 = 2131820770;
    public static final int guide_status_1 = 2131820771;
    public static final int guide_status_10 = 2131820772;
    public static final int guide_status_11 = 2131820773;
    public static final int guide_status_2 = 2131820774;
    public static final int guide_status_3 = 2131820775;
    public static final int guide_status_4 = 2131820776;
    public static final int guide_status_5 = 2131820777;
    public static final int guide_status_6 = 2131820778;
    public static final int guide_status_7 = 2131820779;
    public static final int guide_status_8 = 2131820780;
    public static final int guide_status_9 = 2131820781;
    public static final int guide_track_info = 2131820782;
    /**
     * guide_track_info (2131820782) comes before guide_track_info_0, _1 and _2 (2131820783 to
     * 2131820785), because the bare stem is a prefix of the others.
     */
    public static final int guide_track_info_0 = 2131820783;
    public static final int guide_track_info_1 = 2131820784;
    public static final int guide_track_info_2 = 2131820785;
    public static final int hello_blank_fragment = 2131820786;
    public static final int language = 2131820787;
    /**
     * The four main_alert_close_app_ names follow the same _message, _no, _title, _yes order as
     * the alert_ groups, with values 2131820788 to 2131820791.
     */
    public static final int main_alert_close_app_message = 2131820788;
    public static final int main_alert_close_app_no = 2131820789;
    public static final int main_alert_close_app_title = 2131820790;
    public static final int main_alert_close_app_yes = 2131820791;
    public static final int main_link_group = 2131820792;
    public static final int main_link_menu_group = 2131820793;
    /**
     * The package_ block runs from 2131820794 to 2131820816. Apart from the leading default pair,
     * it is made of three-name groups in the order _message, _ok, _title, and each group's stem
     * sorts alphabetically against the others.
     */
    public static final int package_default_message = 2131820794;
    public static final int package_default_title = 2131820795;
    public static final int package_invalid_code_message = 2131820796;
    public static final int package_invalid_code_ok = 2131820797;
    public static final int package_invalid_code_title = 2131820798;
    public static final int package_invalid_server_message = 2131820799;
    public static final int package_invalid_server_ok = 2131820800;
    public static final int package_invalid_server_title = 2131820801;
    public static final int package_network_error_server_message = 2131820802;
    public static final int package_network_error_server_ok = 2131820803;
    public static final int package_network_error_server_title = 2131820804;
    public static final int package_redeemed_server_message = 2131820805;
    public static final int package_redeemed_server_ok = 2131820806;
    public static final int package_redeemed_server_title = 2131820807;
    public static final int package_unnecessary_redeemed_server_message = 2131820808;
    public static final int package_unnecessary_redeemed_server_ok = 2131820809;
    public static final int package_unnecessary_redeemed_server_title = 2131820810;
    public static final int package_unredeemizable_code_server_message = 2131820811;
    public static final int package_unredeemizable_code_server_ok = 2131820812;
    public static final int package_unredeemizable_code_server_title = 2131820813;
    public static final int package_utilized_code_server_message = 2131820814;
    public static final int package_utilized_code_server_ok = 2131820815;
    public static final int package_utilized_code_server_title = 2131820816;
    public static final int pano_icons = 2131820817;
    public static final int pano_progress = 2131820818;
    /**
     * pathIntroPrefix (2131820819) comes before pathPrefix (2131820820) because 'I' sorts before
     * 'P', and both come before pathToken.
     */
    public static final int pathIntroPrefix = 2131820819;
    public static final int pathPrefix = 2131820820;
    public static final int pathToken = 2131820821;
    public static final int preview_alert_upd_canceled_ok = 2131820822;
    public static final int preview_basic_info = 2131820823;
    public static final int preview_content_multimedia = 2131820824;
    public static final int preview_content_poi = 2131820825;
    public static final int preview_content_title = 2131820826;
    public static final int preview_contour_title = 2131820827;
    public static final int preview_info_title = 2131820828;
    public static final int qr_icons = 2131820829;
    public static final int qr_name = 2131820830;
    public static final int qr_subtitle = 2131820831;
    public static final int qr_title = 2131820832;
    public static final int scale_view_zero = 2131820833;
    public static final int search_menu_title = 2131820834;
    public static final int search_name_poi = 2131820835;
    /**
     * shader2D, shader2D_Rot, shaderAR and shaderFragment hold 2131820836 to 2131820839. This is
     * digit, then underscore suffix, then upper-case letters in order, the same pattern as the
     * atlasShader names.
     */
    public static final int shader2D = 2131820836;
    public static final int shader2D_Rot = 2131820837;
    public static final int shaderAR = 2131820838;
    public static final int shaderFragment = 2131820839;
    public static final int slideshow_progress = 2131820840;
    public static final int slideshow_title = 2131820841;
    public static final int status_bar_notification_info_overflow = 2131820842;
    public static final int title_activity_tmgallery = 2131820843;
    public static final int title_activity_tmhelp = 2131820844;
    public static final int title_activity_tmproject = 2131820845;
    public static final int title_intent_main = 2131820846;
    /**
     * The view_ names sort first by their two-digit number, view_00 through view_05. view_04 holds
     * the most of them, from 2131820858 to 2131820889.
     */
    public static final int view_00_minicard_nav_status = 2131820847;
    public static final int view_00_minicard_references = 2131820848;
    public static final int view_01_icons = 2131820849;
    public static final int view_01_link_title = 2131820850;
    public static final int view_01_loading_title = 2131820851;
    public static final int view_01_progress_title = 2131820852;
    public static final int view_01_progress_title_update = 2131820853;
    public static final int view_01_server_unavailable = 2131820854;
    public static final int view_01_skip_intro = 2131820855;
    public static final int view_01_updating_title = 2131820856;
    public static final int view_02_alert_pending_guide_message = 2131820857;
    /**
     * view_04_alert_gps_disabled_ and view_04_alert_gps_permission_ each hold four values in the
     * _message, _no, _title, _yes order. disabled comes first because 'd' < 'p'.
     */
    public static final int view_04_alert_gps_disabled_message = 2131820858;
    public static final int view_04_alert_gps_disabled_no = 2131820859;
    public static final int view_04_alert_gps_disabled_title = 2131820860;
    public static final int view_04_alert_gps_disabled_yes = 2131820861;
    public static final int view_04_alert_gps_permission_message = 2131820862;
    public static final int view_04_alert_gps_permission_no = 2131820863;
    public static final int view_04_alert_gps_permission_title = 2131820864;
    public static final int view_04_alert_gps_permission_yes = 2131820865;
    public static final int view_04_alert_vive_message = 2131820866;
    public static final int view_04_filtered_poi_list_cat = 2131820867;
    public static final int view_04_filtered_poi_list_nav = 2131820868;
    /**
     * The view_04_gps_item_ names come out as no_selected, off, off_help, real, real_help,
     * selected, simulated, simulated_help. This is alphabetical order, so a _help name always
     * directly follows its base name here.
     */
    public static final int view_04_gps_item_no_selected = 2131820869;
    public static final int view_04_gps_item_off = 2131820870;
    public static final int view_04_gps_item_off_help = 2131820871;
    public static final int view_04_gps_item_real = 2131820872;
    public static final int view_04_gps_item_real_help = 2131820873;
    public static final int view_04_gps_item_selected = 2131820874;
    public static final int view_04_gps_item_simulated = 2131820875;
    public static final int view_04_gps_item_simulated_help = 2131820876;
    public static final int view_04_gps_list_title = 2131820877;
    public static final int view_04_link_title = 2131820878;
    public static final int view_04_map_ref_title = 2131820879;
    public static final int view_04_poi_list_cat = 2131820880;
    public static final int view_04_poi_list_nav = 2131820881;
    public static final int view_04_route_title = 2131820882;
    public static final int view_04_route_to_title = 2131820883;
    public static final int view_04_vive_list_cat = 2131820884;
    public static final int view_04_vive_list_nav = 2131820885;
    public static final int view_04_vive_list_title = 2131820886;
    public static final int view_04_vive_title = 2131820887;
    public static final int view_04_waiting_gps_title = 2131820888;
    public static final int view_04_your_way_title = 2131820889;
    public static final int view_05_card_gps_distance = 2131820890;
    public static final int view_05_card_pano = 2131820891;
    public static final int view_05_gps_list_distance = 2131820892;
    public static final int view_05_poi_list_nav = 2131820893;
    /**
     * The final and largest value, 2131820894. If a field were inserted in sort order while
     * keeping the values free of gaps, every later field would change value. Because the fields
     * are compile-time constants, any class compiled against the old values would keep the old
     * numbers until it was recompiled.
     */
    public static final int view_05_poi_list_title = 2131820894;
}
