/*
 * Keeps a VideoView, a TimeLineView strip and two SeekBars whose progress counts milliseconds of
 * the video. setVideoURI starts loading and brackets it with the prepare listener, but the bars
 * get their range and the strip its frames only when onVideoPrepared is called afterwards. Each
 * bar move runs keepRange, seeks the player to that bar and rewrites the time label. trim() reads
 * both bars and writes that span with Mp4Trimmer on a worker thread, reporting through the trim
 * listener.
 */
package com.zensalin.videotrimmer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.zensalin.screenrecorder.R;
import com.zensalin.videotrimmer.view.TimeLineView;

import java.io.File;

import app.listener.OnPrepareVideoListener;
import app.listener.OnTrimVideoListener;
import app.media.Mp4Trimmer;

/**
 * Plays the video, shows its time line and lets the user choose the start and the end of the part
 * to keep; trim() writes that part to the destination path.
 */
public class VideoTrimmer extends LinearLayout {
    private final VideoView videoView;
    private final TimeLineView timeLineView;
    private final SeekBar startBar, endBar;
    private final TextView infoView;
    private OnTrimVideoListener trimListener;
    private OnPrepareVideoListener prepareListener;
    private String videoPath, destinationPath;
    /**
     * A cap of 0 or less means no limit, since keepRange applies the cap only when it is positive.
     */
    private int maxDurationMs;

    public VideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_video_trimmer, this, true);
        videoView = findViewById(R.id.trimmerVideoView);
        timeLineView = findViewById(R.id.timeLineView);
        startBar = findViewById(R.id.startBar);
        endBar = findViewById(R.id.endBar);
        infoView = findViewById(R.id.trimInfoView);
        // One listener serves both bars and tells them apart by identity. It also fires on the
        // setProgress calls keepRange makes, so a correction re-enters here for the other bar,
        // which then finds the range already valid.
        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                keepRange(seekBar == startBar);
                videoView.seekTo(seekBar.getProgress());
                showInformation();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(rangeListener);
        endBar.setOnSeekBarChangeListener(rangeListener);
    }

    /**
     * The longest part to keep, in seconds.
     */
    public void setMaxDuration(int seconds) {
        // 30 gives 30000 ms, the unit of the bars' progress.
        maxDurationMs = seconds * 1000;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        trimListener = listener;
    }

    public void setOnPrepareVideoListener(OnPrepareVideoListener listener) {
        prepareListener = listener;
    }

    public void setDestinationPath(String path) {
        destinationPath = path;
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setCreateTimeLineListener(TimeLineView.OnCreateTimeLineListener listener) {
        timeLineView.setCreateTimeLineListener(listener);
    }

    public void setVideoURI(String path) {
        videoPath = path;
        if (prepareListener != null) {
            prepareListener.onPrepareStart();
        }
        // This only tells the prepare listener; the owner must call onVideoPrepared itself once
        // preparing ends.
        videoView.setOnPreparedListener(mediaPlayer -> {
            if (prepareListener != null) {
                prepareListener.onPrepareEnd();
            }
        });
        videoView.setVideoPath(path);
    }

    /**
     * The whole video is chosen at first.
     */
    public void onVideoPrepared() {
        int duration = videoView.getDuration();
        startBar.setMax(duration);
        endBar.setMax(duration);
        startBar.setProgress(0);
        endBar.setProgress(duration);
        timeLineView.setVideo(videoPath, duration);
    }

    /**
     * Keeps start before end and the part within the longest allowed, moving the bar not dragged.
     */
    private void keepRange(boolean startMoved) {
        int start = startBar.getProgress(), end = endBar.getProgress();
        // With a 10 s cap, end at 20000 and start dragged to 5000, the span of 15000 exceeds
        // 10000, so end moves to 15000, or to its max if that is lower. With no cap, dragging
        // start past end pulls end onto start.
        if (startMoved && (end < start || (maxDurationMs > 0 && end - start > maxDurationMs))) {
            endBar.setProgress(maxDurationMs > 0 ? Math.min(start + maxDurationMs, endBar.getMax()) : start);
        } else if (!startMoved && (start > end || (maxDurationMs > 0 && end - start > maxDurationMs))) {
            // With a cap, start goes to end minus the cap even when only the order was wrong:
            // start 12000, end dragged to 9000 and a 10 s cap give start 0, not 9000.
            startBar.setProgress(maxDurationMs > 0 ? Math.max(end - maxDurationMs, 0) : end);
        }
    }

    private void showInformation() {
        infoView.setText(Mp4Trimmer.formatTime(startBar.getProgress()) + " - " + Mp4Trimmer.formatTime(endBar.getProgress()));
    }

    public long getStartTime() {
        return startBar.getProgress();
    }

    public long getEndTime() {
        return endBar.getProgress();
    }

    /**
     * The bar maximum, which onVideoPrepared sets to the video length in ms.
     */
    public long getDuration() {
        return endBar.getMax();
    }

    public void trim() {
        // Read on the caller's thread before the worker starts, so later bar moves do not change
        // this trim.
        final long start = getStartTime(), end = getEndTime();
        if (trimListener != null) {
            trimListener.onTrimStart();
        }
        // onTrimStart runs on the caller's thread, but onTrimSuccess and onTrimError run on this
        // worker thread.
        new Thread(() -> {
            try {
                File result = Mp4Trimmer.trim(new File(videoPath), new File(destinationPath), start, end);
                if (trimListener != null) {
                    trimListener.onTrimSuccess(result.getAbsolutePath());
                }
            } catch (Throwable t) {
                if (trimListener != null) {
                    // String.valueOf turns a missing message into "null" rather than passing null
                    // on.
                    trimListener.onTrimError(String.valueOf(t.getMessage()));
                }
            }
        }).start();
    }
}
