/*
 * Plays a local video full screen and overlays timed subtitle text, taken either from a subtitle
 * track inside the MP4 or from a subtitle file the user picks. onCreate resolves the video path,
 * then a background task scans the file for a subtitle track, fills subtitleLines and decides when
 * startPlayback runs. A picked file goes through onActivityResult to loadSubtitleFile, which
 * parses it off the UI thread into the same list. startSubtitleUpdates schedules a polling task on
 * one thread that matches the playback position against subtitleLines and posts the text to the UI
 * thread. onPause, onResume and onSaveInstanceState keep the position and playing state across
 * pauses and recreation.
 */
package com.zensalin.screenrecorder;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.MediaController;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.zensalin.screenrecorder.log.AppLog;
import com.zensalin.screenrecorder.util.FileUtils;
import com.zensalin.screenrecorder.subtitle.SubtitleParser;
import com.quabetor.library.AndroidExploreActivity;
import com.googlecode.mp4parser.FileDataSourceViaHeapImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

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

public class VideoPlayerActivity extends Activity {
    private MediaController mediaController;
    private String videoPath;
    private TextView subtitleText;
    /**
     * One thread runs the periodic subtitle task; onDestroy shuts it down.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Holds timed lines in milliseconds. The scheduler thread reads it and background tasks write
     * it. The embedded-track task replaces the whole Vector, and the polling task reads the field
     * on each tick, so it sees the new one.
     */
    private Vector<TextTrackImpl.Line> subtitleLines = new Vector<>();
    /**
     * Set by startPlayback so that the delayed and post-execute callers don't start the video a
     * second time.
     */
    private boolean playbackStarted;
    private VideoView videoView;
    private View progressBar;
    private Switch subtitleSwitch;
    private View subFileLayout;
    private View subLayout;
    private TextView subtitlePathText;
    private boolean subtitleEnabled = true;
    /**
     * Captured in onPause together with playingPosition and applied in onResume; both are also
     * saved in onSaveInstanceState and read back in onCreate.
     */
    private boolean wasPlaying = true;
    private int playingPosition;
    /**
     * Set when the polling task is scheduled; addLine checks it, so parsing a file starts a
     * polling task only if none was started before.
     */
    private boolean subtitleShowing;
    /**
     * Parses the chosen file on the thread pool and feeds each line into subtitleLines as it
     * arrives. The old lines stay until the first new line comes in, so a file that yields no
     * lines leaves the previous subtitles in place.
     */
    private void loadSubtitleFile(final String path) {
        AsyncTask<Void, String, List<TextTrackImpl.Line>> task = new AsyncTask<Void, String, List<TextTrackImpl.Line>>() {
            boolean started = false;

            private void addLine(TextTrackImpl.Line line) {
                if (!started) {
                    started = true;
                    subtitleLines.clear();
                }
                subtitleLines.add(line);
                // Polling can start on the first parsed line, so lines show while the rest of the
                // file is still being parsed.
                if(!subtitleShowing){
                    startSubtitleUpdates();
                }
            }
            @Override
            protected List<TextTrackImpl.Line> doInBackground(Void... voids) {
                List<TextTrackImpl.Line> subs = null;
                // The extension test ignores case. A .srt file first goes through the SRT parser,
                // and if that throws it is parsed again as a generic stream; other files, such as
                // .vtt, go straight to the stream parser.
                if(path.toLowerCase().endsWith(".srt")){
                    File f = new File(path);
                    try {
                        subs = SubtitleParser.parseSrtFile(f, new SubtitleParser.LineListener() {
                            @Override
                            public void onLine(TextTrackImpl.Line line) {
                                addLine(line);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            subs = SubtitleParser.parseStream(new FileInputStream(path), new SubtitleParser.LineListener() {
                                @Override
                                public void onLine(TextTrackImpl.Line line) {
                                    addLine(line);
                                }
                            });
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }else try {
                    subs = SubtitleParser.parseStream(new FileInputStream(path), new SubtitleParser.LineListener() {
                        @Override
                        public void onLine(TextTrackImpl.Line line) {
                            addLine(line);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return subs;
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Starts the video only if it isn't already playing, hides the loading indicator and marks
     * playback as started. Several paths reach this method, and the flag lets the later ones skip
     * it.
     */
    private void startPlayback() {
        if(!videoView.isPlaying()) videoView.start();
        progressBar.setVisibility(View.GONE);
        playbackStarted = true;
    }

    /**
     * Opens the file explorer activity limited to .srt and .vtt. Its result comes back to
     * onActivityResult under the same request code, with the chosen path in the "path" extra.
     */
    private void openSubtitlePicker(int requestCode) {
        Intent intent = new Intent(this, AndroidExploreActivity.class);

        ArrayList<String> extensions = new ArrayList<String>();
        extensions.add(".srt");
        extensions.add(".vtt");
        intent.putStringArrayListExtra("fileExtensions", extensions);

        startActivityForResult(intent, requestCode);
    }


    /**
     * Schedules the polling task every 600 ms with no initial delay. A tick does nothing if
     * subtitles are enabled but the video is paused or no lines are loaded, so the last text stays
     * on screen while the video is paused.
     */
    private void startSubtitleUpdates() {
        AppLog.log("VideoPlayerActivity", "showSubtitle");
        subtitleShowing = true;
        scheduler.scheduleAtFixedRate
                (new Runnable() {
                    public void run() {
                        if (subtitleEnabled && videoView.isPlaying() && subtitleLines != null
                                && subtitleLines.size() > 0) {
                            long time = videoView.getCurrentPosition();
                            boolean found = false;
                            // The try keeps one failing tick from ending the schedule, because a
                            // periodic task that throws is not run again.
                            try {
                                for (final TextTrackImpl.Line line : subtitleLines) {
                                    if (line.getFrom() <= time && time <= line.getTo()) {
                                        found = true;

                                        final String text = line.getText();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                subtitleText.setText(text);
                                            }
                                        });
                                        break;
                                    }
                                }
                                if (!found) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            subtitleText.setText("");
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (!subtitleEnabled) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CharSequence s = subtitleText.getText();
                                    if (s != null && s.length() > 0)
                                        subtitleText.setText("");
                                }
                            });
                        }
                    }
                }, 0, 600, TimeUnit.MILLISECONDS);

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's request code 1234 is handled, and only a successful result with data;
        // a cancel leaves the current subtitles as they are.
        if (requestCode == 1234) {
            if (resultCode == RESULT_OK && data != null) {
                String newFilePath = data.getStringExtra("path");
                subtitlePathText.setText(newFilePath);
                loadSubtitleFile(newFilePath);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is why the window is set
        // up first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.activity_video_player);
        videoView = (VideoView) findViewById(R.id.video_view);
        progressBar = findViewById(R.id.progressBar);

        subtitleText = (TextView) findViewById(R.id.subtitleView);

        subFileLayout = findViewById(R.id.subFileLayout);

        subFileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same request code that onActivityResult checks.
                openSubtitlePicker(1234);

            }
        });


        subLayout = findViewById(R.id.subLayout);

        subtitleSwitch = (Switch) findViewById(R.id.mySwitch);
        subtitleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                // Turning subtitles off also hides the file row; the polling task clears the text
                // on its next tick.
                subtitleEnabled = checked;
                subFileLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        });
        subtitlePathText = (TextView)findViewById(R.id.subtitlePath);
        // The subtitle controls in subLayout are shown and hidden together with the media
        // controller.
        mediaController = new MediaController(this) {
            @Override
            public void hide() {
                super.hide();
                if(subLayout.getVisibility() == View.VISIBLE){
                    subLayout.setVisibility(View.GONE);
                }
            }
            @Override
            public void show() {
                super.show();
                if(subLayout.getVisibility() != View.VISIBLE){
                    subLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        videoView.setMediaController(mediaController);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

            }
        });

        Intent intent = getIntent();
        // The path comes from the "videoPath" extra; if that is missing or empty, the intent's
        // data URI is resolved to a file path instead.
        videoPath = intent.getStringExtra("videoPath");
        if (videoPath == null || videoPath.length() < 1) {
            Uri uri = intent.getData();
            if (uri != null) {
                videoPath = FileUtils.getPathFromUri(this, uri);
            }
        }
        // After recreation, the saved path, position and playing flag replace these values,
        // including a path found in the intent.
        if (savedInstanceState != null) {
            videoPath      = savedInstanceState.getString("mVideoPath");
            playingPosition = savedInstanceState.getInt("mPlayingPosition");
            wasPlaying  = savedInstanceState.getBoolean("mIsPlaying");
        }
        if (videoPath != null && videoPath.length() > 0) {
            videoView.setVideoPath(videoPath);
            // The subtitle scan decides when playback begins; without it, playback starts at once.
            if (subtitleEnabled) {
                AsyncTask<Void, Boolean, Void> taskLoadSubtitle = new AsyncTask<Void, Boolean, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        boolean done = false;
                        try {
                            // The whole file is read through a heap-backed data source, which is
                            // why OutOfMemoryError is caught below as well as exceptions.
                            FileDataSourceViaHeapImpl fileDataSourceViaHeap = new FileDataSourceViaHeapImpl(videoPath);
                            Movie movie = MovieCreator.build(fileDataSourceViaHeap);
                            Track subtitleTrack = null;
                            List<Track> tracks = movie.getTracks();
                            // The first track whose handler is "sbtl" is taken as the subtitle
                            // track.
                            for (Track track: tracks) {
                                if(track.getHandler() != null && track.getHandler().equals("sbtl")){
                                    subtitleTrack = track;
                                    break;
                                }
                            }
                            // Reports once whether a track was found, so the UI thread can start
                            // polling or start playback before the lines are parsed.
                            publishProgress(subtitleTrack != null);
                            if (subtitleTrack != null) {
                                // done marks that a result was already published, so a later
                                // failure doesn't publish a second one.
                                done = true;
                                Mp4TrackImpl mp4Track = ((Mp4TrackImpl)subtitleTrack);
                                List<Sample> samples = mp4Track.getSamples();
                                long[] durations = mp4Track.getSampleDurations();
                                // Only indexes present in both the sample list and the duration
                                // array are used.
                                int numberOfLines = Math.min(samples.size(), durations.length);
                                subtitleLines = new Vector<>();
                                // from adds up the durations of every sample, skipped ones
                                // included, so each line starts where the samples before it end.
                                long from = 0;
                                for(int i=0;i<numberOfLines;i++){
                                    Sample sample= samples.get(i);
                                    // Track units are turned into milliseconds, the player's unit.
                                    long duration = durations[i] * 1000 / mp4Track.getTrackMetaData().getTimescale();
                                    byte[] bytes = sample.asByteBuffer().array();
                                    // Samples of 100 ms or less, or of two bytes or fewer, make no
                                    // line. Example: with a timescale of 90000, a duration of
                                    // 180000 becomes 180000 * 1000 / 90000 = 2000 ms.
                                    if(duration > 100 && bytes.length > 2){
                                        byte[]  textTempData = null;
                                        // Text follows a 16-bit big-endian length; two leading zero bytes are skipped
                                        if(bytes.length > 4 && bytes[0] == 0 && bytes[1] == 0){
                                            // The two length bytes are read big-endian as a signed
                                            // short. Example: 00 00 00 05 followed by "Hello"
                                            // gives size 5 and copies bytes 4 to 9.
                                            short size = ByteBuffer.wrap(new byte[]{bytes[2], bytes[3]}).asShortBuffer().get(0);
                                            textTempData = Arrays.copyOfRange(bytes, 4, 4 + size);
                                        }else{
                                            // Example: 00 05 followed by "Hello" gives size 5 and
                                            // copies bytes 2 to 7.
                                            short size = ByteBuffer.wrap(new byte[]{bytes[0],bytes[1]}).asShortBuffer().get(0);
                                            textTempData = Arrays.copyOfRange(bytes, 2, 2 + size);
                                        }
                                        if(textTempData != null && textTempData.length>0){
                                            // copyOfRange pads with zero bytes when the length
                                            // runs past the sample. trim drops those along with
                                            // surrounding whitespace, and an all-blank result
                                            // makes no line.
                                            String text = new String(textTempData, "utf-8").trim();
                                            if(text.length() > 0) {
                                                TextTrackImpl.Line line = new TextTrackImpl.Line(from, from + duration, text);
                                                subtitleLines.add(line);
                                            }
                                        }
                                    }
                                    from += duration;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the failure came before a track was reported, false is published
                            // so that playback still starts.
                            if (!done) publishProgress(false);
                        } catch (OutOfMemoryError error){
                            error.printStackTrace();
                            if (!done) publishProgress(false);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Playback begins at this point or at the end of the one-second delay set
                        // in onProgressUpdate, whichever comes first; the flag check keeps it from
                        // starting twice.
                        if (!playbackStarted) startPlayback();
                    }

                    @Override
                    protected void onProgressUpdate(Boolean... values) {
                        super.onProgressUpdate(values);
                        // Runs on the UI thread. With a track, polling starts now and playback is
                        // held back by up to a second while the lines are still being parsed; with
                        // no track, playback starts at once.
                        if (values != null && values.length > 0 && values[0]) {
                            startSubtitleUpdates();
                            videoView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!playbackStarted) startPlayback();
                                }
                            }, 1000);
                        } else {
                            startPlayback();
                        }
                    }
                };

                taskLoadSubtitle.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                startPlayback();
            }
        }

    }


    @Override
    protected void onDestroy() {
        // shutdown cancels the periodic polling task, so it no longer posts text after the
        // activity is gone.
        scheduler.shutdown();
        if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (videoView != null) {
            // The position and playing state are read before pausing, since pause would make
            // isPlaying return false.
            playingPosition = videoView.getCurrentPosition();
            wasPlaying = videoView.isPlaying();
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(videoView != null) {
            videoView.resume();
            // Started before seeking, then paused again if it was paused; a position of 0 skips
            // the seek. Before the first start the video is left to startPlayback.
            if (wasPlaying && playbackStarted) videoView.start();
            if(playingPosition>0) videoView.seekTo(playingPosition);
            if(!wasPlaying) videoView.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read in onCreate; the values are the ones last captured in onPause.
        outState.putString("mVideoPath",      videoPath);
        outState.putBoolean("mIsPlaying",  wasPlaying);
        outState.putInt("mPlayingPosition", playingPosition);
    }
}
