package app.listener;

/**
 * Told how a trim runs.
 */
public interface OnTrimVideoListener {
    void onTrimStart();

    void onTrimSuccess(String result);

    void onTrimError(String message);
}
