/*
 * Runs tasks on the main looper after a delay, optionally grouped under a string key so that
 * cancel drops every still-pending task posted with that key. Each key maps to a shared Token that
 * rides along as the message object, with a count of its pending posts. acquire raises the count
 * when posting, and release lowers it after each task runs, dropping the map entry at zero.
 */
package app.media;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public final class DelayedTasks {
    /**
     * Read and written from posting threads and from the main thread, so every access synchronizes
     * on this map.
     */
    private final static Map<String, Token> tokens = new HashMap<>();

    /**
     * Posts with a callback never reach handleMessage, so they are run here, where the token of a
     * keyed post is released after its task.
     */
    private final static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            final Runnable runner = msg.getCallback();
            // Unkeyed posts and plain messages carry no token and take the default path.
            if (runner == null || msg.obj == null) {
                super.dispatchMessage(msg);
            } else {
                runner.run();
                release((Token) msg.obj);
            }
        }
    };

    public static void cancel(final String key) {
        final Token token;
        synchronized (tokens) {
            token = tokens.remove(key);
        }

        if (token == null) {
            return;
        }

        // Every pending post under this token shares it as its object, so all of them are removed
        // at once.
        handler.removeCallbacksAndMessages(token);
    }

    private static void release(final Token token) {
        synchronized (tokens) {
            // Two posts under one key give a count of 2; the first run leaves 1, and the second
            // reaches 0 and frees the key.
            if (--token.count == 0) {
                final String key = token.key;
                final Token current = tokens.remove(key);

                if (current != token) {
                    // the key now belongs to another token, put it back
                    tokens.put(key, current);
                }
            }
        }
    }

    private static Token acquire(final String key) {
        final Token token;
        synchronized (tokens) {
            token = tokens.get(key);
            if (token == null) {
                final Token newOne = new Token(key);
                tokens.put(key, newOne);
                newOne.count++;
                return newOne;
            } else {
                token.count++;
                return token;
            }
        }
    }

    public static void postDelayed(final String key, final Runnable runner, final long delay) {
        // An empty key gets no token, so such a post can't be cancelled.
        if ("".equals(key)) {
            handler.postDelayed(runner, delay);
        } else {
            // Passing the token as the message object is what lets dispatchMessage release it and
            // cancel find it.
            handler.postAtTime(runner, acquire(key), SystemClock.uptimeMillis() + delay);
        }
    }

    private static final class Token {

        final String key;
        int count = 0;

        Token(String key) {
            this.key = key;
        }
    }

}
