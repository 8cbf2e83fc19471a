package app.media;

import android.util.Pair;

import com.bigd.aacenc.AACEncoder;
import com.bigd.mp3.Mp3Utils;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceViaHeapImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

public class Mp4Trimmer {

    /**
     * Returns null on OutOfMemoryError. Other exceptions are rethrown unchecked through
     * SneakyThrows.
     */
    @SneakyThrows
    public static File merge(File videoFile, File audioFile, File outFile) {
        try {
            //open input files
            Movie video = MovieCreator.build(new FileDataSourceViaHeapImpl(videoFile.getAbsolutePath()));
            Movie audio = MovieCreator.build(new FileDataSourceViaHeapImpl(audioFile.getAbsolutePath()));
            Movie[] inMovies = new Movie[2];
            inMovies[0] = video;
            inMovies[1] = audio;

            //get tracks
            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();

            // All sound tracks of both files become one appended audio track, and all video tracks
            // become one appended video track. The first file's samples come first in each.
            for (Movie m : inMovies) {
                for (Track t : m.getTracks()) {
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }
            Movie result = new Movie();
            //add to new movie
            if (audioTracks.size() > 0) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            //build new mp4 movie
            Container out = new DefaultMp4Builder().build(result);

            //save to new mp4 file
            try (FileOutputStream fos = new FileOutputStream(outFile); FileChannel fc = fos.getChannel()) {
                out.writeContainer(fc);
            }
            return outFile;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sync sample numbers are 1-based and must be sorted for the binary search. With sync times 0,
     * 2 and 4 and a time of 3, the result is 2, or 4 when toEnd is set. A time of 5 returns 4, or 5
     * when toEnd is set, since no sync sample follows it.
     */
    private static double findSyncSampleTime(Track track, double time, boolean toEnd) {
        long currentSample = 0;
        double currentTime = 0;

        double[] stime = new double[track.getSyncSamples().length];

        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];

            if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                // samples always start with 1 but we start with zero therefore +1
                stime[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
            }
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            currentSample++;

        }

        double previous = 0;
        for (double timeOfSyncSample : stime) {
            if (timeOfSyncSample > time) {
                return toEnd ? timeOfSyncSample : previous;
            }
            previous = timeOfSyncSample;
        }
        return toEnd ? time : stime[stime.length - 1];
    }

    private static Pair<File, Track> transcodeMp3(File input) throws IOException {
        // The decoder and encoder are set up in this order and released in reverse after the loop.
        // The AAC output is written next to the input as "<name>.aac".
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(input), 8 * 1024);
        Mp3Utils.initializeDecoder();
        Mp3Utils.configureDecoder(bis);
        int delay = Mp3Utils.getDecoderDelay();
        int padding = Mp3Utils.getDecoderPadding();
        int FRAME_SIZE = Mp3Utils.getDecoderFrameSize();
        int totalFrames = Mp3Utils.getDecoderTotalFrames();

        short[] decodedDataLeft = new short[1152];
        short[] decodedDataRight = new short[1152];
        // When the decoder reports neither value, fixed defaults apply. Otherwise each reported
        // value is shifted by the same constant, and a missing one becomes 0.
        if (delay <= -1 && padding <= -1) {
            delay = 1105;
            padding = 0;
        } else {
            delay = delay > -1 ? delay + 529 : 0;
            padding = padding > -1 ? padding - 529 : 0;
        }
        File output = new File(input.getParentFile(), input.getName() + ".aac");
        AACEncoder aacencoder = new AACEncoder();
        aacencoder.init(Mp3Utils.getDecoderBitrate(),
                Mp3Utils.getDecoderChannels(),
                Mp3Utils.getDecoderSampleRate(),
                16,
                output.getAbsolutePath());
        ByteBuffer encOutBytes = ByteBuffer.allocate(4);
        // PCM shorts go to the encoder as little-endian bytes.
        encOutBytes.order(ByteOrder.LITTLE_ENDIAN);

        ByteBuffer monoBytes = ByteBuffer.allocate(1152 * 2);
        monoBytes.order(ByteOrder.LITTLE_ENDIAN);

        short encInBuffer[] = new short[2];
        int outframes = 0;
        int inframe;
        while ((inframe = Mp3Utils.decodeFrame(bis, decodedDataLeft, decodedDataRight)) >= 0) {
            delay -= delay < inframe ? delay : inframe;

            outframes += inframe / FRAME_SIZE;
            // Near the last frames, padding is taken off inframe so the trailing samples are not
            // encoded.
            if (padding > 1152 && outframes + 2 > totalFrames) {
                padding -= 1152;
                inframe -= padding;
                padding = 1152;
            } else if (outframes == totalFrames && inframe == 0) {
                inframe -= padding;
            }
            // Each encode call gets 4 bytes holding one left/right pair.
            if (Mp3Utils.getDecoderChannels() == 2) {
                // stereo: encode one interleaved left/right sample pair at a time
                for (int i = 0; i < inframe; i++) {

                    ((Buffer) encOutBytes).clear();
                    encInBuffer[0] = decodedDataLeft[i];
                    encInBuffer[1] = decodedDataRight[i];
                    encOutBytes.asShortBuffer().put(encInBuffer);

                    aacencoder.encode(encOutBytes.array());
                }
            } else {
                ((Buffer) monoBytes).clear();
                // Mono copies up to 1152 samples into the 2304-byte buffer and passes only the
                // bytes of those samples.
                monoBytes.asShortBuffer().put(decodedDataLeft, 0, inframe);

                aacencoder.encode(Arrays.copyOf(monoBytes.array(), inframe * 2));
            }
        }
        aacencoder.uninit();
        bis.close();
        Mp3Utils.closeDecoder();
        Track track = new AACTrackImpl(new FileDataSourceViaHeapImpl(output));
        return new Pair<File, Track>(output, track);
    }

