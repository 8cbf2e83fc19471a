/*
 * Plays a local video full screen and overlays subtitles, taken either from the file's own MP4
 * subtitle track or from an .srt or .vtt file the user picks. On create, a background task reads
 * the container and decodes the subtitle samples into timed lines, and its progress and completion
 * callbacks decide when startPlayback runs. A single-thread scheduler calls updateSubtitle every
 * 600 ms, matches the player position against the shared subtitleLines vector and posts text
 * changes to the UI thread. Pause, resume and saved state carry the position and playing flag
 * across interruptions. When the caller marks itself as MainActivity and the app is not activated,
 * a back press may show an interstitial, and closing it finishes the activity.
 */
package com.zensalin.screenrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.MediaController;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.zensalin.screenrecorder.R;
import com.quabetor.library.AndroidExploreActivity;
import com.googlecode.mp4parser.FileDataSourceViaHeapImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import logging.Logger;
import subtitle.SubtitleParser;

import app.dialog.ActivationStore;
import app.dialog.AdManager;
import app.dialog.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own ad callback, so the AdManager created in onCreate reports load and close events
 * back here.
 */
public class VideoPlayerActivity extends Activity implements AdManager.AdCallback
{
    /**
     * One worker thread, so repeated updateSubtitle runs never overlap; it is shut down in
     * onDestroy, which stops all further runs.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private VideoView videoView;
    private MediaController mediaController;
    private TextView subtitleView;
    private TextView subtitlePathView;
    private View progressBar;
    private String videoPath;
    private AdManager adManager;

    /**
     * Read by onCreate to decide whether to parse the embedded track, and by updateSubtitle on the
     * scheduler thread on every tick; the switch handler changes it.
     */
    private boolean subtitlesEnabled = true;
    private Switch subSwitch;
    private View subFileLayout;
    private View subLayout;
    /**
     * Written from background tasks (replaced in the MP4 parser, cleared and appended in
     * loadSubtitles) while the scheduler thread iterates it; Vector synchronizes each single call.
     */
    private Vector<TextTrackImpl.Line> subtitleLines = new Vector<>();
    /**
     * Set once startPlayback has run; the deferred start, onPostExecute and onResume check it so
     * the first start happens only once.
     */
    private boolean playbackStarted = false;
    /**
     * Defaults to true so that, with no saved state, a resume never pauses the video.
     */
    private boolean wasPlaying = true;
    /**
     * Position in milliseconds captured in onPause; 0 means no seek on resume.
     */
    private int playingPosition = 0;
    /**
     * Lets loadSubtitles start the timer only when nothing has started it yet.
     */
    private boolean subtitleTimerRunning = false;

    @Override
    public void onAdLoaded() {
        // do nothing!
    }

    /**
     * The interstitial is shown only from onBackPressed, so closing it completes the back
     * navigation.
     */
    @Override
    public void onAdClosed() {
        finish();
    }

