/*
 * Holds integer resource identifiers for attributes covering alpha, fonts and font providers, fast
 * scrolling, and list layout options. As static final int constants, they can be used wherever
 * Java needs a compile-time constant.
 */
package app.res;

public final class AttrIds {

    public static final int alpha = 2130968619;

    /**
     * Fast scroll attributes: an enable flag plus a thumb and a track drawable for each axis.
     */
    public static final int fastScrollEnabled = 2130968783;

    public static final int fastScrollHorizontalThumbDrawable = 2130968784;

    public static final int fastScrollHorizontalTrackDrawable = 2130968785;

    public static final int fastScrollVerticalThumbDrawable = 2130968786;

    public static final int fastScrollVerticalTrackDrawable = 2130968787;

    public static final int font = 2130968809;

    /**
     * Attributes for requesting a font from a provider.
     */
    public static final int fontProviderAuthority = 2130968811;

    public static final int fontProviderCerts = 2130968812;

    public static final int fontProviderFetchStrategy = 2130968813;

    public static final int fontProviderFetchTimeout = 2130968814;

    public static final int fontProviderPackage = 2130968815;

    public static final int fontProviderQuery = 2130968816;

    public static final int fontStyle = 2130968818;

    public static final int fontVariationSettings = 2130968819;

    public static final int fontWeight = 2130968820;

    /**
     * Attributes for list configuration: layout manager, style, reverse layout, span count and
     * stacking.
     */
    public static final int layoutManager = 2130968863;

    public static final int recyclerViewStyle = 2130969037;

    public static final int reverseLayout = 2130969042;

    public static final int spanCount = 2130969065;

    public static final int stackFromEnd = 2130969076;

    public static final int ttcIndex = 2130969160;
}
