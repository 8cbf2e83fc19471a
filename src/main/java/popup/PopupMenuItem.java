package popup;

/**
 * One entry of a PopupMenu.
 */
public class PopupMenuItem {
    public final int id;
    public final String title;

    public PopupMenuItem(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
