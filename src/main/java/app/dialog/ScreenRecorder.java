/*
 * Records a MediaProjection to an MPEG-4 file with a surface-fed video encoder and an optional AAC
 * audio encoder. start prepares both encoders and the muxer, mirrors the projection into a virtual
 * display drawing onto the video encoder's input surface, and drains video on a new thread, while
 * AudioThread reads PCM from a microphone source or playback capture and feeds encodeAudioData.
 * Both loops share the stop and pause flags and the pause and offset clocks that keep timestamps
 * continuous across pauses. Setters must run before start; a callback needs a Service context,
 * whose main looper receives the finish notice.
 */
package app.dialog;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.widget.Toast;

import com.zensalin.screenrecorder.R;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;

@SuppressWarnings("deprecation")
public class ScreenRecorder {
    private final static String TAG = ScreenRecorder.class.getSimpleName();

    /**
     * Resolution choices written as WIDTHxHEIGHT strings and grouped into four tiers; a caller has
     * to split on the x to get the numbers the constructor takes.
     */
    public final static String[] RESOLUTIONS_FULL_HD = {
            "2560x1440",
            "2560x1080", // 21:9
            "2280x1080", // 19:9
            "2048x1080",
            "1920x1080"  // Full HD
    };

    public final static String[] RESOLUTIONS_WXGA = {
            "1440x960", // 3:2
            "1366x768", // WXGA
            "1280x768",
            "1520x720", // 19:9 HD
            "1488x720",
            "1280x720", // HD
            "960x720"   // 4:3
    };

    public final static String[] RESOLUTIONS_SD = {
            "924x580",  // 16:10
            "960x540",  // qHD
            "768x576",  // 4:3
            "720x576",  // 5:4
            "1014x480",
            "854x480",  // FWVGA
            "720x480",  // SD
            "640x480"   // VGA
    };

    public final static String[] RESOLUTIONS_LOW = {
            "760x360", // 19:9
            "640x360",
            "480x360", // 4:3
            "506x240",
            "426x240",
            "320x240"  // QVGA
    };

    /**
     * Sources tried in this order by findAudioSource and AudioThread; the first one that
     * initializes and returns a read is used.
     */
    public final static int[] AUDIO_SOURCES = new int[]{
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION
    };

    private Surface inputSurface = null;
    /**
     * Volatile because the audio thread checks it before writing samples; set once by startMuxer
     * on the video thread.
     */
    private volatile boolean muxerStarted = false;
    /**
     * Shared by both loops; pause, resume and stop only flip these, and the loops act on them at
     * their next iteration.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private AtomicBoolean paused = new AtomicBoolean(false);
    private int width;
    private int height;
    private int densityDpi;
    private int frameRate;
    private int bitrate;
    private Context context;
    /**
     * Cleared when no source passes findAudioSource or AudioThread cannot open a recorder; when
     * false, encodeAudioData does nothing and timestamps use only the video offset.
     */
    private boolean audioEnabled = true;
    private boolean playbackCapture;
    private String videoMime = MediaFormat.MIMETYPE_VIDEO_AVC;
    private String outputPath;
    /**
     * Both stay -1 until startMuxer adds the tracks.
     */
    private int videoTrackIndex = -1;
    private volatile int audioTrackIndex = -1;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private MediaMuxer muxer;
    private MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
    private VirtualDisplay virtualDisplay;
    private MediaProjection mediaProjection;
    /**
     * A nonzero pause stamp means that stream is paused and holds the clock value when it paused;
     * each offset accumulates the total paused time of its stream.
     */
    private volatile long pauseVideoTimeNs = 0; // nanoseconds
    private volatile long pauseAudioTimeNs = 0; // nanoseconds
    private volatile long offsetVideoTimeNs = 0; // nanoseconds
    private volatile long offsetAudioTimeNs = 0; // nanoseconds
    /**
     * Timestamp of the last written video sample; getPresentationTimeUs never returns less, so
     * timestamps do not go backwards.
     */
    private volatile long lastVideoTimeUs = 0;
    private RecorderCallback callback;
    private AudioThread audioThread = null;
    private String audioMime = "audio/mp4a-latm";

    /**
     * A frame rate outside 1..60 becomes 30, and a non-positive bitrate is derived from frame rate
     * and size; width and height are assigned first because calculateBitrate reads them.
     */
    public ScreenRecorder(int width, int height, int densityDpi, int bitrate,
                          int frameRate, MediaProjection mediaProjection, String output) {

        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.mediaProjection = mediaProjection;
        this.outputPath = output;

        stopped = new AtomicBoolean(false);
        paused = new AtomicBoolean(false);
        muxerStarted = false;

        if (frameRate <= 0 || frameRate > 60) {
            frameRate = 30;
        }
        this.frameRate = frameRate;
        if (bitrate <= 0) {
            bitrate = calculateBitrate(frameRate);
        }
        this.bitrate = bitrate;
    }

