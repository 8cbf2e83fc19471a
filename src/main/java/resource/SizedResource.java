package resource;

/**
 * Pairs a wrapped value of type Z with its size and a release hook.
 */
public interface SizedResource<Z> {
    /**
     * Returns the size of the wrapped resource.
     */
    int getSize();

    /**
     * Get the wrapped resource.
     */
    Z get();

    /**
     * Cleanup or recycle any resources used by this data structure.
     */
    void recycle();
}
