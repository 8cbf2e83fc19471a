/*
 * Builds and writes the RTMP messages of a publishing session, reads incoming messages, and holds
 * the state those messages share. Callers set the app name, server URL, stream key, and audio and
 * video settings before connecting. sendConnect, sendPublishSetup, sendPublish and sendCloseStream
 * each take the next transaction id and record it with the command name in the RtmpStats history,
 * which readMessage also passes to the message reader. streamId, startTimestamp and startNanoTime
 * arrive through setters and are stamped into later messages. reset zeroes the counters and the
 * history while keeping the configuration.
 */
package rtmp.commands;

import android.util.Log;

import app.rtmp.command.CommandAmf0Message;
import amf.AmfConnectObject;
import amf.AmfNull;
import amf.AmfObject;
import amf.AmfString;
import flv.FlvPacket;
import usercontrol.PingEvent;
import usercontrol.PongMessage;
import dataframe.MetadataDataFrame;
import session.RtmpConfig;
import session.RtmpStats;

import com.pedro.rtmp.rtmp.chunk.ChunkStreamId;
import com.pedro.rtmp.rtmp.chunk.ChunkType;
import com.pedro.rtmp.rtmp.message.RtmpMessage;
import com.pedro.rtmp.rtmp.message.control.Type;
import com.pedro.rtmp.rtmp.message.h_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommandsManager {

    @NotNull
    private final String TAG = "CommandsManager";

    @NotNull
    private final RtmpStats history = new RtmpStats(null, null, 3, null);

    /**
     * Chunk size used to split incoming messages; starts at 128 and changes only through
     * setReadChunkSize.
     */
    private int readChunkSize = 128;

    /**
     * Pre-incremented by each command, so the first command after reset uses id 1.
     */
    private int transactionId;

    /**
     * In whole seconds, subtracted from the current epoch second by elapsedSeconds.
     */
    private int startTimestamp;

    /**
     * Subtracted from System.nanoTime()/1000, so it must hold microseconds despite its name.
     */
    private long startNanoTime;

    @NotNull
    private String appName = "";

    @NotNull
    private String streamKey = "";

    private int streamId = 0;
    private boolean started = false;
    @Nullable
    private String sessionId;

    private int videoWidth = 640;

    private int videoHeight = 480;

    private int frameRate = 30;

    private int audioSampleRate = 44100;

    /**
     * When true, media packets get timestamps recomputed from startNanoTime; otherwise each packet
     * keeps its own timestamp.
     */
    private boolean useTimestamps = false;

    private boolean hasAudio = false;

    private boolean hasVideo = false;

    @NotNull
    private String streamName = "";

    @NotNull
    private String serverUrl = "";

    private boolean stereo = true;

    private int port = 1935;

    @Nullable
    private String errorMessage;

    /**
     * With startTimestamp 1000 and currentTimeMillis 1005500, this gives 1005 - 1000 = 5. After
     * reset startTimestamp is 0, so the result is whole epoch seconds until a start is set.
     */
    private final int elapsedSeconds() {
        return (int) (System.currentTimeMillis() / 1000 - this.startTimestamp);
    }

    public final boolean isHasVideo() {
        return this.hasVideo;
    }

    @NotNull
    public final String getAppName() {
        return this.appName;
    }

    @NotNull
    public final String getStreamName() {
        return this.streamName;
    }

    @NotNull
    public final String getStreamKey() {
        return this.streamKey;
    }

    public final void setStreamKey(@NotNull String streamKey) {
        this.streamKey = streamKey;
    }


    @Nullable
    public final String getSessionId() {
        return this.sessionId;
    }

    public final boolean isHasAudio() {
        return this.hasAudio;
    }

    public final void setReadChunkSize(int readChunkSize) {
        this.readChunkSize = readChunkSize;
    }

    @NotNull
    public final RtmpStats getCommandHistory() {
        return this.history;
    }

    @NotNull
    public final RtmpMessage readMessage(@NotNull InputStream input) throws IOException {
        // Reads one whole message, using the current chunk size and the history, before recording
        // and logging it.
        RtmpMessage message = RtmpMessage.b.c(input, this.readChunkSize, this.history);
        this.history.recordRead(message.a());
        Log.i(TAG, "read " + message);
        return message;
    }

    @NotNull
    public final String getServerUrl() {
        return this.serverUrl;
    }

    public final boolean isStarted() {
        return this.started;
    }

    @Nullable
    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final void reset() {
        // Chained zeroing, with the int 0 widened for the long startNanoTime; chunk size, names,
        // URL, port and media flags survive reset.
        this.startNanoTime = this.startTimestamp = this.streamId = this.transactionId = 0;
        this.history.reset();
    }

    public final void setAppName(@NotNull String appName) {
        this.appName = appName;
    }

    public final void setStreamName(@NotNull String streamName) {
        this.streamName = streamName;
    }

    public final void setServerUrl(@NotNull String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public final int getPort() {
        return this.port;
    }

    public final void setPort(int port) {
        this.port = port;
    }

    public final int sendVideoPacket(@NotNull FlvPacket flvPacket, @NotNull OutputStream out) throws IOException {
        if(useTimestamps) {
            // Example: nanoTime 5000000000 gives 5000000 µs; with startNanoTime 2000000 the
            // difference is 3000000 µs, or 3000 ms after dividing by 1000.
            flvPacket.setTimestamp((System.nanoTime() / 1000L - startNanoTime) / 1000);
        }
        // Tagged with the current streamId; flushing right after both writes sends each frame at
        // once.
        RtmpMessage message = new com.pedro.rtmp.rtmp.message.d_2(flvPacket, streamId);
        message.h(out);
        message.g(out);
        out.flush();
        return message.a().e();
    }

    public final int sendAudioPacket(@NotNull FlvPacket flvPacket, @NotNull OutputStream out) throws IOException {
        if (this.useTimestamps) {
            flvPacket.setTimestamp((System.nanoTime() / 1000L - this.startNanoTime) / 1000);
        }
        // Identical to the video path apart from the message class used.
        RtmpMessage message = new h_2(flvPacket, streamId);
        message.h(out);
        message.g(out);
        out.flush();
        return message.a().e();
    }

    /**
     * Sends three commands in a fixed order, each using the next transaction id (for example 2, 3
     * and 4 after connect used 1). Only the final flush pushes them out, so the first two wait in
     * any buffering stream until then.
     */
    public final void sendPublishSetup(@NotNull OutputStream out) throws IOException {
        CommandAmf0Message command;

        command = new CommandAmf0Message("releaseStream", ++this.transactionId, this.elapsedSeconds(), this.streamId, new com.pedro.rtmp.rtmp.message.e_2(ChunkType.TYPE_0, ChunkStreamId.OVER_STREAM.b()));
        // A null command object comes first, followed by the stream key.
        command.i(new AmfNull());
        command.i(new AmfString(this.streamKey));
        command.h(out);
        command.g(out);
        this.history.recordCommand(this.transactionId, "releaseStream");
        Log.i(TAG, "send " + command);

        command = new CommandAmf0Message("FCPublish", ++this.transactionId, this.elapsedSeconds(), this.streamId, new com.pedro.rtmp.rtmp.message.e_2(ChunkType.TYPE_0, ChunkStreamId.OVER_STREAM.b()));
        command.i(new AmfNull());
        command.i(new AmfString(this.streamKey));
        command.h(out);
        command.g(out);
        this.history.recordCommand(this.transactionId, "FCPublish");
        Log.i(TAG, "send " + command);

        command = new CommandAmf0Message("createStream", ++this.transactionId, this.elapsedSeconds(), this.streamId, new com.pedro.rtmp.rtmp.message.e_2(ChunkType.TYPE_0, ChunkStreamId.OVER_CONNECTION.b()));
        command.i(new AmfNull());
        command.h(out);
        command.g(out);
        out.flush();
        this.history.recordCommand(this.transactionId, "createStream");
        Log.i(TAG, "send " + command);
    }

    public final void sendConnect(@NotNull String auth, @NotNull OutputStream out) throws IOException {
        CommandAmf0Message command = new CommandAmf0Message("connect", ++this.transactionId, this.elapsedSeconds(), this.streamId, new com.pedro.rtmp.rtmp.message.e_2(ChunkType.TYPE_0, ChunkStreamId.OVER_CONNECTION.b()));
        AmfConnectObject connectObject = new AmfConnectObject(null, 1, null);
        // auth is appended to both app and tcUrl, so "live" plus "?k=v" becomes "live?k=v".
        connectObject.setString("app", this.appName + auth);
        connectObject.setString("flashVer", "FMLE/3.0 (compatible; Lavf57.56.101)");
        connectObject.setString("swfUrl", "");
        connectObject.setString("tcUrl", this.serverUrl + auth);
        connectObject.setBoolean("fpad", false);
        connectObject.setNumber("capabilities", 239.0d);

        // Codec fields are added only for the media that setAudioConfig or setVideoResolution
        // marked as present.
        if (this.hasAudio) {
            connectObject.setNumber("audioCodecs", 3191.0d);
        }

        if (this.hasVideo) {
            connectObject.setNumber("videoCodecs", 252.0d);
            connectObject.setNumber("videoFunction", 1.0d);
        }

        connectObject.setString("pageUrl", "");
        connectObject.setNumber("objectEncoding", 0.0d);
        command.i(connectObject);
        command.h(out);
        command.g(out);
        out.flush();
        this.history.recordCommand(this.transactionId, "connect");
        Log.i(TAG, "send " + command);
    }

    public final void sendAcknowledgement(@NotNull OutputStream out) throws IOException {
        // Carries the ack window size from RtmpConfig.
        RtmpMessage message = new com.pedro.rtmp.rtmp.message.i_2(RtmpConfig.INSTANCE.getAckWindowSize(), this.elapsedSeconds());
        message.h(out);
        message.g(out);
        out.flush();
    }

    public final void sendSetChunkSize(@NotNull OutputStream out) throws IOException {
        // 128 is the RTMP default both sides start with, so a set-chunk-size message is only
        // needed when the configured size differs.
        if (RtmpConfig.INSTANCE.getChunkSize() != 128) {
            RtmpMessage message = new com.pedro.rtmp.rtmp.message.g_2(RtmpConfig.INSTANCE.getChunkSize());
            message.a().k(this.elapsedSeconds());
            message.a().i(this.streamId);
            message.h(out);
            message.g(out);
            out.flush();
            Log.i(TAG, "send " + message);
        } else {
            Log.i(TAG, "using default write chunk size 128");
        }
    }

    public final void sendPublish(@NotNull OutputStream out) throws IOException {
        // Arguments are a null object, the stream key and the publishing type "live".
        CommandAmf0Message command = new CommandAmf0Message("publish", ++transactionId, elapsedSeconds(), this.streamId, new com.pedro.rtmp.rtmp.message.e_2(ChunkType.TYPE_0, ChunkStreamId.OVER_STREAM.b()));
        command.i(new AmfNull());
        command.i(new AmfString(streamKey));
        command.i(new AmfString("live"));
        command.h(out);
        command.g(out);
        out.flush();
        history.recordCommand(this.transactionId, "publish");
        Log.i(TAG, "send " + command);
    }

    public final void sendMetadata(@NotNull OutputStream out) throws IOException {
        // Sent as @setDataFrame with an onMetaData name followed by one object of properties.
        MetadataDataFrame metaData = new MetadataDataFrame("@setDataFrame", this.elapsedSeconds(), this.streamId, null, 8, null);
        metaData.i(new AmfString("onMetaData"));
        AmfObject obj = new AmfObject(null, 1, null);
        // duration, stereo and filesize are always sent; the video and audio properties only when
        // those flags are set.
        obj.setNumber("duration", 0.0d);
        if (this.hasVideo) {
            obj.setNumber("width", this.videoWidth);
            obj.setNumber("height", this.videoHeight);
            obj.setNumber("videocodecid", 7.0d);
            obj.setNumber("framerate", this.frameRate);
            obj.setNumber("videodatarate", 0.0d);
        }

        if (this.hasAudio) {
            obj.setNumber("audiocodecid", 10.0d);
            obj.setNumber("audiosamplerate", this.audioSampleRate);
            obj.setNumber("audiosamplesize", 16.0d);
            obj.setNumber("audiodatarate", 0.0d);
        }

        obj.setBoolean("stereo", this.stereo);
        obj.setNumber("filesize", 0.0d);
        metaData.i(obj);
        metaData.h(out);
        metaData.g(out);
        out.flush();
        Log.i(TAG, "send " + metaData);
    }

    public final void sendPong(@NotNull PingEvent event, @NotNull OutputStream out) throws IOException {
        // Replies to the received ping event with a PONG_REPLY message built from it.
        RtmpMessage message = new PongMessage(Type.PONG_REPLY, event);
        message.h(out);
        message.g(out);
        out.flush();
        Log.i(TAG, "send pong");
    }

    public final void sendCloseStream(@NotNull OutputStream out) throws IOException {
        // Uses the next transaction id and records it like the other commands.
        CommandAmf0Message command = new CommandAmf0Message("closeStream", ++this.transactionId, this.elapsedSeconds(), this.streamId, new com.pedro.rtmp.rtmp.message.e_2(ChunkType.TYPE_0, ChunkStreamId.OVER_STREAM.b()));
        command.i(new AmfNull());
        command.h(out);
        command.g(out);
        out.flush();
        this.history.recordCommand(this.transactionId, "closeStream");
        Log.i(TAG, "send " + command);
    }

    /**
     * Configuring audio or video marks that medium as carried, so connect and metadata send its
     * fields.
     */
    public final void setAudioConfig(int sampleRate, boolean stereo) {
        this.audioSampleRate = sampleRate;
        this.stereo = stereo;
        this.hasAudio = true;
    }

    /**
     * Also marks video as present; setFrameRate alone does not.
     */
    public final void setVideoResolution(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        this.hasVideo = true;
    }

    public final void setFrameRate(int fps) {
        this.frameRate = fps;
    }

    public final void setStreamId(int streamId) {
        // Only messages built after this call carry the new id; earlier ones used the previous
        // value, which is 0 after reset.
        this.streamId = streamId;
    }

    public final void setStartTimestamp(int startTimestamp) {
        // The epoch second that elapsedSeconds counts from.
        this.startTimestamp = startTimestamp;
    }

    public final void setStartNanoTime(long startNanoTime) {
        // Microseconds, matching the subtraction in the packet senders.
        this.startNanoTime = startNanoTime;
    }

    public final void setStarted(boolean started) {
        this.started = started;
    }
}