    /**
     * Shows the ad instead of leaving only if it has loaded and the controller is hidden; while
     * the controller is visible, back just hides it, so the user needs a second press to reach the
     * ad. Playback is stopped first so audio does not continue under the ad.
     */
    @Override
    public void onBackPressed() {
        if (adManager != null && adManager.isInterstitialLoaded()) {
            boolean shouldShowAd = (mediaController != null && !mediaController.isShowing());
            if (shouldShowAd) {
                try {
                    if (videoView != null) {
                        if (videoView.isPlaying()) {
                            videoView.stopPlayback();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                adManager.showInterstitial();
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Sets up the views and controller, works out which video to play and then starts playback,
     * directly or once the embedded subtitle track has been checked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);

        videoView = findViewById(R.id.video_view);
        progressBar = findViewById(R.id.progressBar);
        subtitleView = findViewById(R.id.subtitleView);

        subFileLayout = findViewById(R.id.subFileLayout);
        subFileLayout.setOnClickListener(this::onSubFileClick);

        subLayout = findViewById(R.id.subLayout);

        subSwitch = findViewById(R.id.mySwitch);
        subSwitch.setOnCheckedChangeListener(this::onSubSwitchChanged);

        subtitlePathView = findViewById(R.id.subtitlePath);

        // The subclass makes back only hide the controls rather than close the activity, and shows
        // or hides the subtitle options row together with the controls.
        mediaController = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                int keyCode = event.getKeyCode();
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    hide();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }

            @Override
            public void hide() {
                super.hide();
                if (subLayout.getVisibility() == View.VISIBLE) {
                    subLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void show() {
                super.show();
                if (subLayout.getVisibility() != View.VISIBLE) {
                    subLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        // Before API 28 this listener API does not exist, so only dispatchKeyEvent handles back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mediaController.addOnUnhandledKeyEventListener(this::onUnhandledKey);
        }

        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(VideoPlayerActivity::onPrepared);

        Intent intent = getIntent();
        videoPath = intent.getStringExtra("videoPath");
        // Falls back to the intent's data URI, which StorageUtils turns into a file path, when no
        // explicit path extra is given.
        if (videoPath == null || videoPath.length() < 1) {
            Uri uri = intent.getData();
            if (uri != null) {
                videoPath = StorageUtils.getFilePath(this, uri);
            }
        }

        String fromClsSrc = intent.getStringExtra("fromClsSrc");
        // Ads are loaded only for this caller and only for users who are not activated; otherwise
        // adManager stays null and back behaves normally.
        if (fromClsSrc != null && fromClsSrc.equals(MainActivity.class.getName()) && !ActivationStore.isActivated(this)) {
            adManager = new AdManager(this, this);
            adManager.loadInterstitial();
        }

        // A recreated activity takes its path, position and playing flag from saved state,
        // overriding what the intent supplied.
        if (savedInstanceState != null) {
            videoPath = savedInstanceState.getString("mVideoPath");
            playingPosition = savedInstanceState.getInt("mPlayingPosition");
            wasPlaying = savedInstanceState.getBoolean("mIsPlaying");
        }

        if (videoPath != null && videoPath.length() > 0) {
            videoView.setVideoPath(videoPath);
            // Parsing runs off the UI thread because MovieCreator reads the whole file through a
            // heap-backed source.
            if (subtitlesEnabled) {
                final AsyncTask<Void, Boolean, Void> task = new AsyncTask<Void, Boolean, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        boolean hasTrack = false;
                        boolean hasTrack2 = false;
                        try {
                            Movie movie = MovieCreator.build(new FileDataSourceViaHeapImpl(videoPath));
                            List<Track> tracks = movie.getTracks();

                            Track textTrack = null;
                            for (Track track : tracks) {
                                // Only the first track whose handler is "sbtl" is used; any later
                                // subtitle tracks are ignored.
                                if (track.getHandler() != null && track.getHandler().equals("sbtl")) {
                                    textTrack = track;
                                    break;
                                }
                            }
                            // Reported before the samples are decoded, so playback or the subtitle
                            // timer starts while lines are still being added.
                            publishProgress(textTrack != null);
                            if (textTrack != null) {
                                hasTrack = true;
                                hasTrack2 = true;
                                Mp4TrackImpl mp4Track = (Mp4TrackImpl) textTrack;
                                List<Sample> samples = mp4Track.getSamples();
                                long[] sampleDurations = mp4Track.getSampleDurations();

                                long from_time, to_time, duration;

                                // Taking the smaller count keeps samples and durations paired even
                                // if the two lists differ in length.
                                int numSample = Math.min(samples.size(), sampleDurations.length);
                                subtitleLines = new Vector<>();

                                to_time = 0;
                                for (int i = 0; i < numSample; i++) {
                                    Sample sample = samples.get(i);
                                    // Track units are turned into milliseconds, the player's unit.
                                    duration = sampleDurations[i] * 1000 / mp4Track.getTrackMetaData().getTimescale();
                                    from_time = to_time;
                                    to_time = to_time + duration;

                                    // Only the sample's own bytes: its buffer's array may be
                                    // the whole chunk's.
                                    byte[] bytes = new byte[(int) sample.getSize()];
                                    sample.asByteBuffer().get(bytes);

                                    // Samples of 100 ms or less, or with no bytes past a length
                                    // prefix, are skipped, but their duration still advances
                                    // to_time so later lines keep their timing.
                                    if (duration > 100 && bytes.length > 2) {
                                        byte[] subTitleBytes = null;

                                        // Text is preceded by a 2-byte length, optionally after two zero bytes
                                        if (bytes.length > 4 && bytes[0] == 0x00 && bytes[1] == 0x00) {
                                            byte[] size = new byte[]{bytes[2], bytes[3]};
                                            // ByteBuffer reads big-endian, so bytes 0x00 0x05 give
                                            // a length of 5; a sample 00 05 'H' 'e' 'l' 'l' 'o'
                                            // takes the else branch and copies bytes 2 to 7,
                                            // giving "Hello".
                                            short sz = ByteBuffer.wrap(size).asShortBuffer().get(0);
                                            // copyOfRange pads with zero bytes when sz + 4 runs
                                            // past the sample, and trim() below removes those
                                            // trailing zero chars.
                                            subTitleBytes = Arrays.copyOfRange(bytes, 4, sz + 4);
                                        } else {
                                            byte[] size = new byte[]{bytes[0], bytes[1]};
                                            short sz = ByteBuffer.wrap(size).asShortBuffer().get(0);
                                            subTitleBytes = Arrays.copyOfRange(bytes, 2, sz + 2);
                                        }

                                        if (subTitleBytes != null && subTitleBytes.length > 0) {
                                            String text = new String(subTitleBytes, "utf-8").trim();
                                            if (text.length() > 0) {
                                                TextTrackImpl.Line line = new TextTrackImpl.Line(from_time, to_time, text);
                                                subtitleLines.add(line);
                                            }
                                        }

                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Without this, a failure before the first publishProgress would leave
                            // playback waiting for onPostExecute; once a track was reported, no
                            // second progress update is sent.
                            if (!hasTrack) {
                                publishProgress(false);
                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            // OutOfMemoryError is not an Exception, so it needs its own catch;
                            // large files can exhaust the heap-backed data source.
                            if (!hasTrack2) {
                                publishProgress(false);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Boolean... values) {
                        super.onProgressUpdate(values);
                        // A true value means an embedded track was found: the timer starts now and
                        // playback waits one second, giving the parser a head start on early
                        // lines.
                        if (values != null && values.length > 0 && values[0] == true) {
                            //Have subtitle
                            startSubtitleTimer();
                            // The deferred call checks playbackStarted, because onPostExecute may
                            // already have started playback.
                            videoView.postDelayed(this::startPlaybackDeferred, 1000);
                        } else {
                            startPlayback();
                        }
                    }

                    private void startPlaybackDeferred() {
                        if (!playbackStarted) {
                            startPlayback();
                        }
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Covers a task that ends without reaching onProgressUpdate.
                        if (!playbackStarted) {
                            startPlayback();
                        }
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                startPlayback();
            }
        }
    }

    private static void onPrepared(MediaPlayer mediaPlayer) {
    }

    /**
     * Stops the scheduler before the views go away, so no further subtitle updates are queued.
     */
    @Override
    protected void onDestroy() {
        scheduler.shutdown();

        if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Should use together with pause() in onPause()
        if (videoView != null) {
            videoView.resume();
            // Start, then seek, then pause. A paused video is restored at its position rather than
            // at 0. A position of 0 skips the seek. Before the first start the video is left to
            // startPlayback, so the subtitle timer keeps its head start.
            if (wasPlaying && playbackStarted) {
                videoView.start();
            }
            if (playingPosition > 0) {
                videoView.seekTo(playingPosition);
            }
            if (!wasPlaying) {
                videoView.pause();
            }
        }
    }

    /**
     * Records position and playing state before pausing; onSaveInstanceState saves these same
     * values and onResume reads them.
     */
    @Override
    protected void onPause() {
        if (videoView != null) {
            playingPosition = videoView.getCurrentPosition();
            wasPlaying = videoView.isPlaying();
            videoView.pause();
        }
        super.onPause();
    }

    /**
     * Runs on the scheduler thread, so all view changes go through runOnUiThread; while the video
     * is paused it does nothing and the last text stays on screen.
     */
    private void updateSubtitle() {
        if (subtitlesEnabled && videoView.isPlaying()) {
            if (subtitleLines != null && subtitleLines.size() > 0) {
                long position = videoView.getCurrentPosition();

                boolean hasSubtitle = false;
                try {
                    for (final TextTrackImpl.Line line : subtitleLines) {
                        // Bounds are inclusive and the first matching line wins; at position 1500
                        // a line from 1000 to 2500 is shown.
                        if (line.getFrom() <= position && position <= line.getTo()) {
                            String text = line.getText();
                            runOnUiThread(() -> showSubtitleText(text));
                            hasSubtitle = true;
                            break;
                        }
                    }

                    if (!hasSubtitle) {
                        runOnUiThread(this::hideSubtitle);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (!subtitlesEnabled) {
            // Runs while disabled whether or not the video is playing, so turning the switch off
            // clears the text on the next tick.
            runOnUiThread(this::clearSubtitle);
        }
    }

    /**
     * Unlike hideSubtitle, it skips the update when the view is already empty, since it is posted
     * on every tick while subtitles are off.
     */
    private void clearSubtitle() {
        CharSequence text = subtitleView.getText();
        if (text != null && text.length() > 0) {
            subtitleView.setText("");
        }
    }

    private void showSubtitleText(String text) {
        subtitleView.setText(text);
    }

    private void hideSubtitle() {
        subtitleView.setText("");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mVideoPath", videoPath);
        outState.putBoolean("mIsPlaying", wasPlaying);
        outState.putInt("mPlayingPosition", playingPosition);
    }

    /**
     * Safe to call repeatedly: start is skipped if already playing, and the flag records that the
     * first start has happened.
     */
    private void startPlayback() {
        if (!videoView.isPlaying()) {
            videoView.start();
        }
        progressBar.setVisibility(View.GONE);
        playbackStarted = true;
    }

    /**
     * Opens a file browser limited to subtitle extensions; the chosen path returns in
     * onActivityResult under the same request code.
     */
    private void openSubtitleFile(int requestCode) {
        Intent intent = new Intent(VideoPlayerActivity.this, AndroidExploreActivity.class);
        ArrayList<String> extensions = new ArrayList<>();
        extensions.add(".srt");
        extensions.add(".vtt");

        intent.putStringArrayListExtra("fileExtensions", extensions);
        startActivityForResult(intent, requestCode);
    }

    private void onSubFileClick(View view) {
        openSubtitleFile(1234);
    }

    /**
     * Also hides the file-picker row, since an external file is pointless while subtitles are off.
     */
    private void onSubSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        subtitlesEnabled = isChecked;
        subFileLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Each call schedules a new repeating task on the scheduler.
     */
    private void startSubtitleTimer() {
        final int INIT_DELAY = 0; // start immediately
        final int REPEAT_DELAY = 600; // repeat every 600 miliseconds
        Logger.log("VideoPlayerActivity", "showSubtitle");
        subtitleTimerRunning = true;
        // Fixed rate with no initial delay: runs at 0, 600, 1200 ms and so on until the scheduler
        // is shut down.
        scheduler.scheduleAtFixedRate(this::updateSubtitle, INIT_DELAY, REPEAT_DELAY, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1234 matches the request code used in onSubFileClick; a cancelled pick or missing data
        // leaves the current subtitles unchanged.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String path = data.getStringExtra("path");
                subtitlePathView.setText(path);

                loadSubtitles(path);
            }
        }
    }

    /**
     * Consumes every unhandled key by returning true, and hides the controls when back is
     * released.
     */
    private boolean onUnhandledKey(View view, KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                mediaController.hide();
            }
        }
        return true;
    }

    /**
     * Parses the picked file in the background, and lines reach the player through addLine as the
     * parser reports them.
     */
    private void loadSubtitles(String path) {
        AsyncTask<Void, String, List<TextTrackImpl.Line>> task = new AsyncTask<Void, String, List<TextTrackImpl.Line>>() {

            // Keeps the previous subtitles on screen until the new file yields its first line, and
            // only then replaces them.
            boolean clearedLines = false;

            // Starts the timer here so an external file works even when the video had no embedded
            // track and no timer was started.
            private void addLine(TextTrackImpl.Line line) {
                if (!clearedLines) {
                    clearedLines = true;
                    subtitleLines.clear();
                }
                subtitleLines.add(line);
                if (!subtitleTimerRunning) {
                    startSubtitleTimer();
                }
            }

            @Override
            protected List<TextTrackImpl.Line> doInBackground(Void... voids) {

                // For .srt, a file-based parse is tried first, with a stream-based parse as
                // fallback; lines added before the first attempt failed remain, since clearedLines
                // is already set.
                if (path.toLowerCase().endsWith(".srt")) {

                    try {
                        return SubtitleParser.parseFile(new File(path),
                                line -> addLine(line));
                    } catch (Exception e) {
                        e.printStackTrace();

                        try {
                            return SubtitleParser.parseStream(new FileInputStream(path),
                                    line -> addLine(line));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {

                    // Other extensions, in practice .vtt from the picker filter, go straight to
                    // the stream parser.
                    try {
                        return SubtitleParser.parseStream(new FileInputStream(path),
                                line -> addLine(line));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
