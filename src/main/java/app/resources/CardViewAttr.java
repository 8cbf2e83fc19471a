package app.resources;

/** Attribute declarations */
public final class CardViewAttr {
    /** compiled-in attribute ID */
    public static final int cardBackgroundColor = 2130968670;
    /** compiled-in attribute ID */
    public static final int cardCornerRadius = 2130968671;
    /** compiled-in attribute ID */
    public static final int cardElevation = 2130968672;
    /** compiled-in attribute ID */
    public static final int cardMaxElevation = 2130968673;
    /** compiled-in attribute ID */
    public static final int cardPreventCornerOverlap = 2130968674;
    /** compiled-in attribute ID */
    public static final int cardUseCompatPadding = 2130968675;
    /** compiled-in attribute ID */
    public static final int cardViewStyle = 2130968676;
    /** compiled-in attribute ID */
    public static final int contentPadding = 2130968737;
    /** compiled-in attribute ID */
    public static final int contentPaddingBottom = 2130968738;
    /** compiled-in attribute ID */
    public static final int contentPaddingLeft = 2130968739;
    /** compiled-in attribute ID */
    public static final int contentPaddingRight = 2130968740;
    /** compiled-in attribute ID */
    public static final int contentPaddingTop = 2130968741;
}
