/*
 * setVideo clears the strip, then a worker thread grabs FRAME_COUNT frames from the file and posts
 * them to the UI thread, where each goes into an equally weighted ImageView. onPreExecute runs on
 * the caller's thread and onPostExecute on the worker thread, which can be before the posted
 * frames are added.
 */
package com.zensalin.videotrimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A strip of frames taken evenly over the video, made in the background.
 */
public class TimeLineView extends LinearLayout {
    private static final int FRAME_COUNT = 8;

    private OnCreateTimeLineListener listener;

    public TimeLineView(Context context) {
        this(context, null);
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setCreateTimeLineListener(OnCreateTimeLineListener listener) {
        this.listener = listener;
    }

    public void setVideo(String path, long durationMs) {
        removeAllViews();
        if (listener != null) {
            listener.onPreExecute();
        }
        new Thread(() -> {
            Bitmap[] frames = new Bitmap[FRAME_COUNT];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                for (int i = 0; i < FRAME_COUNT; i++) {
                    // Times are in microseconds, from 0 up to 7/8 of the length: a 16000 ms video
                    // gives frame 3 at 16000 × 1000 × 3 / 8 = 6,000,000 µs, which is 6 s.
                    frames[i] = retriever.getFrameAtTime(durationMs * 1000 * i / FRAME_COUNT);
                }
            } catch (Exception e) {
                // A failed read leaves slots null, and the strip still gets FRAME_COUNT views,
                // with blank ones for those slots.
                e.printStackTrace();
            }
            post(() -> {
                for (Bitmap frame : frames) {
                    ImageView view = new ImageView(getContext());
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setImageBitmap(frame);
                    addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                }
            });
            if (listener != null) {
                listener.onPostExecute();
            }
        }).start();
    }

    public interface OnCreateTimeLineListener {
        void onPreExecute();

        void onPostExecute();
    }
}