    @SneakyThrows
    public static File removeSegment(File videoFile, File outFile, long startTime, long endTime, long duration) {
        if (startTime <= 0) {
            return trim(videoFile, outFile, endTime, duration);
        }

        if (endTime >= duration) {
            return trim(videoFile, outFile, 0, startTime);
        }


        // The temporary pieces sit beside the input. The finally block deletes them even when null
        // is returned on OutOfMemoryError.
        File tmp1 = new File(videoFile.getParentFile(), videoFile.getName() + "_tmp1");
        File tmp2 = new File(videoFile.getParentFile(), videoFile.getName() + "_tmp2");
        try {
            trim(videoFile, tmp1, 0, startTime);
            trim(videoFile, tmp2, endTime, duration);
            // merge appends tmp2's tracks after tmp1's, joining the kept parts; its null on
            // OutOfMemoryError is handed on.
            outFile = merge(tmp1, tmp2, outFile);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            tmp1.delete();
            tmp2.delete();
        }
        return outFile;
    }

    public static File combineAudioVideo(File videoFile, File audioFile, File outFile) throws IOException {
        Movie video = MovieCreator.build(new FileDataSourceViaHeapImpl(videoFile.getAbsolutePath()));
        Track audioTrack = null;
        Pair<File, Track> result = null;
        List<Track> tracks = new ArrayList<Track>();

        Track videoTrack = null;

        // Every non-sound track of the video file is kept, so its own audio is replaced.
        for (Track track : video.getTracks()) {
            if (!"soun".equals(track.getHandler())) {
                tracks.add(track);
            }
            if ("vide".equals(track.getHandler())) {
                videoTrack = track;
            }
        }

        // The extension decides how the audio is read: .mp4 takes its first sound track, .mp3 is
        // transcoded to a temporary AAC file, and anything else is read as a raw AAC stream.
        if (audioFile.getAbsolutePath().endsWith(".mp4")) {
            Movie audio = MovieCreator.build(new FileDataSourceViaHeapImpl(audioFile.getAbsolutePath()));
            for (Track track : audio.getTracks()) {
                if ("soun".equals(track.getHandler())) {
                    audioTrack = track;
                    break;
                }
            }
        } else if (audioFile.getAbsolutePath().endsWith(".mp3")) {

            result = transcodeMp3(audioFile);

            if (result != null && result.second != null) {
                audioTrack = result.second;
            }
        } else {
            audioTrack = new AACTrackImpl(new FileDataSourceViaHeapImpl(audioFile));
        }

        // The audio input must yield a sound track, because a null audioTrack throws here.
        double audioDuration = (double) audioTrack.getDuration() / audioTrack.getTrackMetaData().getTimescale();
        double videoDuration = videoTrack != null ? (double) videoTrack.getDuration() / videoTrack.getTrackMetaData().getTimescale() : 0;

        double startTime1 = 0;
        double endTime1 = videoDuration;

        // Audio is added whole when there is no video track or when it is no longer than the
        // video.
        if (videoTrack == null || !(audioDuration > videoDuration)) {
            tracks.add(audioTrack);
        } else {
            // audio is longer than the video: crop it to the video's length
            if (audioTrack.getSyncSamples() != null && audioTrack.getSyncSamples().length > 0) {
                startTime1 = findSyncSampleTime(audioTrack, startTime1, false);
                endTime1 = findSyncSampleTime(audioTrack, endTime1, true);
            }

            long currentSample = 0;
            double currentTime = 0;
            long startSample1 = -1;
            long endSample1 = -1;
            double lastTime = -1.0;

            for (int i = 0; i < audioTrack.getSampleDurations().length; i++) {
                long delta = audioTrack.getSampleDurations()[i];


                // The lastTime check makes only samples with a later start time move the indices.
                // After the loop, startSample1 is the last sample starting at or before
                // startTime1, and endSample1 is the last one starting at or before endTime1.
                if (currentTime > lastTime && currentTime <= startTime1) {
                    // current sample is still before the new starttime
                    startSample1 = currentSample;
                }
                if (currentTime > lastTime && currentTime <= endTime1) {
                    // current sample is after the new start time and still before the new endtime
                    endSample1 = currentSample;
                }
                lastTime = currentTime;
                currentTime += (double) delta / (double) audioTrack.getTrackMetaData().getTimescale();
                currentSample++;
            }
            Track cropped = new CroppedTrack(audioTrack, startSample1, endSample1);

            tracks.add(cropped);
        }
        Movie combined = new Movie();
        // addTrack gives a track whose id is taken the next free one.
        for (Track track : tracks) {
            combined.addTrack(track);
        }

        Container out = new DefaultMp4Builder().build(combined);

        try (FileOutputStream fos = new FileOutputStream(outFile); FileChannel fc = fos.getChannel()) {
            out.writeContainer(fc);
        } finally {
            // The transcoded AAC file is deleted only after the output has been written from it, or
            // has failed to be.
            if (result != null && result.first != null) {
                result.first.delete();
            }
        }

        return outFile;
    }

