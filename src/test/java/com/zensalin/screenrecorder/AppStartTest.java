/*
 * Tests that boot the app in Robolectric's simulated Android runtime and check startup, activation
 * state, the ad paths, record-file naming and size formatting, and the language switch. startMain
 * builds MainActivity with the package's launch intent, runs it through setup and idles the main
 * looper so posted startup work finishes before the assertions.
 */
package com.zensalin.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.nativead.NativeAd;
import com.zensalin.screenrecorder.activity.BlankDummyActivity;
import com.zensalin.screenrecorder.activity.HelpDetailActivity;
import com.zensalin.screenrecorder.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dialog.ActivationStore;
import app.dialog.AdManager;
import app.dialog.StorageUtils;
import locale.LocaleHelper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private MainActivity startMain() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zensalin.screenrecorder");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void launcherStartsMainActivityWithItsToolbar() {
        assertNotNull(App.getInstance());
        MainActivity activity = startMain();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
    }

    @Test
    public void freshInstallIsNotActivated() {
        // A fresh test install has no stored activation.
        assertFalse(ActivationStore.isActivated(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void adLoadsEndInTheNoAdPath() {
        MainActivity activity = startMain();
        List<List<NativeAd>> delivered = new ArrayList<>();
        // In this runtime no ads arrive: loading starts, the callback fires once with an empty
        // list and the loading flag is clear again.
        assertTrue(activity.loadNativeAds(delivered::add));
        assertEquals(1, delivered.size());
        assertTrue(delivered.get(0).isEmpty());
        assertFalse(activity.isAdLoading());

        AdManager adManager = new AdManager(activity);
        adManager.loadInterstitial();
        // The interstitial likewise never loads, and showing it reports false.
        assertFalse(adManager.isInterstitialLoaded());
        assertFalse(adManager.showInterstitial());
    }

    @Test
    public void storageMakesNewRecordFilesAndFormatsSizes() throws Exception {
        File first = StorageUtils.newRecordFile();
        assertEquals(StorageUtils.getRecordFolder(), first.getParentFile());
        assertTrue(first.getName().endsWith(".mp4"));
        // newRecordFile only names a file; creating it here proves it did not exist yet, and the
        // next name must differ from it.
        assertTrue(first.createNewFile());
        File second = StorageUtils.newRecordFile();
        assertFalse(second.exists());
        assertFalse(first.equals(second));

        // Sizes step by 1024 with one decimal above bytes: 1536 is 1.5 KB and 3 × 1024 × 1024 is
        // 3.0 MB.
        assertEquals("512 B", StorageUtils.formatFileSize(512));
        assertEquals("1.5 KB", StorageUtils.formatFileSize(1536));
        assertEquals("3.0 MB", StorageUtils.formatFileSize(3L * 1024 * 1024));
    }

    @Test
    public void languageSwitchStoresAndAppliesTheLanguage() {
        HelpDetailActivity activity = Robolectric.buildActivity(HelpDetailActivity.class).setup().get();
        activity.setLanguage("fr");
        // The static reader sees the stored code, the activity's resources switch locale, and
        // BlankDummyActivity is the next activity started.
        assertEquals("fr", LocaleHelper.getLanguage());
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(BlankDummyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
