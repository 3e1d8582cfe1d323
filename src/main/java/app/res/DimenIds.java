/*
 * Holds integer resource identifiers for dimension values: compat button insets and padding,
 * control corner size, fast scroll thickness and margins, drag and swipe limits for item touch
 * handling, and notification icon, text and margin sizes. As static final int constants, they can
 * be used wherever Java needs a compile-time constant.
 */
package app.res;

public final class DimenIds {

    /**
     * Insets and padding for compat buttons, horizontal and vertical.
     */
    public static final int compat_button_inset_horizontal_material = 2131165272;

    public static final int compat_button_inset_vertical_material = 2131165273;

    public static final int compat_button_padding_horizontal_material = 2131165274;

    public static final int compat_button_padding_vertical_material = 2131165275;

    public static final int compat_control_corner_material = 2131165276;

    public static final int compat_notification_large_icon_max_height = 2131165277;

    public static final int compat_notification_large_icon_max_width = 2131165278;

    /**
     * Fast scroll sizing: thickness, margin and minimum range.
     */
    public static final int fastscroll_default_thickness = 2131165281;

    public static final int fastscroll_margin = 2131165282;

    public static final int fastscroll_minimum_range = 2131165283;

    /**
     * Limits on drag scrolling and swipe velocity for item touch handling.
     */
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165292;

    public static final int item_touch_helper_swipe_escape_max_velocity = 2131165293;

    public static final int item_touch_helper_swipe_escape_velocity = 2131165294;

    /**
     * Notification layout dimensions: icon sizes, text sizes, margins and padding.
     */
    public static final int notification_action_icon_size = 2131165296;

    public static final int notification_action_text_size = 2131165297;

    public static final int notification_big_circle_margin = 2131165298;

    public static final int notification_content_margin_start = 2131165299;

    public static final int notification_large_icon_height = 2131165300;

    public static final int notification_large_icon_width = 2131165301;

    public static final int notification_main_column_padding_top = 2131165302;

    public static final int notification_media_narrow_margin = 2131165303;

    public static final int notification_right_icon_size = 2131165304;

    public static final int notification_right_side_padding_top = 2131165305;

    public static final int notification_small_icon_background_padding = 2131165306;

    public static final int notification_small_icon_size_as_large = 2131165307;

    public static final int notification_subtext_size = 2131165308;

    public static final int notification_top_pad = 2131165309;

    public static final int notification_top_pad_large_text = 2131165310;
}
