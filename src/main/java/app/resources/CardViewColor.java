package app.resources;

/** Resource ID for the Color being declared */
public final class CardViewColor {
    /**
     * Fixed IDs that must stay in step with the compiled resource table.
     */
    public static final int cardview_dark_background = 2131099707;
    public static final int cardview_light_background = 2131099708;
    public static final int cardview_shadow_end_color = 2131099709;
    public static final int cardview_shadow_start_color = 2131099710;
}
