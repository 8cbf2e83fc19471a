/*
 * Checks the recorder's settings screen under Robolectric: each test opens MainActivity on it,
 * looks preferences up by their string-resource keys, and then reads them or calls their change
 * listeners directly instead of tapping the widgets. The result is checked through the side effect
 * left behind: a service start or stop recorded by the application shadow, a view in the
 * window-manager shadow, an activity started for a result, a shared preference or a system
 * setting. Stored values are written with commit() before the screen or service that reads them is
 * created.
 */
package com.zensalin.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zensalin.screenrecorder.activity.MainActivity;
import com.zensalin.screenrecorder.preference.FontPreference;
import com.zensalin.screenrecorder.service.ShowWatermarkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import app.dialog.StorageUtils;
import app.fragment.RecorderSettingsFragment;
import app.model.TypefaceSpec;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Starts MainActivity with the extra fragmentType set to 3, then runs the fragment
     * transactions still queued after setup() so the fragment is attached to R.id.frame_container
     * before it is looked up; the cast throws if another fragment type sits there.
     */
    private RecorderSettingsFragment openSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fragmentType", 3);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        activity.getFragmentManager().executePendingTransactions();
        return (RecorderSettingsFragment) activity.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Resolves the resource id to its key string first, since preferences are keyed by text; gives
     * null when the screen has no preference with that key.
     */
    private Preference preference(RecorderSettingsFragment settings, int key) {
        return settings.findPreference(settings.getString(key));
    }

    @Test
    public void settingsScreenShowsItsPreferences() {
        RecorderSettingsFragment settings = openSettings();
        assertNotNull(settings);
        assertNotNull(preference(settings, R.string.pref_enable_watermark));
        assertEquals(StorageUtils.getRecordFolder().getPath(), preference(settings, R.string.pref_external_sd_card).getSummary());
    }

    @Test
    public void watermarkSwitchStartsTheOverlayWithTheStoredTextAndStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_watermark_text), "My mark").commit();
        RecorderSettingsFragment settings = openSettings();
        Preference watermark = preference(settings, R.string.pref_enable_watermark);

        // Calling the listener skips the switch widget itself; true means the change is accepted,
        // and the service start it triggers is taken from the application shadow's queue of
        // started services.
        assertTrue(watermark.getOnPreferenceChangeListener().onPreferenceChange(watermark, true));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ShowWatermarkService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records startService, so the service is built from the captured intent
        // and its onCreate and onStartCommand (flags 0, start id 1) are run by hand.
        ServiceController<ShowWatermarkService> service = Robolectric.buildService(ShowWatermarkService.class, started).create().startCommand(0, 1);
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        // The overlay is taken to be the view added last to the window manager.
        TextView overlay = (TextView) views.get(views.size() - 1);
        assertEquals("My mark", overlay.getText().toString());

        // Turning the switch off must stop the same service; destroy() then runs onDestroy by
        // hand, after which the overlay must be gone from the window manager.
        assertTrue(watermark.getOnPreferenceChangeListener().onPreferenceChange(watermark, false));
        assertEquals(ShowWatermarkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(overlay));
    }

    @Test
    public void watermarkWithAnEmptiedTextSizeKeepsTheDefaultSize() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty text size is stored and the service starts with no intent; the overlay must
        // still come out at exactly 30 pixels, since the zero delta allows no drift.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_watermark_text_size), "").commit();
        Robolectric.buildService(ShowWatermarkService.class).create().startCommand(0, 1);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(30f, ((TextView) views.get(views.size() - 1)).getTextSize(), 0f);
    }

    @Test
    public void reopenedFontListTicksOnlyTheSavedFontAfterACancelledPick() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_enable_watermark), true)
                .putString(app.getString(R.string.pref_watermark_font), "DEFAULT").commit();
        RecorderSettingsFragment settings = openSettings();
        FontPreference font = (FontPreference) preference(settings, R.string.pref_watermark_font);
        // Opens the font dialog, builds the view for row 1 and clicks it, then cancels so the pick
        // is never saved; reopening must tick only the stored DEFAULT font, at row 0.
        font.performClick(settings.getPreferenceScreen());
        ListView list = ((AlertDialog) font.getDialog()).getListView();
        list.getAdapter().getView(1, null, list).performClick();
        font.getDialog().cancel();
        font.performClick(settings.getPreferenceScreen());
        int ticked = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ticked += ((TypefaceSpec) list.getAdapter().getItem(i)).isChecked() ? 1 : 0;
        }
        assertEquals(1, ticked);
        assertTrue(((TypefaceSpec) list.getAdapter().getItem(0)).isChecked());
    }

    @Test
    public void showTouchesIsWrittenWhenTheWriteSettingsScreenReturns() throws Exception {
        RecorderSettingsFragment settings = openSettings();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // MODE_ERRORED denies the write-settings permission, so turning show touches on must send
        // the user to the system screen instead of writing the setting.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Preference showTouches = preference(settings, R.string.pref_show_touches);
        showTouches.getOnPreferenceChangeListener().onPreferenceChange(showTouches, true);
        Intent request = shadowOf(settings.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        // A new-task launch would get its cancelled result at once, before the user answers.
        assertEquals(0, request.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // The permission is granted before the result arrives, as if the user had allowed it on
        // that screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The screen always answers with a cancelled result.
        shadowOf(settings.getActivity()).receiveResult(request, Activity.RESULT_CANCELED, null);
        // getInt without a default throws SettingNotFoundException when the key was never written,
        // hence the throws clause.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "show_touches"));
    }

    @Test
    public void changingTheResolutionTypeClearsTheStoredResolution() {
        RecorderSettingsFragment settings = openSettings();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings.getActivity());
        String resolution = settings.getString(R.string.pref_resolution);
        preferences.edit().putString(resolution, "1280x720").commit();
        Preference type = preference(settings, R.string.pref_resolution_type);

        // The value "0" must leave the stored resolution alone, while "720" must remove its key
        // entirely rather than store an empty value.
        type.getOnPreferenceChangeListener().onPreferenceChange(type, "0");
        assertEquals("1280x720", preferences.getString(resolution, null));
        type.getOnPreferenceChangeListener().onPreferenceChange(type, "720");
        assertFalse(preferences.contains(resolution));
    }

    @Test
    public void engineOptionIsLeftOutFromAndroid9AndInternalAudioOfferedFrom10() {
        RecorderSettingsFragment settings = openSettings();
        // No @Config pins the SDK here, so this runs at Robolectric's default level; an absent
        // preference shows up as null.
        assertNull(preference(settings, R.string.pref_recording_engine));
        assertNotNull(preference(settings, R.string.pref_internal_audio_record_enable));
    }
}
