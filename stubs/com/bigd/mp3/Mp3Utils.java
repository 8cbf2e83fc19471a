package com.bigd.mp3;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Stand-in for the app's native MP3 decoder (outside code that can't be had). It hands the
 * decoding on to JLayer and keeps one stream at a time, as the original static API does.
 */
public class Mp3Utils {
    private static Bitstream bitstream;
    private static Decoder decoder;
    private static Header pendingHeader;
    private static int channels, sampleRate, bitrate, frameSize, totalFrames;

    public static void initializeDecoder() {
        decoder = new Decoder();
        bitstream = null;
        pendingHeader = null;
    }

    /**
     * Reads the first frame header for the stream's format; that frame is decoded next.
     */
    public static void configureDecoder(InputStream in) throws IOException {
        int streamSize = in.available();
        bitstream = new Bitstream(in);
        try {
            pendingHeader = bitstream.readFrame();
        } catch (JavaLayerException e) {
            throw new IOException(e);
        }
        if (pendingHeader == null) {
            throw new IllegalArgumentException("no MP3 frame");
        }
        channels = pendingHeader.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
        sampleRate = pendingHeader.frequency();
        bitrate = pendingHeader.bitrate();
        frameSize = pendingHeader.version() == Header.MPEG1 ? 1152 : 576;
        totalFrames = pendingHeader.max_number_of_frames(streamSize);
    }

    /**
     * Decodes the next frame into the two channels and returns the samples per channel, or -1 at
     * the end of the stream.
     */
    public static int decodeFrame(InputStream in, short[] left, short[] right) throws IOException {
        SampleBuffer output;
        try {
            Header header = pendingHeader != null ? pendingHeader : bitstream.readFrame();
            pendingHeader = null;
            if (header == null) {
                return -1;
            }
            output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            bitstream.closeFrame();
        } catch (JavaLayerException e) {
            throw new IOException(e);
        }
        short[] samples = output.getBuffer();
        int count = output.getBufferLength() / channels;
        for (int i = 0; i < count; i++) {
            left[i] = samples[i * channels];
            right[i] = samples[i * channels + channels - 1];
        }
        return count;
    }

    /** The encoder delay of a LAME tag; JLayer reads none, so -1. */
    public static int getDecoderDelay() {
        return -1;
    }

    /** The encoder padding of a LAME tag; JLayer reads none, so -1. */
    public static int getDecoderPadding() {
        return -1;
    }

    public static int getDecoderFrameSize() {
        return frameSize;
    }

    public static int getDecoderTotalFrames() {
        return totalFrames;
    }

    public static int getDecoderBitrate() {
        return bitrate;
    }

    public static int getDecoderChannels() {
        return channels;
    }

    public static int getDecoderSampleRate() {
        return sampleRate;
    }

    public static void closeDecoder() throws IOException {
        try {
            if (bitstream != null) {
                bitstream.close();
            }
        } catch (JavaLayerException e) {
            throw new IOException(e);
        }
        bitstream = null;
    }
}