    public final void pause() {
        paused.set(true);
    }

    public final void resume() {
        paused.set(false);
    }

    /**
     * Only sets the flag; the video loop sees it, releases everything on its own thread and then
     * reports to the callback.
     */
    public final void stop() {
        stopped.set(true);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setUseMpeg4(boolean value) {
        videoMime = value ? MediaFormat.MIMETYPE_VIDEO_MPEG4 : MediaFormat.MIMETYPE_VIDEO_AVC;
    }

    public void setCallback(RecorderCallback callback) {
        this.callback = callback;
    }

    public void setAudioEnabled(boolean value) {
        audioEnabled = value;
    }

    public void setPlaybackCapture(boolean playbackCapture) {
        this.playbackCapture = playbackCapture;
    }

    public void start() {
        try {
            // If encoder or muxer setup throws IOException, everything created so far is released
            // and the error is rethrown unchecked.
            prepareEncoder();
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            release();
            throw new RuntimeException(ioe);
        }

        // Must follow prepareEncoder, because the display draws straight onto the encoder's input
        // surface created there.
        virtualDisplay = mediaProjection.createVirtualDisplay(TAG + "-display",
                width,
                height,
                densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                inputSurface,
                null,
                null);

        // The audio thread exists only when prepareEncoder created an audio encoder, which needs
        // audio enabled and a working source.
        if (audioThread == null && audioEncoder != null) {
            audioThread = new AudioThread();
            audioThread.startAudioRecording();
        }

        // start returns right away; video is drained on this new thread until stopped.
        new Thread(this::recordLoop).start();
    }

    /**
     * Drains encoded video until stopped, keeping the pause bookkeeping of the video stream, then
     * releases resources and posts the outcome to the main thread.
     */
    private void recordLoop() {
        Throwable error = null;

        try {
            while (!stopped.get()) {
                if (paused.get()) {
                    // Only the first paused iteration records the pause start; the loop then spins
                    // until resumed or stopped.
                    if (pauseVideoTimeNs < 1) {
                        pauseVideoTimeNs = System.nanoTime();
                    }
                    continue;
                }
                if (pauseVideoTimeNs > 0) {
                    // On resume the paused span is added to the offset: paused at 5 s on the clock
                    // and resumed at 8 s adds 3 s, so the next frame continues near the 5 s mark.
                    offsetVideoTimeNs += (System.nanoTime() - pauseVideoTimeNs);
                    pauseVideoTimeNs = 0;

                    Logger.info(TAG, "recordVirtualDisplay, mOffsetVideoTimeNs=" + offsetVideoTimeNs);
                }

                // Waits for the audio thread to resume as well, because getPresentationTimeUs
                // throws while either stream has a pause stamp.
                if (pauseAudioTimeNs > 0) {
                    Logger.info(TAG, "recordVirtualDisplay, mPauseAudioTimeNs=" + pauseAudioTimeNs);
                    continue;
                }

                int index = videoEncoder.dequeueOutputBuffer(videoBufferInfo, 10_000);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // wait for MediaCodec encoder is ready to encode
                    // nothing to do here because dequeueOutputBuffer already waits up to 10_000 us on each call
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should only happen once
                    startMuxer();
                } else if (index >= 0) {
                    // The buffer goes back to the encoder even when the sample is not written.
                    try {
                        writeVideoSample(videoEncoder, index, videoTrackIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        videoEncoder.releaseOutputBuffer(index, false);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends recording and is passed to the callback as the error.
            e.printStackTrace();
            error = e;
        } finally {
            // Release runs whether the loop ended by stop, by end of stream or by an exception;
            // the callback is then invoked on the main looper of the context, which is cast to
            // Service.
            release();

            if (callback != null) {
                final Throwable finalError = error;
                Handler mainHandler = new Handler(((Service) context).getMainLooper());
                mainHandler.post(() -> notifyFinished(finalError));
            }
        }
    }

    private void prepareEncoder() throws IOException {
        // COLOR_FormatSurface makes the encoder take frames from its input surface instead of
        // buffers; a key frame is requested every 5 seconds.
        MediaFormat videoFormat = MediaFormat.createVideoFormat(videoMime, width, height);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        videoEncoder = MediaCodec.createEncoderByType(videoMime);
        videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be created after configure and before start.
        inputSurface = videoEncoder.createInputSurface();
        videoEncoder.start();

        if (audioEnabled) {
            // The probe only decides whether audio is used; AudioThread picks its own source
            // later.
            int okAudioSource = findAudioSource();
            Logger.info(TAG, "prepareEncoder, okAudioSource=" + okAudioSource);
            if (okAudioSource < 0) {
                audioEnabled = false;

                // Shows the busy-microphone warning on the UI thread of whichever kind of context
                // was set; with no context, audio is dropped without a warning.
                try {
                    if (context != null) {
                        if (context instanceof Service) {
                            Handler mainHandler = new Handler(((Service) context).getMainLooper());
                            mainHandler.post(this::showMicBusyToastOnService);
                        } else if (context instanceof Activity) {
                            ((Activity) context).runOnUiThread(this::showMicBusyToastOnActivity);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // 44.1 kHz mono AAC-LC at 128 kbps, matching the 16-bit mono PCM that AudioThread
                // records at 44100 Hz.
                MediaFormat audioFormat = MediaFormat.createAudioFormat(audioMime, 44100, 1);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
                audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

                audioEncoder = MediaCodec.createEncoderByType(audioMime);
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioEncoder.start();
            }
        }
    }

    private void release() {
        // Setting stopped first makes the audio loop exit and release its recorder. Each resource
        // is freed in its own try so one failure does not leave later ones open, and muxer.stop
        // throws when the muxer was never started, which is caught here.
        stopped.set(true);

        if (videoEncoder != null) {
            try {
                videoEncoder.stop();
                videoEncoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoEncoder = null;
        }

        if (audioEncoder != null) {
            try {
                audioEncoder.stop();
                audioEncoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioEncoder = null;
        }

        // Only the reference is dropped; the audio loop stops and releases its AudioRecord itself
        // once it sees stopped.
        if (audioThread != null) {
            audioThread = null;
        }

        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            virtualDisplay = null;
        }

        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }

        if (muxer != null) {
            try {
                muxer.stop();
                muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            muxer = null;
        }
    }

    /**
     * A second call throws. Every track must be added before muxer.start, so the audio track is
     * added here from the audio encoder's current output format whenever an audio encoder exists.
     */
    private void startMuxer() {
        if (muxerStarted) {
            throw new IllegalStateException("output format already changed!");
        }
        MediaFormat format = videoEncoder.getOutputFormat();

        videoTrackIndex = muxer.addTrack(format);
        if (audioEncoder != null) {
            format = audioEncoder.getOutputFormat();
            audioTrackIndex = muxer.addTrack(format);
        }
        muxer.start();
        muxerStarted = true;
    }

    private int calculateBitrate(int frameRate) {
        float bitsPerPixel = 0.25f;
        // For 1280x720 at 30 fps: 30 * 0.25 * 1280 * 720 = 6,912,000 bits per second, logged as
        // about 6.59 Mbps.
        int calculatedBitrate = (int) (frameRate * bitsPerPixel * width * height);
        float bitrateMbps = calculatedBitrate / 1024F / 1024F;
        Logger.info(TAG, String.format("bitrate=%5.2f[Mbps]", bitrateMbps));
        return calculatedBitrate;
    }

    /**
     * Tries each source with 44.1 kHz mono 16-bit PCM and the minimum buffer; a source is accepted
     * if the recorder initializes and one read returns zero or more bytes. The recorder is
     * released either way, and -1 means none worked, which cannot collide with a source constant
     * since those are not negative.
     */
    private static int findAudioSource() {
        AudioRecord audioRecord;
        int sampleRate = 44100;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        byte[] audioData = new byte[bufferSize];

        for (int i = 0; i < AUDIO_SOURCES.length; i++) {
            audioRecord = null;
            try {
                audioRecord = new AudioRecord(AUDIO_SOURCES[i], sampleRate, channelConfig, audioFormat, bufferSize);
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                    audioRecord = null;
                }
            } catch (Exception ignored) {
            }
            if (audioRecord == null) {
                continue;
            }
            try {
                audioRecord.startRecording();
                int status = audioRecord.read(audioData, 0, bufferSize);
                if (status >= 0) {
                    try {
                        audioRecord.release();
                    } catch (Exception ignored) {
                    }
                    return AUDIO_SOURCES[i];
                } else {
                    throw new Exception("Can not use audio source " + AUDIO_SOURCES[i] + " , error is " + status);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    audioRecord.release();
                } catch (Exception ignored) {

                }
            }
        }

        return -1;
    }

    /**
     * encode data from byte buffer
     */
    private void encodeAudioData(byte[] data, int dataLen, long presentationTimeUs) throws Exception {
        if (!audioEnabled) {
            return;
        }

        ByteBuffer[] inputBuffers = audioEncoder.getInputBuffers();

        int inputBufferIndex, outputBufferIndex, offset = 0;
        int chunkSize;

        while (!stopped.get() && offset < dataLen) {
            inputBufferIndex = audioEncoder.dequeueInputBuffer(10_000);
            // A negative index means no input buffer freed up within 10 ms; nothing is queued and
            // the output drain still runs.
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();

                chunkSize = inputBuffer.remaining();
                if (offset + chunkSize >= dataLen) {
                    chunkSize = dataLen - offset;
                }

                if (chunkSize > 0 && data != null) {
                    inputBuffer.put(data, offset, chunkSize);
                }
                offset += chunkSize;

                if (dataLen <= 0) {
                    // send EOS
                    audioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    break;
                } else {
                    audioEncoder.queueInputBuffer(inputBufferIndex, 0, chunkSize,
                            presentationTimeUs, 0);
                }
            }

            outputBufferIndex = audioEncoder.dequeueOutputBuffer(audioBufferInfo, 10_000);
            // Format-change and try-again indices are ignored here; the muxer is started only from
            // the video loop.
            if (outputBufferIndex >= 0) {
                try {
                    writeAudioSample(audioEncoder, outputBufferIndex, audioTrackIndex);
                } finally {
                    audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                }
            }
        }
    }

    /**
     * Codec config buffers are not written, since the muxer takes that data from the track format.
     * The encoder's timestamp is replaced by the shared clock moved back 120 ms, and samples are
     * dropped until the muxer has started; the caller returns the buffer in its finally.
     */
    private void writeAudioSample(MediaCodec codec, int index, int trackIndex) throws Exception {
        ByteBuffer outputBuffer = codec.getOutputBuffer(index);
        if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            audioBufferInfo.size = 0;
        }
        if (audioBufferInfo.size == 0) {
            outputBuffer = null;
        }

        audioBufferInfo.presentationTimeUs = getPresentationTimeUs() - 120000L;
        if (outputBuffer != null) {
            if (!muxerStarted) {
                return;
            }

            outputBuffer.position(audioBufferInfo.offset);
            outputBuffer.limit(audioBufferInfo.offset + audioBufferInfo.size);
            muxer.writeSampleData(trackIndex, outputBuffer, audioBufferInfo);

            if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                stopped.set(true);
            }
        }
    }

    /**
     * Stamps the frame with the shared clock rather than the encoder's value and drops it until
     * the muxer starts; lastVideoTimeUs moves only when a frame is written.
     */
    private void writeVideoSample(MediaCodec codec, int index, int trackIndex) throws Exception {
        ByteBuffer encodedData = codec.getOutputBuffer(index);

        videoBufferInfo.presentationTimeUs = getPresentationTimeUs();
        if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            videoBufferInfo.size = 0;
        }
        if (videoBufferInfo.size == 0) {
            encodedData = null;
        }
        if (encodedData != null) {
            if (!muxerStarted) {
                return;
            }

            encodedData.position(videoBufferInfo.offset);
            encodedData.limit(videoBufferInfo.offset + videoBufferInfo.size);
            muxer.writeSampleData(trackIndex, encodedData, videoBufferInfo);
            lastVideoTimeUs = videoBufferInfo.presentationTimeUs;

            if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                stopped.set(true);
            }
        }
    }

    /**
     * Throws while either stream is paused. With audio on, it subtracts the smaller of the two
     * paused offsets, otherwise only the video offset, then converts nanoseconds to microseconds
     * and lifts the result to lastVideoTimeUs if lower: with t 1,000,000 and last 1,000,500 it
     * returns 1,000,500.
     */
    private long getPresentationTimeUs() throws Exception {
        if (pauseVideoTimeNs > 0 || pauseAudioTimeNs > 0) {
            throw new Exception("Time is incorrect. mPauseVideoTimeNs=" + pauseVideoTimeNs + ", mPauseAudioTimeNs=" + pauseAudioTimeNs);
        }

        long t = (System.nanoTime() - Math.min(offsetAudioTimeNs, offsetVideoTimeNs)) / 1000;
        if (!audioEnabled) {
            t = (System.nanoTime() - offsetVideoTimeNs) / 1000;
        }
        return (t < lastVideoTimeUs) ? t + (lastVideoTimeUs - t) : t;
    }

    /**
     * Both toast helpers show the same warning; a failure to show it is only printed.
     */
    private void showMicBusyToastOnService() {
        try {
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.warning_mic_busy), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMicBusyToastOnActivity() {
        try {
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.warning_mic_busy), Toast.LENGTH_SHORT).show();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Runs on the main thread; a null error means the loop ended without an exception.
     */
    private void notifyFinished(Throwable error) {
        if (error == null) {
            callback.onSuccess();
        } else {
            callback.onError(error);
        }
    }

    /**
     * Receives one call on the main thread after the recorder has released its resources.
     */
    public interface RecorderCallback {

        void onSuccess();

        void onError(Throwable throwable);

    }

    /**
     * Owns the AudioRecord; startAudioRecording opens and tests it on the thread that called
     * start, then hands it to recordAudioLoop on a new thread.
     */
    private final class AudioThread {

        AudioRecord audioRecord = null;

        // encoding loop
        private void recordAudioLoop(byte[] recordBuffer, int bufferSize) {
            try {
                while (!stopped.get()) {
                    if (paused.get()) {
                        if (pauseAudioTimeNs < 1) {
                            pauseAudioTimeNs = System.nanoTime();
                        }
                        continue;
                    }

                    if (pauseAudioTimeNs > 0) {
                        // Adds the paused span to the audio offset; getPresentationTimeUs later
                        // subtracts the smaller of the two offsets.
                        offsetAudioTimeNs += (System.nanoTime() - pauseAudioTimeNs);
                        pauseAudioTimeNs = 0;

                        Logger.info(TAG, "mOffsetAudioTimeNs=" + offsetAudioTimeNs);
                    }

                    if (pauseVideoTimeNs > 0) {
                        Logger.info(TAG, "AudioThread, mPauseVideoTimeNs=" + pauseVideoTimeNs);
                        continue;
                    }

                    int readBytes = audioRecord.read(recordBuffer, 0, bufferSize);

                    // Reads that return nothing or an error, or arrive after stop, are skipped;
                    // encoding errors are printed and the loop goes on.
                    if (readBytes > 0 && !stopped.get()) {
                        try {
                            // set audio data to encoder
                            encodeAudioData(recordBuffer, readBytes, getPresentationTimeUs());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                // The recorder is stopped and released whenever the loop exits, including by
                // exception.
                audioRecord.stop();
                audioRecord.release();
            }
        }

        /**
         * Tries sources in order until one records; the first read both checks the source and is
         * encoded at once. If none works, audio is disabled and no loop thread starts.
         */
        public void startAudioRecording() {
            final int bufferSize = AudioRecord.getMinBufferSize(44100,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            byte[] recordBuffer = new byte[bufferSize];

            for (int i = 0; i < AUDIO_SOURCES.length; i++) {
                audioRecord = null;
                try {
                    // On Android Q and later with playback capture on, the recorder captures
                    // playback audio with media, game or unknown usage through the projection
                    // instead of a source, so every pass builds the same recorder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mediaProjection != null && playbackCapture) {
                        AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                                .build();
                        AudioFormat audioFormat = new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(44100)
                                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                .build();

                        audioRecord = new AudioRecord.Builder()
                                .setAudioFormat(audioFormat)
                                .setBufferSizeInBytes(bufferSize)
                                .setAudioPlaybackCaptureConfig(config)
                                .build();
                    } else {
                        audioRecord = new AudioRecord(AUDIO_SOURCES[i], 44100,
                                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    }
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        audioRecord.release();
                        audioRecord = null;
                    }
                } catch (Exception ignored) {
                    audioRecord = null;
                }
                if (audioRecord == null) {
                    continue;
                }
                try {
                    audioRecord.startRecording();
                    int status = audioRecord.read(recordBuffer, 0, bufferSize);
                    // A negative read marks the source unusable; the recorder is released and the
                    // next source is tried.
                    if (status < 0) {
                        throw new Exception("Can not use audio source " + AUDIO_SOURCES[i] + " , error is " + status);
                    }

                    if (status > 0 && !stopped.get()) {
                        try {
                            encodeAudioData(recordBuffer, status, getPresentationTimeUs());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (audioRecord != null) {
                        try {
                            audioRecord.release();
                        } catch (Exception ignored) {
                        }
                        audioRecord = null;
                    }
                }
            }

            if (audioRecord != null) {
                new Thread(() -> recordAudioLoop(recordBuffer, bufferSize)).start();
            } else {
                // Turning audio off here makes encodeAudioData a no-op and switches
                // getPresentationTimeUs to the video offset alone.
                audioEnabled = false;
            }
        }
    }

}
