/*
 * Builds the app's dialogs through static factory methods: each one inflates a layout or uses
 * AlertDialog.Builder, connects its buttons to private handler methods, and returns the Dialog.
 * Most handlers dismiss their dialog first and then report to an optional listener interface, so a
 * null listener makes a button only close the dialog. Some handlers also write SharedPreferences
 * or start activities through ACTION_VIEW intents, and they catch and log launch failures. Most
 * factories return the dialog unshown. createEncoderSettingsDialog and createHintDialog show it
 * when autoShow is true, and createMessageDialog and showLivestreamTutorial always show it.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import adapter.FeatureListAdapter;
import app.model.ValueSpec;
import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.activity.StoreItemDetailActivity;

/**
 * Layouts are inflated with a null root throughout because the dialog supplies the parent when
 * setContentView is called; the annotation silences the lint warning about that.
 */
@SuppressLint("InflateParams")
public class DialogFactory {


    /**
     * Returns an unshown, cancelable dialog with three format buttons; pressing back closes it
     * without calling any listener method.
     */
    public static Dialog createAudioTypeDialog(Context c, final AudioTypeListener listener) {
        final Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            // A transparent background removes the default dialog frame, so the inflated layout's
            // own background is what appears.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        LayoutInflater inflater = LayoutInflater.from(c);
        View view;
        view = inflater.inflate(R.layout.dialog_audio_type, null);
        view.findViewById(R.id.aac).setOnClickListener(v -> onAacClick(dialog, listener, v));
        view.findViewById(R.id.mp3).setOnClickListener(v -> onMp3Click(dialog, listener, v));
        view.findViewById(R.id.gpp).setOnClickListener(v -> onGppClick(dialog, listener, v));
        dialog.setContentView(view);
        dialog.setCancelable(true);
        return dialog;
    }


    /**
     * Each format handler dismisses before notifying, so the listener runs after the dialog is
     * closed; with a null listener the button only closes the dialog.
     */
    private static void onGppClick(Dialog dialog, AudioTypeListener listener, View v) {
        dialog.dismiss();
        if (listener != null)
            listener.onGpp();
    }

    private static void onAacClick(Dialog dialog, AudioTypeListener listener, View v) {
        dialog.dismiss();
        if (listener != null)
            listener.onAac();
    }

    private static void onMp3Click(Dialog dialog, AudioTypeListener listener, View v) {
        dialog.dismiss();
        if (listener != null)
            listener.onMp3();
    }

    public interface AudioTypeListener {
        void onAac();

        void onMp3();

        void onGpp();
    }

