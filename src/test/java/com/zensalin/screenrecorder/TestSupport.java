package com.zensalin.screenrecorder;

import static org.junit.Assert.assertTrue;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Waits for background work and copies the test media.
 */
final class TestSupport {

    /** Runs the main looper, its clock and the real one until the condition holds, for at most 20 seconds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * FileProvider keeps its roots in a static cache, and each test has another external storage
     * folder: a test that shares files starts with an empty cache.
     */
    static void resetFileProvider() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static File copyMedia(String name, File target) throws Exception {
        target.getParentFile().mkdirs();
        try (InputStream in = TestSupport.class.getResourceAsStream("/media/" + name)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }
}
