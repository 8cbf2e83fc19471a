/*
 * Plays a video file on a TextureView and, when an activated user picks the Save menu item, turns
 * a stretch of the playback into an animated GIF. The file path comes from the fragment arguments,
 * and metadata read in onCreate gives the video size used to fit the preview and to size the
 * output. startRecording opens a new encoder, then frameGrabber snapshots the texture every 800 ms
 * on the UI thread until the player passes endPosition or stops playing. Each snapshot becomes a
 * queued AsyncTask in pendingTasks, run one at a time, and the task flagged finish closes the
 * encoder and restores the controls. The fragment also serves as the MediaController's player,
 * forwarding its calls to mediaPlayer.
 */
package app.fragment;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zensalin.screenrecorder.R;

import java.io.IOException;
import java.util.ArrayList;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import logging.Logger;
import app.dialog.ActivationStore;
import app.dialog.DialogFactory;
import app.dialog.StorageUtils;

/**
 * Acts as its own surface and player listener, and is handed to mediaController in onPrepared, so
 * the controller's buttons reach mediaPlayer through the overrides at the end.
 */
public class VideoToGifFragment extends BaseFragment implements
        TextureView.SurfaceTextureListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaController.MediaPlayerControl {
    private static final String TAG = VideoToGifFragment.class.getSimpleName();

    private FrameLayout frameContainer;
    private TextureView textureView;
    /**
     * Used only in onCreate, to read the video's width, height and duration.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;

    private MenuItem progressMenuItem;
    private MenuItem trimMenuItem;

    /**
     * Frame rate given to the encoder; the seek bar maps progress p to p + 2.
     */
    private int fps = 3;

    private SeekBar fpsSeekBar;
    private TextView fpsValue;

    private SeekBar sizeSeekBar;
    private TextView sizeValue;

    private SeekBar loopSeekBar;
    private TextView loopValue;

    private SeekBar durationSeekBar;
    private TextView durationValue;

    /**
     * Size requested from textureView.getBitmap; the width comes from the size seek bar and the
     * height follows the video's aspect ratio.
     */
    private int outputWidth = 320;
    private int outputHeight = 320;
    /**
     * Loop seek bar value minus one: -1 is shown as no loop, 0 as forever, and higher values as
     * that count.
     */
    private int loopCount = 0;
    private int videoWidth;
    private int videoHeight;

    private String filePath;

    private long durationMs;

    private Handler handler = new Handler();

    /**
     * Every grabbed bitmap stays here until the finishing task recycles them all and clears the
     * list.
     */
    private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
    /**
     * Set from startRecording until the finishing task's onPostExecute; while set, taps on the
     * preview don't toggle the controller.
     */
    private boolean recording = false;
    private int startPosition = 0;
    private int endPosition = 0;
    /**
     * Clip length in seconds; the seek bar maps progress p to p + 3, so progress 0 gives 3 s.
     */
    private int durationSeconds = 3;
    private AnimatedGifEncoder gifEncoder;
    /**
     * The task at index 0 is the one running; later entries wait until it completes and starts the
     * next.
     */
    private ArrayList<AsyncTask<Void, Void, Void>> pendingTasks = new ArrayList<AsyncTask<Void, Void, Void>>();

    /**
     * Builds one encoding step and queues it in pendingTasks without starting it. Callers start it
     * only when it is the sole entry, and each finished non-final step starts the oldest queued
     * task.
     */
    private AsyncTask<Void, Void, Void> createFrameTask(final Bitmap bitmap, final boolean finish) {
        Logger.logDebug(TAG, "createAddingFrameToGifTask, finish=" + finish);
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (bitmap != null) {
                    try {
                        // Encoding runs off the UI thread; an OutOfMemoryError is printed and the
                        // task still goes on to the finish check.
                        gifEncoder.addFrame(bitmap);
                        Logger.logDebug(TAG, "createAddingFrameToGifTask, added frame");
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                    }
                } else {
                    Logger.logDebug(TAG, "createAddingFrameToGifTask, frame is null ???");
                }
                try {
                    // The bitmap just encoded is also in frames, so the final task recycles it
                    // together with the earlier ones once the encoder has written it.
                    if (finish) {
                        gifEncoder.finish();
                        Logger.logDebug(TAG, "Gif encoder finished!");
                        for (Bitmap bitmap : frames) {
                            if (!bitmap.isRecycled()) bitmap.recycle();
                        }
                        frames.clear();
                    }
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // If the fragment is no longer attached, nothing is removed and no queued task is
                // started.
                if (isReady()) {
                    pendingTasks.remove(this);
                    if (!finish) {
                        if (!pendingTasks.isEmpty()) {
                            // The oldest queued task is started next, so frames keep their order.
                            pendingTasks.get(0).execute();
                        }
                    } else {
                        // Reverses the UI state set in startRecording once the last frame is
                        // written.
                        recording = false;
                        Toast.makeText(activity.getApplicationContext(), getString(R.string.notification_open_gif_title), Toast.LENGTH_SHORT).show();
                        setControlsEnabled(true);
                        if (getTrimMenuItem() != null) getTrimMenuItem().setVisible(true);
                        if (getProgressMenuItem() != null) getProgressMenuItem().setVisible(false);
                    }
                }
            }
        };
        // Appended at the end, so a task made while another runs waits its turn; the caller checks
        // the list size to decide whether to start it at once.
        pendingTasks.add(asyncTask);
        return asyncTask;
    }

    // Grabs a frame every 800 ms until the end position is reached, then finishes the gif
    private Runnable frameGrabber = new Runnable() {
        @Override
        public void run() {
            // The grab, the checks and the queueing run on the UI thread, where the views and the
            // frames and pendingTasks lists are used.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try {
                        // Snapshot scaled to outputWidth x outputHeight; it can be null, in which
                        // case no task is queued for this tick.
                        bitmap = textureView.getBitmap(outputWidth, outputHeight);
                        if (bitmap != null) frames.add(bitmap);
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                    }
                    // Example: a 3 s clip starting at 10000 ms gives endPosition 13000; grabs at
                    // about 0, 800, 1600 and 2400 ms continue, and the grab near 3200 ms sees the
                    // position at or past 13000 and finishes, five frames in all.
                    if (mediaPlayer != null && mediaPlayer.isPlaying() &&
                            mediaPlayer.getCurrentPosition() < endPosition) {
                        // The next tick is scheduled before the task is queued, so the 800 ms
                        // spacing counts from this grab.
                        handler.postDelayed(frameGrabber, 800);
                        if (bitmap != null) {
                            AsyncTask<Void, Void, Void> asyncTask = createFrameTask(bitmap, false);
                            // Started only when it is the sole queued task; otherwise the running
                            // task starts it when done.
                            if (pendingTasks.size() == 1) asyncTask.execute();
                        }
                    } else {
                        // Reaching endPosition, or the video's end, pauses playback, and the last
                        // grabbed bitmap carries the finish flag so the encoder closes after it.
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                            if (bitmap != null) {
                                AsyncTask<Void, Void, Void> asyncTask = createFrameTask(bitmap, true);
                                if (pendingTasks.size() == 1) asyncTask.execute();
                            }
                        }
                    }
                }
            });
        }
    };

    private void startRecording(int position) {
        // Save is hidden and the progress item shown for as long as recording lasts.
        if (getTrimMenuItem() != null) getTrimMenuItem().setVisible(false);
        if (getProgressMenuItem() != null) getProgressMenuItem().setVisible(true);
        // Playback resumes if paused, since frameGrabber keeps grabbing only while the player is
        // playing.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) mediaPlayer.start();
        // The name joins the start position and the current time in ms, so position 12000 gives a
        // name beginning 12000_ and repeated saves get distinct files.
        String uniqueFileName = StorageUtils.getGifDir().getAbsolutePath() + "/" + position + "_" + System.currentTimeMillis() + ".gif";
        gifEncoder = new AnimatedGifEncoder();
        gifEncoder.start(uniqueFileName);
        gifEncoder.setFrameRate(fps);
        // A loop value of -1 (shown as no loop) is passed as 1; 0 (forever) and positive counts
        // pass through unchanged.
        if (loopCount == -1) gifEncoder.setRepeat(1);
        else gifEncoder.setRepeat(loopCount);
        // Both lists are reset before the first grab so leftovers from an earlier run aren't
        // encoded.
        frames.clear();
        pendingTasks.clear();
        recording = true;
        startPosition = mediaPlayer.getCurrentPosition();
        // Capped at the video's duration: starting at 8000 ms with 3 s in a 10000 ms video gives
        // min(10000, 11000) = 10000.
        endPosition = Math.min(mediaPlayer.getDuration(), (startPosition + durationSeconds * 1000));
        mediaController.hide();
        // The controller is hidden and the seek bars disabled so settings can't change while
        // frames are encoded.
        setControlsEnabled(false);
        // The first grab is posted at once; later ones follow every 800 ms.
        handler.post(frameGrabber);
    }

    private void setControlsEnabled(boolean enabled) {
        fpsSeekBar.setEnabled(enabled);
        sizeSeekBar.setEnabled(enabled);
        loopSeekBar.setEnabled(enabled);
        durationSeekBar.setEnabled(enabled);
    }

    public MenuItem getProgressMenuItem() {
        return progressMenuItem;
    }

    public MenuItem getTrimMenuItem() {
        return trimMenuItem;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Requires arguments holding "filePath"; without arguments getArguments() returns null and
        // this call throws.
        filePath = getArguments().getString("filePath");
        try {
            // A failed read or parse is printed, and the size fields keep whatever was set before
            // it, 0 by default.
            retriever.setDataSource(filePath);
            videoWidth = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Duration is read only for a non-empty path and stays 0 if that fails.
        if (filePath != null && filePath.length() > 0) {
            try {
                durationMs = Long.parseLong(retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.trim_video, menu);
        // Both items are kept so recording can swap their visibility.
        progressMenuItem = menu.findItem(R.id.action_show_progress);
        trimMenuItem = menu.findItem(R.id.action_trim);
        if (trimMenuItem != null) {
            // Selecting the trim item starts gif recording; it reads Save, as in the other tools.
            trimMenuItem.setTitle(getString(R.string.save));
        }
        // Progress stays hidden until startRecording shows it.
        if (progressMenuItem != null) progressMenuItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_convert_to_gif, container, false);

        outputWidth = 320;
        // Example: a 1920x1080 video gives 320 * 1080 / 1920 = 180.
        outputHeight = (int) (outputWidth * videoHeight / (float) videoWidth);

        frameContainer = rootView.findViewById(R.id.frame_container);
        // The TextureView is created only after the first layout, when the container's measured
        // size is known, and the listener removes itself so this runs once.
        frameContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int frameWidth = frameContainer.getMeasuredWidth();
                int frameHeight = frameContainer.getMeasuredHeight();

                // Fit the video into the container, keeping its aspect ratio
                int newWidth = (int) (videoWidth * frameHeight / (float) videoHeight);
                int newHeight = frameHeight;
                // Example: a 1080x800 container and a 1920x1080 video give 1920 * 800 / 1080 =
                // 1422, too wide, so the size becomes 1080 by 1080 * 1080 / 1920 = 607.
                if (newWidth > frameWidth) {
                    newHeight = (int) (videoHeight * frameWidth / (float) videoWidth);
                    newWidth = frameWidth;
                }
                FrameLayout.LayoutParams layoutParams =
                        new FrameLayout.LayoutParams(
                                newWidth,
                                newHeight,
                                Gravity.CENTER);
                textureView = new TextureView(activity);
                frameContainer.addView(textureView, layoutParams);
                // Playback setup happens in onSurfaceTextureAvailable once this view's surface
                // exists.
                textureView.setSurfaceTextureListener(VideoToGifFragment.this);
                frameContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        frameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps toggle the controller only after it exists and while no recording runs.
                if (mediaController != null && !recording) {
                    if (mediaController.isShowing()) {
                        mediaController.hide();
                    } else {
                        mediaController.show();
                    }
                }
            }
        });

        fpsSeekBar = rootView.findViewById(R.id.fps_seekbar);
        fpsValue = rootView.findViewById(R.id.fps_value);

        sizeSeekBar = rootView.findViewById(R.id.size_seekbar);
        sizeValue = rootView.findViewById(R.id.size_value);

        loopSeekBar = rootView.findViewById(R.id.loop_seekbar);
        loopValue = rootView.findViewById(R.id.loop_value);

        durationSeekBar = rootView.findViewById(R.id.duration_seekbar);
        durationValue = rootView.findViewById(R.id.duration_value);

        fpsValue.setText("3");
        loopValue.setText(getString(R.string.loop_value_forever));

        // Set before the listener is attached, so fps keeps its default of 3, matching the label.
        fpsSeekBar.setProgress(1);
        fpsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 0 gives 2 fps, progress 1 gives 3.
                fps = progress + 2;
                fpsValue.setText((fps) + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Set before the listener is attached; 120 + 20 * 10 = 320 matches the width set above.
        sizeSeekBar.setProgress(20);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 5 gives width 170, and a 1920x1080 video gives a height of 95.
                outputWidth = 120 + progress * 10;
                outputHeight = (int) (outputWidth * videoHeight / (float) videoWidth);
                sizeValue.setText(outputWidth + "x" + outputHeight);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Set before the listener is attached, so loopCount stays 0, matching the forever label.
        loopSeekBar.setProgress(1);
        loopSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 0 gives -1 (no loop), 1 gives 0 (forever), 4 gives 3.
                loopCount = progress - 1;
                loopValue.setText((loopCount == -1) ? getString(R.string.loop_value_no) :
                        (loopCount == 0) ? getString(R.string.loop_value_forever) :
                                "" + loopCount);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Progress 0 stands for the default 3 s under the p + 3 mapping.
        durationSeekBar.setProgress(durationSeconds - 3);
        durationValue.setText(durationSeconds + "");
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                durationSeconds = progress + 3;
                durationValue.setText(durationSeconds + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Shows the size computed at the top of this method.
        sizeValue.setText(outputWidth + "x" + outputHeight);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The player is stopped, released and set to null with the view, so a later surface
        // callback builds a new one.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_trim) {
            // Users who are not activated get the tutorial dialog instead; a failure to show it is
            // printed.
            if(!ActivationStore.isActivated(activity)){
                try{
                    DialogFactory.createTutorialDialog(getActivity(), getString(R.string.dialog_iab_for_gif_converter), null).show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                // Needs mediaPlayer to exist already, which happens once the surface has been
                // available.
                startRecording(mediaPlayer.getCurrentPosition());
            }
        }
        // Every selected item is reported as handled.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Surface s = new Surface(surface);

        try {
            // The first surface builds the controller and the player and prepares synchronously
            // before starting playback.
            if (mediaPlayer == null) {
                mediaController = new MediaController(activity);
                mediaController.setAnchorView(frameContainer);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(getFilePath());
                mediaPlayer.setSurface(s);
                mediaPlayer.prepare();
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.start();
            } else {
                // A later surface only rebinds and resumes the existing player.
                mediaPlayer.setSurface(s);
                mediaPlayer.start();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Binds the controller to this fragment's MediaPlayerControl methods; enabling and showing
        // it is posted to handler instead of done inline.
        mediaController.setMediaPlayer(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                mediaController.setEnabled(true);
                mediaController.show();
            }
        });
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Controller queries get 0 or not playing while no player exists, e.g. after
        // onDestroyView.
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }

    @Override
    public void pause() {
        // Controller actions are ignored while no player exists.
        if (mediaPlayer != null) mediaPlayer.pause();
    }

    @Override
    public void seekTo(int pos) {
        if (mediaPlayer != null) mediaPlayer.seekTo(pos);
    }

    @Override
    public void start() {
        if (mediaPlayer != null) mediaPlayer.start();
    }

}
