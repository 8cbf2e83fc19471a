package com.bigd.aacenc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the app's native AAC encoder (outside code that can't be had). It hands the
 * encoding on to Android's MediaCodec AAC encoder and writes ADTS frames to the output file.
 */
public class AACEncoder {
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private MediaCodec codec;
    private FileOutputStream out;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int channels, sampleRate;
    private long samplesQueued;

    public void init(int bitrate, int channels, int sampleRate, int bitsPerSample, String outputPath) throws IOException {
        this.channels = channels;
        this.sampleRate = sampleRate;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        out = new FileOutputStream(outputPath);
    }

    /** Takes 16-bit little-endian PCM, interleaved when stereo. */
    public void encode(byte[] pcm) throws IOException {
        pending.write(pcm);
        if (pending.size() >= 4096) {
            feed(false);
        }
    }

    public void uninit() throws IOException {
        feed(true);
        codec.stop();
        codec.release();
        out.close();
    }

    private void feed(boolean endOfStream) throws IOException {
        byte[] data = pending.toByteArray();
        pending.reset();
        int offset = 0;
        while (offset < data.length || endOfStream) {
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(index);
                int size = Math.min(buffer.remaining(), data.length - offset);
                buffer.put(data, offset, size);
                long timeUs = samplesQueued * 1000000L / sampleRate;
                samplesQueued += size / (2 * channels);
                offset += size;
                boolean last = endOfStream && offset >= data.length;
                codec.queueInputBuffer(index, 0, size, timeUs, last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                if (last) {
                    break;
                }
            }
            drain(false);
        }
        if (endOfStream) {
            drain(true);
        }
    }

    private void drain(boolean untilEnd) throws IOException {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 10000);
            if (index >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    byte[] frame = new byte[info.size];
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    buffer.position(info.offset);
                    buffer.get(frame);
                    out.write(adtsHeader(frame.length + 7));
                    out.write(frame);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !untilEnd) {
                return;
            }
        }
    }

    private byte[] adtsHeader(int length) {
        int rateIndex = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                rateIndex = i;
            }
        }
        int profile = 2;
        return new byte[]{
                (byte) 0xFF, (byte) 0xF1,
                (byte) (((profile - 1) << 6) + (rateIndex << 2) + (channels >> 2)),
                (byte) (((channels & 3) << 6) + (length >> 11)),
                (byte) ((length & 0x7FF) >> 3),
                (byte) (((length & 7) << 5) + 0x1F),
                (byte) 0xFC};
    }
}
