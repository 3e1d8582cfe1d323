/*
 * Holds named int identifiers as public static final fields, with values that rise with each name
 * prefix. Most get a constant initializer, and seven are blank finals assigned in the static
 * block. Either way every one is a public int field that reflection can read, which is the shape
 * TextManager.loadIntFields walks to build its name-to-id and id-to-name maps. The class is final
 * and has no other members.
 */
package app.bitmap;

/**
 * Each field name doubles as a lookup key once lowercased by TextManager, so two names differing
 * only in case would share one key. Every value here is distinct, which keeps an id-to-name
 * reverse lookup unambiguous.
 */
public final class ResourceIds {
    public static final int abc_action_bar_home_description = 2131820545;
    public static final int abc_action_bar_up_description = 2131820546;
    public static final int abc_action_menu_overflow_description = 2131820547;
    public static final int abc_action_mode_done = 2131820548;
    public static final int abc_activity_chooser_view_see_all = 2131820549;
    public static final int abc_activitychooserview_choose_application = 2131820550;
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
    public static final int app_name = 2131820646;
    /**
     * This field and the other blank finals have no initializer, so they are not compile-time
     * constants. Other classes read their values at run time rather than copying them in, and they
     * cannot be used as switch case labels.
     */
    public static final int atlasShader2D;
    public static final int atlasShader2D_Rot;
    public static final int atlasShaderAR;
    /**
     * Reflection through Class.getFields gives no ordering guarantee, so code reading these fields
     * must not depend on declaration order.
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
    public static final int search_menu_title = 2131820834;
    public static final int shader2D;
    public static final int shader2D_Rot;
    public static final int shaderAR;
    public static final int shaderFragment;
    public static final int status_bar_notification_info_overflow = 2131820842;

    static {
        // Each blank static final must be assigned exactly once during class initialization.
        // Dropping an assignment here or adding a second one fails to compile.
        atlasShader2D = 2131820647;
        atlasShader2D_Rot = 2131820648;
        atlasShaderAR = 2131820649;
        shader2D = 2131820836;
        shader2D_Rot = 2131820837;
        shaderAR = 2131820838;
        shaderFragment = 2131820839;
    }
}
