package com.pedro.rtplibrary.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for RootEncoder's display streamer (capture, encode and push to a server are the
 * device's and the server's, not rebuilt). It only opens a TCP connection to the URL's host and
 * port and reports the outcome through the subclass's callback; no video is encoded or sent.
 */
public abstract class DisplayBase {
    private final int defaultPort;
    private volatile boolean streaming;
    private Socket socket;

    protected DisplayBase(Context context, boolean useOpengl, int defaultPort) {
        this.defaultPort = defaultPort;
    }

    protected abstract void onConnectionStarted(String url);

    protected abstract void onConnectionSuccess();

    protected abstract void onConnectionFailed(String reason);

    public boolean isStreaming() {
        return streaming;
    }

    public void setIntentResult(int resultCode, Intent data) {
    }

    public boolean prepareAudio() {
        return true;
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation, int dpi) {
        return width > 0 && height > 0;
    }

    public void startStream(String url) {
        streaming = true;
        onConnectionStarted(url);
        new Thread(() -> {
            Uri uri = Uri.parse(url);
            Socket connection = new Socket();
            try {
                connection.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : defaultPort), 5000);
                socket = connection;
                onConnectionSuccess();
            } catch (Exception e) {
                streaming = false;
                onConnectionFailed(String.valueOf(e.getMessage()));
            }
        }).start();
    }

    public void pauseRecord() {
    }

    public void resumeRecord() {
    }

    public void stopStream() {
        streaming = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
