/*
 * Detects shakes from accelerometer events. Each event is marked strong or not by comparing its
 * squared magnitude with the squared threshold, then kept in a time window of recent samples. When
 * the window spans at least 250 ms and about three quarters of its samples are strong, the window
 * is emptied and the listener is told. Samples are drawn from and returned to a free list, so
 * steady sensor events allocate nothing once the pool has grown.
 */
package app.dialog;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onShake();
    }

    private Sensor sensor;
    private SensorManager sensorManager;
    private final ShakeListener listener;
    /**
     * Compared against raw acceleration in m/s², which includes gravity; squared, 13 becomes 169.
     */
    private int threshold = 13;
    private final SampleWindow window = new SampleWindow();

    public ShakeDetector(ShakeListener listener) {
        this.listener = listener;
    }

    private boolean exceedsThreshold(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Comparing squares avoids a square root: (3, 4, 12) gives 9 + 16 + 144 = 169, which is
        // not above 169, so that event is not strong.
        return x * x + y * y + z * z > threshold * threshold;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Returns true at once if a sensor is already held. Otherwise it registers at the fastest
     * rate, and returns false when the device has no accelerometer.
     */
    public boolean start(SensorManager sensorManager) {
        if (sensor != null) return true;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            this.sensorManager = sensorManager;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        return sensor != null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean shake = exceedsThreshold(event);
        // Event timestamps are in nanoseconds, which the window's 500 ms and 250 ms limits assume.
        long now = event.timestamp;
        window.add(now, shake);
        if (window.isShake()) {
            // Clearing before notifying means the next shake needs a fresh 250 ms of samples.
            window.clear();
            listener.onShake();
        }
    }

    static class Sample {
        long timestamp;
        boolean exceeded;
        /**
         * Links a sample either into the window or into the pool's free list, never both at once.
         */
        Sample next;
    }

    static class SamplePool {
        private Sample head;

        Sample obtain() {
            Sample sample = head;
            if (sample == null) {
                sample = new Sample();
            } else {
                head = sample.next;
            }
            return sample;
        }

        void recycle(Sample sample) {
            sample.next = head;
            head = sample;
        }
    }

    static class SampleWindow {
        private final SamplePool pool = new SamplePool();
        private Sample first;
        private Sample last;
        private int count;
        private int exceededCount;

        /**
         * Drops samples older than 500 ms before appending, then links the new sample at the tail
         * and updates both counters. next is reset because a reused sample still points into the
         * free list.
         */
        void add(long timestamp, boolean exceeded) {
            trimOld(timestamp - 500_000_000L);
            Sample sample = pool.obtain();
            sample.timestamp = timestamp;
            sample.exceeded = exceeded;
            sample.next = null;
            if (last != null) {
                last.next = sample;
            }
            last = sample;
            if (first == null) {
                first = sample;
            }
            count += 1;
            if (exceeded) {
                exceededCount += 1;
            }
        }

        void clear() {
            while (first != null) {
                Sample next = first.next;
                pool.recycle(first);
                first = next;
            }
            last = null;
            count = 0;
            exceededCount = 0;
        }

        boolean isShake() {
            if (last == null || first == null || last.timestamp - first.timestamp < 250_000_000L) {
                return false;
            }
            // (count >> 1) + (count >> 2) is floor(count/2) + floor(count/4): 10 samples need 5 +
            // 2 = 7 strong ones, and 4 samples need 3.
            return exceededCount >= (count >> 1) + (count >> 2);
        }

        void trimOld(long oldestAllowed) {
            // Trimming stops once three samples remain, even if they are old. It also stops at the
            // first sample not older than the cutoff, relying on timestamps arriving in order.
            while (count >= 4) {
                Sample head = first;
                if (head == null) break;
                long age = oldestAllowed - head.timestamp;
                if (age <= 0) break;
                if (head.exceeded) {
                    exceededCount -= 1;
                }
                count -= 1;
                first = head.next;
                if (first == null) {
                    last = null;
                }
                pool.recycle(head);
            }
        }
    }
}