    /**
     * Returns an unshown dialog whose OK button passes the field's current text, untrimmed and
     * possibly empty, to listener.onOk; the title and button labels come straight from the
     * arguments.
     */
    public static Dialog createInputDialog(Context c, String title, String text, String okText, String cancelText, final InputListener listener) {
        final Dialog dialog = new Dialog(c);
        LayoutInflater inflater;
        View view;
        EditText textView;
        TextView cancelButton, okButton;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        inflater = LayoutInflater.from(c);
        view = inflater.inflate(R.layout.dialog_input, null);

        ((TextView) view.findViewById(R.id.titleView)).setText(title);

        textView = view.findViewById(R.id.contentView);
        // Null or empty text leaves the field blank; otherwise the caret goes to the end, e.g.
        // "clip" puts it at index 4 so typing appends.
        if (text != null && text.length() > 0) {
            textView.setText(text);
            // setSelection throws when the position is past the field's content length, so a
            // mismatch is logged instead of aborting dialog creation.
            try {
                textView.setSelection(text.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(v -> onInputCancel(dialog, listener, v));

        okButton = view.findViewById(R.id.okButton);

        okButton.setOnClickListener(v -> onInputOk(dialog, listener, textView, v));

        cancelButton.setText(cancelText);
        okButton.setText(okText);

        // The title bar was removed above, so the visible heading is the titleView text set
        // earlier.
        dialog.setTitle(title);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        return dialog;
    }

    private static void onInputCancel(Dialog dialog, InputListener listener, View v) {
        dialog.dismiss();
        if (listener != null)
            listener.onCancel();
    }

    /**
     * The text is read after dismissing; dismissal does not clear the field, so the listener still
     * receives what was typed.
     */
    private static void onInputOk(Dialog dialog, InputListener listener, EditText et, View v) {
        dialog.dismiss();
        if (listener != null)
            listener.onOk(et.getText().toString());
    }

    /**
     * Delegates with the platform's localized OK and Cancel labels.
     */
    public static Dialog createDefaultInputDialog(Context c, String title, String msg, InputListener listener) {
        return createInputDialog(c, title, msg, c.getString(android.R.string.ok), c.getString(android.R.string.cancel), listener);
    }

    public interface InputListener {

        void onOk(String text);

        void onCancel();
    }

    /**
     * Reads two boolean preferences into the controls and only writes them back on OK.
     * pref_recording_engine defaults to true, which checks the default radio; false checks the
     * advanced one. Cancel or back leaves the stored values untouched.
     */
    public static Dialog createEncoderSettingsDialog(Context c, final EncoderListener listener, boolean autoShow) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        LayoutInflater inflater = LayoutInflater.from(c);
        View view = inflater.inflate(R.layout.dialog_setting_encoder, null);
        final RadioButton radioButtonAdvanced = view.findViewById(R.id.radio_button_advanced);
        final RadioButton radioButtonDefault = view.findViewById(R.id.radio_button_default);
        final CheckBox checkBoxEnableFixGS = view.findViewById(R.id.checkbox_enable_fix_gs);
        boolean enabledFixGS = sharedPreferences.getBoolean(c.getString(R.string.pref_enable_fix_gs), false);
        checkBoxEnableFixGS.setChecked(enabledFixGS);
        boolean val = sharedPreferences.getBoolean(c.getString(R.string.pref_recording_engine), true);
        radioButtonAdvanced.setChecked(!val);
        radioButtonDefault.setChecked(val);
        builder.setView(view);
        builder.setTitle(R.string.list_preferences_recording_engine);
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> saveEncoderSettings(sharedPreferences, c, radioButtonDefault, checkBoxEnableFixGS, listener, dialogInterface, i));
        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> onEncoderCancel(dialogInterface, i));
        Dialog dialog = builder.create();
        // With autoShow the dialog is shown here, and show failures are only logged; the dialog is
        // returned either way.
        if (autoShow) {
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dialog;
    }

    /**
     * The engine flag stores the default radio's state, so choosing advanced saves false. Each
     * commit writes synchronously before onConfirm runs, so the listener reads the new values.
     */
    private static void saveEncoderSettings(SharedPreferences sharedPref, Context c, RadioButton radioButtonDefault, CheckBox checkBoxEnableFixGS, EncoderListener listener, DialogInterface dialogInterface, int i) {
        sharedPref.edit().putBoolean(c.getString(R.string.pref_recording_engine), radioButtonDefault.isChecked()).commit();
        sharedPref.edit().putBoolean(c.getString(R.string.pref_enable_fix_gs), checkBoxEnableFixGS.isChecked()).commit();
        if (listener != null)
            listener.onConfirm();
    }

    /**
     * Nothing to do: AlertDialog dismisses itself after any button click, so cancel just discards
     * the unsaved choices.
     */
    private static void onEncoderCancel(DialogInterface dialogInterface, int i) {

    }

    public interface EncoderListener {
        void onConfirm();
    }

    /**
     * Builds a non-dimming banner at the top center using a translucent, title-less theme; its Got
     * it button closes it and records that the hint was seen.
     */
    public static Dialog createHintDialog(Context c, boolean autoShow) {
        LayoutInflater inflater = LayoutInflater.from(c);
        View contentView = inflater.inflate(R.layout.dialog_hint_recording, null);
        final Dialog dialog = new Dialog(c, android.R.style.Theme_Translucent_NoTitleBar);
        Window window = dialog.getWindow();
        if (window != null) {
            // Places the window at top center, sized to its content, and clears FLAG_DIM_BEHIND so
            // the screen behind stays undimmed.
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        if (autoShow) {
            // The slide-in animation runs only when the dialog is shown here; a dialog the caller
            // shows later appears without it.
            contentView.startAnimation(AnimationUtils.loadAnimation(c, R.anim.slide_in_top));
            try {
                dialog.show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        contentView.findViewById(R.id.btnHintGotit).setOnClickListener(v -> onHintGotIt(dialog, c, v));
        // This later call wins, so taps outside do not close the returned dialog; back still can,
        // since cancelable is left unchanged.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Closes the banner and stores pref_show_hint_notification as true with a synchronous commit.
     */
    private static void onHintGotIt(Dialog dialog, Context c, View v) {
        dialog.dismiss();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(c.getString(R.string.pref_show_hint_notification), true).commit();
    }

    /**
     * Returns an unshown dialog. OK reports whether the hideDialogView box is checked, the
     * tutorial button reports onSkip, and the policy link opens a viewer without closing the
     * dialog.
     */
    public static Dialog createPolicyDialog(Context c, final PolicyListener listener) {
        final Dialog dialog = new Dialog(c);
        LayoutInflater inflater;
        View view;
        CheckBox checkBox;
        TextView okButton;
        View policyView;
        View tutorialButton;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        inflater = LayoutInflater.from(c);
        view = inflater.inflate(R.layout.dialog_policy, null);

        checkBox = view.findViewById(R.id.hideDialogView);


        policyView = view.findViewById(R.id.policyView);
        policyView.setOnClickListener(v -> openPolicy(c, v));


        okButton = view.findViewById(R.id.okButton);
        okButton.setOnClickListener(v -> onPolicyOk(dialog, listener, checkBox, v));

        tutorialButton = view.findViewById(R.id.tutorialButton);
        tutorialButton.setOnClickListener(v -> onPolicyTutorial(dialog, listener, v));


        dialog.setContentView(view);
        // The policy dialog cannot be closed with back; the user must choose OK, which reports the
        // checkbox, or decline, which reports onSkip.
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Opens the policy page with ACTION_VIEW; if no app can handle it the exception is logged and
     * the dialog remains.
     */
    private static void openPolicy(Context c, View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://app.example/web/policy_screenrecorder.html"));
            c.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The checkbox state is read after dismissal, so it reflects the user's last choice.
     */
    private static void onPolicyOk(Dialog dialog, PolicyListener listener, CheckBox checkBox, View v) {
        dialog.dismiss();
        if (listener != null)
            listener.onOk(checkBox.isChecked());
    }

    private static void onPolicyTutorial(Dialog dialog, PolicyListener listener, View v) {
        dialog.dismiss();
        if (listener != null)
            listener.onSkip();
    }

    public interface PolicyListener {
        void onOk(boolean hide);

        void onSkip();
    }

    /**
     * Returns an unshown AlertDialog whose buttons depend on whether a link was given.
     */
    public static Dialog createTutorialDialog(Context c, String content, String link) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(c.getString(R.string.dialog_tutorial_title_pro));
        builder.setIcon(R.drawable.ic_info);
        builder.setMessage(content);
        builder.setPositiveButton(c.getString(R.string.dialog_positive_ok), (dialog, which) -> onTutorialOk(c, dialog, which));
        // The watch button appears only for a non-null, non-empty link, and the negative label
        // follows the same test: Cancel beside a watch button, the later label when there is none.
        if (link != null && link.length() > 0)
            builder.setNeutralButton(c.getString(R.string.dialog_tutorial_watch), (dialog, which) -> onTutorialWatch(link, c, dialog, which));
        builder.setNegativeButton(link != null && link.length() > 0 ? c.getString(R.string.cancel) : c.getString(R.string.iab_button_later), (dialog, which) -> onInfoCancel(dialog, which));

        Dialog dialog = builder.create();
        return dialog;
    }

    /**
     * After closing, a false result from ActivationStore.isActivated opens
     * StoreItemDetailActivity; otherwise the dialog just closes.
     */
    private static void onTutorialOk(Context c, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (!ActivationStore.isActivated(c)) {
            Intent intent = new Intent(c, StoreItemDetailActivity.class);
            c.startActivity(intent);
        }
    }

    /**
     * Opens the link with ACTION_VIEW; a link no installed app handles makes startActivity throw,
     * which is logged.
     */
    private static void onTutorialWatch(String link, Context c, DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        try {
            c.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onInfoCancel(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }


    /**
     * Like createTutorialDialog but with the info title, no negative button and an OK that only
     * closes; the watch button follows the same non-empty link rule.
     */
    public static Dialog createInfoDialog(Context c, String content, String link) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(c.getString(R.string.dialog_tutorial_title_info));
        builder.setIcon(R.drawable.ic_info);
        builder.setMessage(content);
        builder.setPositiveButton(c.getString(R.string.dialog_positive_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (link != null && link.length() > 0)
            builder.setNeutralButton(c.getString(R.string.dialog_tutorial_watch), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    try {
                        c.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        Dialog dialog = builder.create();
        return dialog;
    }

    /**
     * Uses PolicyListener and the same hideDialogView id as the policy dialog, but it is
     * cancelable, so back closes it with no listener call at all.
     */
    public static Dialog createDrawPopupDialog(Context c, final PolicyListener listener) {
        final Dialog dialog = new Dialog(c);
        LayoutInflater inflater;
        View view;
        CheckBox checkBox;
        TextView okButton;
        View tutorialButton;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        inflater = LayoutInflater.from(c);
        view = inflater.inflate(R.layout.dialog_require_draw_popup, null);

        checkBox = view.findViewById(R.id.hideDialogView);

        okButton = view.findViewById(R.id.okButton);
        okButton.setOnClickListener(v -> onDrawPopupOk(dialog, listener, checkBox, v));


        tutorialButton = view.findViewById(R.id.tutorialButton);
        tutorialButton.setOnClickListener(v -> onDrawPopupTutorial(dialog, listener, v));


        dialog.setContentView(view);
        dialog.setCancelable(true);

        return dialog;
    }

    private static void onDrawPopupOk(Dialog dialog, PolicyListener listener, CheckBox checkBox, View v) {
        dialog.dismiss();
        if (listener != null)
            listener.onOk(checkBox.isChecked());
    }

    private static void onDrawPopupTutorial(Dialog dialog, PolicyListener listener, View v) {
        dialog.dismiss();
        if (listener != null)
            listener.onSkip();
    }

    /**
     * Reuses the store item detail layout with its toolbar hidden to show a fixed feature list,
     * and reports only whether OK or Cancel was pressed.
     */
    public static Dialog createFeatureListDialog(final Context context, final ConfirmListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.activity_detail_item_store, null);
        view.findViewById(R.id.toolbarLayout).setVisibility(View.GONE);
        ListView listView = view.findViewById(R.id.listView);
        // Array order sets list order; three entries also pass a tutorial message and a link
        // string resource.
        ValueSpec[] objects = new ValueSpec[]{
                new ValueSpec(context.getString(R.string.feature_name_no_time_limit), true, true),
                new ValueSpec(context.getString(R.string.feature_name_no_watermark), true, true),
                new ValueSpec(context.getString(R.string.feature_name_pause_resume), true, true),
                new ValueSpec(context.getString(R.string.subtitle), true, true),
                new ValueSpec(context.getString(R.string.feature_name_audio_recording), true, true),
                new ValueSpec(context.getString(R.string.feature_name_replace_audio), true, true),
                new ValueSpec(context.getString(R.string.feature_name_show_logo), true, true),
                new ValueSpec(context.getString(R.string.feature_name_show_touches), true, true),
                new ValueSpec(context.getString(R.string.feature_name_countdown), true, true),
                new ValueSpec(context.getString(R.string.feature_name_no_ads), false, true),
                new ValueSpec(context.getString(R.string.feature_name_extract_frame), true, true),
                new ValueSpec(context.getString(R.string.feature_name_gif), false, true, context.getString(R.string.dialog_tutorial_msg_gif_converter), context.getString(R.string.tut_link_gif_convert)),
                new ValueSpec(context.getString(R.string.feature_name_trim_cut), true, true),
                new ValueSpec(context.getString(R.string.feature_name_draw_on_screen), false, true, context.getString(R.string.dialog_tutorial_msg_draw_on_screen), context.getString(R.string.tut_link_draw_on_screen)),
                new ValueSpec(context.getString(R.string.feature_name_facecam), true, true),
                new ValueSpec(context.getString(R.string.feature_name_magic_button), false, true, context.getString(R.string.dialog_tutorial_msg_magic), context.getString(R.string.tut_link_magic_button))
        };
        listView.setAdapter(new FeatureListAdapter(context, objects));


        // About one second later the list smooth-scrolls to index objects.length - 1, which is 15
        // for these 16 entries.
        listView.postDelayed(() -> scrollToLastItem(listView, objects), 1000L);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        view.findViewById(R.id.okButton).setOnClickListener(v -> onFeatureOk(dialog, listener, v));
        view.findViewById(R.id.cancelButton).setOnClickListener(v -> onFeatureCancel(dialog, listener, v));
        return dialog;
    }

    private static void scrollToLastItem(ListView listView, ValueSpec[] objects) {
        listView.smoothScrollToPosition(objects.length - 1);
    }

    private static void onFeatureCancel(Dialog dialog, ConfirmListener listener, View v) {
        dialog.dismiss();
        if (listener != null)
            listener.onCancel();
    }

    private static void onFeatureOk(Dialog dialog, ConfirmListener listener, View v) {
        dialog.dismiss();
        if (listener != null)
            listener.onOk();
    }


    /**
     * Prefills the URL and key from the "my_pref" file's recent_stream_url and recent_stream_key
     * entries; nothing here writes them. The dialog is not cancelable, so back does nothing, and
     * only Cancel, the tutorial button or OK with a URL closes it.
     */
    public static Dialog createStreamDialog(Context context, final StreamListener listener) {
        final Dialog dialog = new Dialog(context);
        LayoutInflater inflater;
        View view;
        View cancelButton, okButton, tutorialButton;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.dialog_stream, null, false);

        final EditText urlView = view.findViewById(R.id.urlView);
        EditText keyView = view.findViewById(R.id.keyView);

        SharedPreferences preferences = context.getSharedPreferences("my_pref", Context.MODE_PRIVATE);
        String recentRtmpUrl = preferences.getString("recent_stream_url", null);
        String recentRtmpKey = preferences.getString("recent_stream_key", null);

        // A missing preference gives null, and setText(null) leaves the field empty.
        if (urlView != null) {
            urlView.setText(recentRtmpUrl);
        }
        if (keyView != null) {
            keyView.setText(recentRtmpKey);
        }
        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(v -> onStreamCancel(dialog, listener, v));

        okButton = view.findViewById(R.id.okButton);
        okButton.setOnClickListener(v -> onStreamOk(urlView, keyView, dialog, listener, v));

        tutorialButton = view.findViewById(R.id.tutorialButton);
        tutorialButton.setOnClickListener(v -> onStreamTutorial(dialog, context, v));

        dialog.setContentView(view);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Swaps this dialog for the livestream tutorial without calling the listener, so neither onOk
     * nor onCancel fires.
     */
    private static void onStreamTutorial(Dialog dialog, Context context, View v) {
        dialog.dismiss();
        DialogFactory.showLivestreamTutorial(context);
    }

    /**
     * Both fields are trimmed. A blank URL returns before dismissing, so the dialog stays open,
     * e.g. "   " trims to "" and nothing happens. An empty key is passed on as "".
     */
    private static void onStreamOk(EditText urlView, EditText keyView, Dialog dialog, StreamListener listener, View v) {
        String url = urlView.getText().toString().trim();
        String key = keyView.getText().toString().trim();

        if (TextUtils.isEmpty(url)) {
            return;
        }

        dialog.dismiss();
        if (listener != null)
            listener.onOk(url, key);
    }

    private static void onStreamCancel(Dialog dialog, StreamListener listener, View v) {
        dialog.dismiss();
        if (listener != null)
            listener.onCancel();
    }

    public interface StreamListener {

        void onOk(String rtmpUrl, String rtmpKey);

        void onCancel();
    }

    /**
     * Returns an unshown dialog for entering subtitle text and a display duration; a clear button
     * appears only while there is text.
     */
    public static Dialog createSubtitleDialog(Context c, final SubtitleListener listener) {
        final Dialog dialog = new Dialog(c);
        LayoutInflater inflater;
        View view;
        final EditText subtitleView;
        EditText durationView;
        View okButton, cancelButton;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        inflater = LayoutInflater.from(c);
        view = inflater.inflate(R.layout.dialog_subtitle, null);
        subtitleView = view.findViewById(R.id.subtitleView);
        durationView = view.findViewById(R.id.durationView);
        final View clearSubtitle = view.findViewById(R.id.clearView);
        // Clearing the text fires afterTextChanged below, which hides the clear button again.
        clearSubtitle.setOnClickListener(v -> clearText(subtitleView, v));
        dialog.setContentView(view);
        dialog.setCancelable(true);
        okButton = view.findViewById(R.id.okButton);
        subtitleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().length() > 0) {
                    if (clearSubtitle.getVisibility() == View.VISIBLE)
                        return;
                    clearSubtitle.setVisibility(View.VISIBLE);
                } else {
                    if (clearSubtitle.getVisibility() == View.GONE)
                        return;
                    clearSubtitle.setVisibility(View.GONE);
                }
            }
        });
        okButton.setOnClickListener(v -> onSubtitleOk(dialog, listener, durationView, subtitleView, v));

        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(v -> onSubtitleCancel(dialog, listener, v));
        return dialog;
    }

    private static void clearText(EditText subtitleView, View v) {
        subtitleView.setText("");
    }

    /**
     * The duration starts at 3 seconds: "" keeps 3, "abc" fails to parse and keeps 3, "10" gives
     * 10, and "0" or "-5" are raised to the minimum of 1.
     */
    private static void onSubtitleOk(Dialog dialog, SubtitleListener listener, EditText durationView, EditText subtitleView, View v) {
        dialog.dismiss();
        if (listener != null) {
            int duration = 3;
            String durationString = durationView.getText().toString().trim();
            if (durationString.length() > 0) {
                try {
                    duration = Integer.parseInt(durationString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (duration < 1) duration = 1;

            listener.onConfirm(subtitleView.getText().toString().trim(), duration);
            // The field is cleared only after the callback, so reopening this dialog starts empty;
            // with a null listener the typed text stays.
            subtitleView.setText("");
        }
    }

    private static void onSubtitleCancel(Dialog dialog, SubtitleListener listener, View v) {
        dialog.dismiss();
        if (listener != null)
            listener.onCancel();
    }

    public interface SubtitleListener {
        void onConfirm(String text, int duration);

        void onCancel();
    }

    public interface ConfirmListener {
        void onOk();

        void onCancel();
    }

    /**
     * Resolves both string resources, then delegates.
     */
    public static Dialog createMessageDialogById(Context context, int title, int message, final ConfirmListener listener) {
        return createMessageDialog(context, context.getResources().getString(title), context.getResources().getString(message), listener);
    }

    /**
     * Returns null when the context is null or its activity is finishing, so callers must handle
     * null. The context must be an Activity for the cast. The dialog is shown at once and ignores
     * back and outside taps, so only its two buttons close it.
     */
    public static Dialog createMessageDialog(Context context, String title, CharSequence message, final ConfirmListener listener) {
        if (context == null)
            return null;
        if (((Activity) context).isFinishing())
            return null;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, (dialog, id) -> onMessageOk(listener, dialog, id)).setNegativeButton(android.R.string.cancel, (dialog, id) -> onMessageCancel(listener, dialog, id));

        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alert;
    }


    /**
     * Dismissal is wrapped so that onOk still runs even if dismissing throws.
     */
    private static void onMessageOk(ConfirmListener listener, DialogInterface dialog, int id) {
        try {
            dialog.dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onOk();
        }
    }

    /**
     * cancel() is used rather than dismiss(), so an OnCancelListener on the dialog would also run
     * before onCancel.
     */
    private static void onMessageCancel(ConfirmListener listener, DialogInterface dialog, int id) {
        dialog.cancel();
        if (listener != null) {
            listener.onCancel();
        }
    }


    /**
     * Unlike the create methods, this shows the dialog immediately and returns it already on
     * screen.
     */
    public static Dialog showLivestreamTutorial(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_tut_livestream, null);
        view.findViewById(R.id.facebook).setOnClickListener(v -> openFacebookTutorial(dialog, context, v));
        view.findViewById(R.id.youtube).setOnClickListener(v -> openYoutubeTutorial(dialog, context, v));
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.show();
        return dialog;
    }

    /**
     * Closes the tutorial, then opens the link stored in tut_livestream_facebook; a launch failure
     * is logged.
     */
    private static void openFacebookTutorial(Dialog dialog, Context context, View v) {
        try {
            dialog.dismiss();
            String link = context.getString(R.string.tut_livestream_facebook);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the handler above, using the tut_livestream_youtube link.
     */
    private static void openYoutubeTutorial(Dialog dialog, Context context, View v) {
        try {
            dialog.dismiss();
            String link = context.getString(R.string.tut_livestream_youtube);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
