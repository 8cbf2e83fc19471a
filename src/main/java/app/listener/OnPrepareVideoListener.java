package app.listener;

/**
 * Told when the video to trim starts and ends preparing.
 */
public interface OnPrepareVideoListener {
    void onPrepareStart();

    void onPrepareEnd();
}
