/*
 * Groups int identifiers for drawable resources under readable names, so code can refer to an
 * image by a named constant rather than by its raw number.
 */
package app.resources;

/**
 * Drawable resource ids.
 */
public final class DrawableIds {
    /**
     * Each field is a compile-time constant, so javac copies its value into every class that reads
     * it; after a value changes, those classes must be recompiled to pick it up.
     */
    public static final int common_full_open_on_phone = 0x7f08006a;

    /**
     * From here through the text_light_normal_background entry, the values rise by exactly one per
     * field.
     */
    public static final int common_google_signin_btn_icon_dark = 0x7f08006b;

    public static final int common_google_signin_btn_icon_dark_focused = 0x7f08006c;

    public static final int common_google_signin_btn_icon_dark_normal = 0x7f08006d;

    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f08006e;

    public static final int common_google_signin_btn_icon_disabled = 0x7f08006f;

    public static final int common_google_signin_btn_icon_light = 0x7f080070;

    public static final int common_google_signin_btn_icon_light_focused = 0x7f080071;

    public static final int common_google_signin_btn_icon_light_normal = 0x7f080072;

    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f080073;

    public static final int common_google_signin_btn_text_dark = 0x7f080074;

    public static final int common_google_signin_btn_text_dark_focused = 0x7f080075;

    public static final int common_google_signin_btn_text_dark_normal = 0x7f080076;

    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f080077;

    public static final int common_google_signin_btn_text_disabled = 0x7f080078;

    public static final int common_google_signin_btn_text_light = 0x7f080079;

    public static final int common_google_signin_btn_text_light_focused = 0x7f08007a;

    public static final int common_google_signin_btn_text_light_normal = 0x7f08007b;

    public static final int common_google_signin_btn_text_light_normal_background = 0x7f08007c;

    /**
     * These last two ids skip ahead in the sequence; a value need not follow on from the block
     * before it.
     */
    public static final int googleg_disabled_color_18 = 0x7f080080;

    public static final int googleg_standard_color_18 = 0x7f080081;
}
