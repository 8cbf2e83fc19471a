package bubble;

/**
 * Told by FloatingBubble what the user does with it.
 */
public interface BubbleMenuCallback {
    /** A tap asks for the menu open or closed. */
    void setExpanded(boolean expand);

    /** The bubble was let go and rests. */
    void onIdle();

    /** The bubble is being dragged. */
    void onActive();

    /** The bubble was dropped on the trash target. */
    void onClose();

    /** The bubble moved, so the menu's place must be worked out again. */
    void onReset();
}
