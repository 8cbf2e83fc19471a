package app.resources;

/** Resource ID for the Style being declared */
public final class CardViewStyle {
    /**
     * Fixed IDs that must stay in step with the compiled resource table.
     */
    public static final int Base_CardView = 2131820573;
    public static final int CardView = 2131820758;
    public static final int CardView_Dark = 2131820759;
    public static final int CardView_Light = 2131820760;
}
