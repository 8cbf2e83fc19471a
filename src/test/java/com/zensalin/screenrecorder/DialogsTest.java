/*
 * Robolectric tests that drive the app's dialogs and two small activities through real view
 * clicks, then check what reached a listener, the default shared preferences or the activity's
 * finishing state. Most dialogs are built by DialogFactory on a throwaway HelpDetailActivity from
 * host(), which serves only as their context. After clicks whose effects may be posted to the main
 * looper, ShadowLooper.idleMainLooper() runs that queued work before anything is asserted.
 */
package com.zensalin.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zensalin.screenrecorder.activity.HelpDetailActivity;
import com.zensalin.screenrecorder.activity.StoreItemDetailActivity;
import com.zensalin.screenrecorder.model.FAQ;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import adapter.FaqAdapter;
import app.dialog.ActivationStore;
import app.dialog.DialogFactory;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Builds a HelpDetailActivity with no extras and takes it through create, start and resume
     * with setup(), so dialogs built on it have a resumed activity as their context.
     */
    private HelpDetailActivity host() {
        return Robolectric.buildActivity(HelpDetailActivity.class).setup().get();
    }

    @Test
    public void storeScreenListsFeaturesAndOkStaysUnpaid() {
        StoreItemDetailActivity activity = Robolectric.buildActivity(StoreItemDetailActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // The store screen's feature list is expected to hold exactly 16 rows.
        assertEquals(16, list.getAdapter().getCount());
        // OK is pressed and the looper drained, yet activation must stay off and the screen must
        // stay open; only Cancel finishes it.
        activity.findViewById(R.id.okButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ActivationStore.isActivated(activity));
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.cancelButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpPageShowsTheFaqItIsGiven() {
        // Takes the first FAQ of group 0 from the adapter, using a separate host only as the
        // adapter's context.
        FAQ faq = new FaqAdapter(host()).getFaq(0, 0);
        Intent intent = new Intent().putExtra("faq", faq);
        // setClassName makes the intent name HelpDetailActivity explicitly, so the controller
        // launches it with the "faq" extra attached.
        ActivityController<HelpDetailActivity> controller = Robolectric.buildActivity(HelpDetailActivity.class,
                intent.setClassName("com.zensalin.screenrecorder", HelpDetailActivity.class.getName())).setup();
        HelpDetailActivity activity = controller.get();
        // The question must be entry 0 of faq_questions_video_audio, which ties group 0 of the
        // adapter to that array.
        assertEquals(activity.getResources().getStringArray(R.array.faq_questions_video_audio)[0],
                ((TextView) activity.findViewById(R.id.question)).getText().toString());
        assertEquals("Turn on Record audio in the settings and allow the microphone.",
                ((TextView) activity.findViewById(R.id.answer)).getText().toString());
    }

    @Test
    public void inputDialogHandsTheTypedTextOn() {
        List<String> typed = new ArrayList<>();
        // OK records the typed text and Cancel records null, so the first list entry shows which
        // callback ran and with what.
        Dialog dialog = DialogFactory.createDefaultInputDialog(host(), "Rename", "old.mp4", new DialogFactory.InputListener() {
            @Override
            public void onOk(String text) {
                typed.add(text);
            }

            @Override
            public void onCancel() {
                typed.add(null);
            }
        });
        // The dialog is shown before its views are looked up with findViewById.
        dialog.show();
        EditText input = dialog.findViewById(R.id.contentView);
        // The field starts with the text passed in as the third argument.
        assertEquals("old.mp4", input.getText().toString());
        input.setText("new.mp4");
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals("new.mp4", typed.get(0));
        // A successful OK also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void encoderDialogStoresItsPreferencesOnlyOnOk() {
        HelpDetailActivity activity = host();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // One-slot array used as a counter the lambda can change, since a captured local must be
        // effectively final.
        int[] confirmed = {0};
        AlertDialog dialog = (AlertDialog) DialogFactory.createEncoderSettingsDialog(activity, () -> confirmed[0]++, true);
        ((RadioButton) dialog.findViewById(R.id.radio_button_advanced)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.checkbox_enable_fix_gs)).setChecked(true);
        // Cancel after changing both controls must write nothing: the engine key is absent
        // altogether and the callback count stays 0.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(preferences.contains(activity.getString(R.string.pref_recording_engine)));
        assertEquals(0, confirmed[0]);

        // A new dialog is built because the first one was dismissed by Cancel.
        dialog = (AlertDialog) DialogFactory.createEncoderSettingsDialog(activity, () -> confirmed[0]++, true);
        ((RadioButton) dialog.findViewById(R.id.radio_button_advanced)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.checkbox_enable_fix_gs)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The default passed is true, so reading false proves the advanced radio button stored
        // false under pref_recording_engine.
        assertFalse(preferences.getBoolean(activity.getString(R.string.pref_recording_engine), true));
        // The default passed is false, so reading true proves the checkbox value was stored.
        assertTrue(preferences.getBoolean(activity.getString(R.string.pref_enable_fix_gs), false));
        // The count is 1, not 2: only this positive click ran the callback.
        assertEquals(1, confirmed[0]);
    }

    @Test
    public void streamDialogRefusesAnEmptyUrlAndHandsUrlAndKeyOn() {
        // Slot 0 receives the URL and slot 1 the key; both stay null until onOk runs.
        String[] result = new String[2];
        Dialog dialog = DialogFactory.createStreamDialog(host(), new DialogFactory.StreamListener() {
            @Override
            public void onOk(String rtmpUrl, String rtmpKey) {
                result[0] = rtmpUrl;
                result[1] = rtmpKey;
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
        // OK with an empty URL must leave the dialog open and call no listener, so result[0] is
        // still null.
        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(dialog.isShowing());
        assertNull(result[0]);
        ((EditText) dialog.findViewById(R.id.urlView)).setText(" rtmp://127.0.0.1/live ");
        ((EditText) dialog.findViewById(R.id.keyView)).setText("key1");
        // The URL was typed with a space on each side and arrives trimmed, while the key arrives
        // as typed.
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("rtmp://127.0.0.1/live", result[0]);
        assertEquals("key1", result[1]);
    }

    @Test
    public void policyDialogReportsItsCheckbox() {
        // Holds Boolean values from onOk or the string "skip" from onSkip, so one list records
        // either path.
        List<Object> reported = new ArrayList<>();
        Dialog dialog = DialogFactory.createPolicyDialog(host(), new DialogFactory.PolicyListener() {
            @Override
            public void onOk(boolean hide) {
                reported.add(hide);
            }

            @Override
            public void onSkip() {
                reported.add("skip");
            }
        });
        dialog.show();
        ((CheckBox) dialog.findViewById(R.id.hideDialogView)).setChecked(true);
        dialog.findViewById(R.id.okButton).performClick();
        // The checked box must reach onOk as hide = true; comparing with autoboxed true also fails
        // if "skip" was recorded.
        assertEquals(true, reported.get(0));
    }
}