    /**
     * The argument is in milliseconds. 3725000 gives "1:02:05" and 65000 gives "01:05".
     */
    public static String formatTime(int milliseconds) {
        int seconds = milliseconds / 1000;
        int sec = seconds % 60;
        int min = (seconds / 60) % 60;
        int hour = seconds / 3600;
        Formatter formatter = new Formatter();
        return hour > 0 ? formatter.format("%d:%02d:%02d", hour, min, sec).toString() : formatter.format("%02d:%02d", min, sec).toString();
    }

    @SneakyThrows
    public static File trim(File videoFile, File outFile, long startTime, long endTime) {
        Movie movie = MovieCreator.build(new FileDataSourceViaHeapImpl(videoFile.getAbsolutePath()));

        List<Track> tracks = movie.getTracks();
        movie.setTracks(new LinkedList<Track>());
        // remove all tracks we will create new tracks from the old

        double startTime1 = startTime / 1000.0;
        double endTime1 = endTime / 1000.0;

        boolean timeCorrected = false;

        // Here we try to find a track that has sync samples. Since we can only start decoding
        // at such a sample we SHOULD make sure that the start of the new fragment is exactly
        // such a frame
        for (Track track : tracks) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                // Only one track may move the cut times, and every track is then cropped to those
                // same times.
                if (timeCorrected) {
                    // This exception here could be a false positive in case we have multiple tracks
                    // with sync samples at exactly the same positions. E.g. a single movie containing
                    // multiple qualities of the same video (Microsoft Smooth Streaming file)

                    throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");

                }
                // The start moves back to the sync sample at or before it, and the end moves
                // forward to the next sync sample, if there is one.
                startTime1 = findSyncSampleTime(track, startTime1, false);
                endTime1 = findSyncSampleTime(track, endTime1, true);
                timeCorrected = true;
            }
        }


        for (Track track : tracks) {
            long currentSample = 0;
            double currentTime = 0;
            long startSample1 = -1;
            long endSample1 = -1;
            double lastTime = -1.0;

            for (int i = 0; i < track.getSampleDurations().length; i++) {
                long delta = track.getSampleDurations()[i];


                // startSample1 ends as the last sample starting at or before startTime1, and
                // endSample1 as the last starting at or before endTime1. A sample with no later
                // start time than the previous one is skipped.
                if (currentTime > lastTime && currentTime <= startTime1) {
                    // current sample is still before the new starttime
                    startSample1 = currentSample;
                }
                if (currentTime > lastTime && currentTime <= endTime1) {
                    // current sample is after the new start time and still before the new endtime
                    endSample1 = currentSample;
                }
                lastTime = currentTime;
                currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                currentSample++;

            }
            Track cropped = new CroppedTrack(track, startSample1, endSample1);
            movie.addTrack(new AppendTrack(cropped));
        }
        // The parent directories and the file are created before the stream opens on it.
        outFile.getParentFile().mkdirs();
        if (!outFile.exists()) {
            outFile.createNewFile();
        }

        Container out = new DefaultMp4Builder().build(movie);

        try (FileOutputStream fos = new FileOutputStream(outFile); FileChannel fc = fos.getChannel()) {
            out.writeContainer(fc);
        }

        return outFile;
    }

}
