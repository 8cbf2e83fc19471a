/*
 * Runs the recorder's preference screen: onCreate inflates the preference XML, reads the shared
 * preferences to set each summary and enabled state, and attaches listeners that route every
 * change to one of the private handlers. Switching the watermark, logo or face-cam option starts
 * or stops the matching overlay service, and editing their settings starts the service again with
 * a changed flag so it can reload. The logo image and the show-touches system setting go through
 * startActivityForResult, and their results come back through onActivityResult by request code.
 * onDestroyView stops the services whose stored flags are on and turns show-touches off, while the
 * static helpers give other code the same start and stop logic without a fragment.
 */
package app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.colorpicker.ColorPickerPreference;
import com.zensalin.screenrecorder.preference.FontPreference;
import com.zensalin.screenrecorder.preference.SeekBarDialogPreference;
import com.zensalin.screenrecorder.service.ShowCameraService;
import com.zensalin.screenrecorder.service.ShowLogoService;
import com.zensalin.screenrecorder.service.ShowWatermarkService;

import java.io.File;

import app.dialog.DialogFactory;
import app.dialog.StorageUtils;

public class RecorderSettingsFragment extends PreferenceFragment {

	/**
	 * Assigned in onCreate and read by every handler and by onDestroyView, so none of them may run
	 * before onCreate.
	 */
	SharedPreferences preferences;
	private SwitchPreference watermarkEnablePref;
	private EditTextPreference watermarkTextPref;
	private FontPreference watermarkFontPref;
	private ColorPickerPreference watermarkTextColorPref;
	private ColorPickerPreference watermarkBgColorPref;
	private EditTextPreference watermarkTextSizePref;
	private SwitchPreference logoEnablePref;
	private Preference logoPathPref;
	private SeekBarDialogPreference logoSizePref;
	/**
	 * Stays null until the recording-engine row is first clicked, then holds the dialog for later
	 * clicks.
	 */
	private Dialog encoderDialog;
	/**
	 * Holds the value asked for while the write-settings screen is open, so onActivityResult can
	 * apply it afterwards. It is saved and restored under "mShowTouches" to survive recreation of
	 * the fragment.
	 */
	private boolean showTouches = false;

	/**
	 * Returning true marks the click as handled. The chosen path is stored later, in
	 * onActivityResult, not here.
	 */
	private boolean onLogoPathClick(Preference preference) {
		openImagePicker();
		return true;
	}

	/**
	 * The summary shows only the last path segment: "/sdcard/Pictures/logo.png" becomes
	 * "logo.png". notifyDataSetChanged makes the list redraw the row, and returning true lets the
	 * new value be saved.
	 */
	private boolean onLogoPathChanged(BaseAdapter adapter, Preference preference, Object newValue) {
		String filePath = newValue.toString();
		logoPathPref.setSummary(new File(filePath).getName());

		adapter.notifyDataSetChanged();

		return true;
	}

	/**
	 * newValue is the switch's new Boolean. Returning true saves it, and that stored flag is what
	 * onCreate, startEnabledServices and onDestroyView read later.
	 */
	private boolean onFaceCamChanged(Preference preference, Object newValue) {
		boolean enable = (boolean) newValue;
		Intent intent = new Intent(getActivity(), ShowCameraService.class);

		if (enable) {
			getActivity().startService(intent);
		} else {
			getActivity().stopService(intent);
		}
		return true;
	}

	/**
	 * Enabling shows the stored limit, or the default limit string if none is stored. Disabling
	 * shows the generic summary text instead. The same rule is applied in onCreate, so both places
	 * must change together.
	 */
	private boolean onTimeLimitEnableChanged(EditTextPreference preference, BaseAdapter adapter, Preference pref, Object newValue) {
		boolean enable = (boolean) newValue;

		preference.setEnabled(enable);
		preference.setSummary(enable ? preferences.getString(getString(R.string.pref_timelimit), getString(R.string.default_timelimit)) : getString(R.string.time_limit_edittext_default_summarry));
		adapter.notifyDataSetChanged();

		return true;
	}

	/**
	 * A missing pref_recording_engine value counts as true, which shows the default-mode summary.
	 * Only a stored false shows the advanced one.
	 */
	private void updateRecordingModeSummary(Preference pref, BaseAdapter adapter) {
		int summaryRes = preferences.getBoolean(getString(R.string.pref_recording_engine), true) ? R.string.recording_mode_default : R.string.recording_mode_advanced;
		pref.setSummary(summaryRes);

		adapter.notifyDataSetChanged();
	}

	private boolean onRecordingEngineClick(Preference pref, BaseAdapter adapter, Preference preference) {
		// The dialog is built once and cached in encoderDialog. Later clicks only show the
		// cached instance, and its callback refreshes the mode summary.
		if (encoderDialog == null) {
			encoderDialog = DialogFactory.createEncoderSettingsDialog(getActivity(), ()-> updateRecordingModeSummary(pref, adapter),true);
		} else {
			encoderDialog.show();
		}
		return true;
	}

	/**
	 * The listener runs before the new value is saved, so the stored string is still the old type.
	 * For example, stored "0" and new "1" drop pref_resolution, while picking "0" again keeps it.
	 */
	private boolean onResolutionTypeChanged(Preference preference, Object newValue) {
		String preferenceKey = preferences.getString(getString(R.string.pref_resolution_type), "0");
		if (preferenceKey == null || !preferenceKey.equalsIgnoreCase(newValue.toString())) {
			// remove the previous resolution setting since the resolution type is changed
			preferences.edit().remove(getString(R.string.pref_resolution)).apply();
		}
		return true;
	}

	/**
	 * The dependent watermark rows are enabled or disabled before the service is started or
	 * stopped. Stored watermark values are not cleared when the option is switched off.
	 */
	private boolean onWatermarkEnableChanged(BaseAdapter adapter, Preference preference, Object newValue) {
		boolean enable = (boolean) newValue;
		setWatermarkSettingsEnabled(enable);
		adapter.notifyDataSetChanged();
		Intent intent = new Intent(getActivity(), ShowWatermarkService.class);

		if (enable) {
			getActivity().startService(intent);
		} else {
			getActivity().stopService(intent);
		}
		return true;
	}

	/**
	 * Calling startService on a service that is already running delivers this intent to it again
	 * rather than creating a second instance. The "watermark_changed" extra marks the delivery as
	 * a settings change.
	 */
	private boolean onWatermarkFontChanged(BaseAdapter adapter, Preference preference, Object newValue) {
		watermarkFontPref.setSummary(newValue.toString());
		adapter.notifyDataSetChanged();

		Intent intent = new Intent(getActivity(), ShowWatermarkService.class);
		intent.putExtra("watermark_changed", true);

		getActivity().startService(intent);
		return true;
	}

	/**
	 * Same pattern as the font handler: the entered text becomes the summary, then the service is
	 * signalled with "watermark_changed".
	 */
	private boolean onWatermarkTextChanged(BaseAdapter adapter, Preference preference, Object newValue) {
		String text = newValue.toString();
		watermarkTextPref.setSummary(text);
		adapter.notifyDataSetChanged();

		Intent intent = new Intent(getActivity(), ShowWatermarkService.class);
		intent.putExtra("watermark_changed", true);

		getActivity().startService(intent);
		return true;
	}

	/**
	 * The size arrives as text from the edit box and is shown as it is, for example "30".
	 */
	private boolean onWatermarkTextSizeChanged(BaseAdapter adapter, Preference preference, Object newValue) {
		watermarkTextSizePref.setSummary(newValue.toString());
		adapter.notifyDataSetChanged();

		Intent intent = new Intent(getActivity(), ShowWatermarkService.class);
		intent.putExtra("watermark_changed", true);

		getActivity().startService(intent);
		return true;
	}

	/**
	 * Needs only a Context, so it can run outside the fragment. Each flag defaults to false, so a
	 * service starts only when its flag was stored as true, in the order watermark, logo, camera.
	 */
	public static void startEnabledServices(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enableWatermark = preferences.getBoolean(context.getString(R.string.pref_enable_watermark), false);

		if (enableWatermark) {
			Intent intent = new Intent(context, ShowWatermarkService.class);
			context.startService(intent);
		}

		boolean enableLogo = preferences.getBoolean(context.getString(R.string.pref_enable_logo), false);
		if (enableLogo) {
			Intent intent = new Intent(context, ShowLogoService.class);
			context.startService(intent);
		}

		boolean showCam = preferences.getBoolean(context.getString(R.string.pref_show_facecam), false);
		if (showCam) {
			Intent intent = new Intent(context, ShowCameraService.class);
			context.startService(intent);
		}
	}

	/**
	 * Writes the system setting "show_touches" as 1 or 0. Any exception, such as a refused write,
	 * is printed and swallowed, so the caller gets no sign of failure.
	 */
	public static void setShowTouches(Context context,boolean showTouches){
		try{
			if(showTouches){
				Settings.System.putInt(context.getContentResolver(),"show_touches", 1);
			}else{
				Settings.System.putInt(context.getContentResolver(),"show_touches", 0);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Stops all three services whatever the stored flags say. Stopping a service that is not
	 * running has no effect.
	 */
	public static void stopOverlayServices(Context context) {
		Intent wIntent = new Intent(context, ShowWatermarkService.class);
		context.stopService(wIntent);

		Intent lIntent = new Intent(context, ShowLogoService.class);
		context.stopService(lIntent);

		Intent camIntent = new Intent(context, ShowCameraService.class);
		context.stopService(camIntent);
	}

	/**
	 * Only greys out or restores the rows; the stored logo path and size are left as they are.
	 */
	private void setLogoSettingsEnabled(boolean enable) {
		logoPathPref.setEnabled(enable);
		logoSizePref.setEnabled(enable);
	}

	/**
	 * Covers all five watermark detail rows but not the enable switch itself.
	 */
	private void setWatermarkSettingsEnabled(boolean enable) {
		watermarkTextPref.setEnabled(enable);
		watermarkFontPref.setEnabled(enable);
		watermarkTextColorPref.setEnabled(enable);
		watermarkBgColorPref.setEnabled(enable);
		watermarkTextSizePref.setEnabled(enable);
	}

	/**
	 * The cast assumes the switch always passes a Boolean.
	 */
	private boolean onShowTouchesChanged(Preference preference, Object newValue) {
		applyShowTouches((Boolean)newValue);
		return true;
	}

	/**
	 * Static because it touches nothing but the given preference. Returning true lets the
	 * framework save the typed value.
	 */
	private static boolean onTextSummaryChanged(EditTextPreference preference, Preference pref, Object newValue) {
		preference.setSummary(newValue.toString());
		return true;
	}

	/**
	 * Only signals the running service; no summary is updated here.
	 */
	private boolean onWatermarkTextColorChanged(Preference pref, Object newValue) {
		Intent intent = new Intent(getActivity(), ShowWatermarkService.class);
		intent.putExtra("watermark_changed", true);

		getActivity().startService(intent);
		return true;
	}

	/**
	 * Same signal as the text-colour handler, for the background colour.
	 */
	private boolean onWatermarkBgColorChanged(Preference pref, Object newValue) {
		Intent intent = new Intent(getActivity(), ShowWatermarkService.class);
		intent.putExtra("watermark_changed", true);

		getActivity().startService(intent);
		return true;
	}

	/**
	 * Mirrors onWatermarkEnableChanged for the logo rows and ShowLogoService.
	 */
	private boolean onLogoEnableChanged(BaseAdapter adapter, Preference pref, Object newValue) {
		boolean enable = (boolean) newValue;
		setLogoSettingsEnabled(enable);
		adapter.notifyDataSetChanged();

		Intent intent = new Intent(getActivity(), ShowLogoService.class);

		if (enable) {
			getActivity().startService(intent);
		} else {
			getActivity().stopService(intent);
		}
		return true;
	}

	/**
	 * The cast requires SeekBarDialogPreference to pass an Integer. A value of 48 shows as "48",
	 * and "logoChanged" marks the delivery as a settings change.
	 */
	private boolean onLogoSizeChanged(BaseAdapter adapter, Preference pref, Object newValue) {
		int logoSize = (int) newValue;
		logoSizePref.setSummary("" + logoSize);
		adapter.notifyDataSetChanged();

		Intent intent = new Intent(getActivity(), ShowLogoService.class);
		intent.putExtra("logoChanged", true);

		getActivity().startService(intent);
		return true;
	}

	/**
	 * Tries ACTION_PICK first. If starting it throws, for example because no activity can handle
	 * it, it falls back to ACTION_GET_CONTENT, and only if that also fails is the message shown in
	 * a toast. Both use request code 9980, so onActivityResult treats them the same.
	 */
	public void openImagePicker() {
		try {
			Intent galleryIntent = new Intent(Intent.ACTION_PICK);
			galleryIntent.setType("image/*");
			startActivityForResult(galleryIntent, 9980);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
				getContentIntent.setType("image/*");
				startActivityForResult(getContentIntent, 9980);
			} catch (Exception e1) {
				e1.printStackTrace();
				Toast.makeText(getActivity(), e1.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * From API 23, writing system settings needs the user's grant. Without it, the requested value
	 * is kept in the field and this package's write-settings screen is opened, and the write is
	 * done in onActivityResult. Otherwise the value is written at once.
	 */
	public void applyShowTouches(boolean showTouches){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
			try{
				this.showTouches = showTouches;
				//if the permission is not yet granted
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
				startActivityForResult(intent, 9970);
			}catch (Exception e){
				e.printStackTrace();
			}
		} else {
			setShowTouches(getActivity(), showTouches);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored, so a cancelled picker leaves every stored value
		// as it was. The write-settings screen always returns a cancelled result, so its request
		// is handled whatever the result.
		if(resultCode == Activity.RESULT_OK || requestCode == 9970){
			switch (requestCode){
				case 9980:
					// A result without a Uri leaves the stored path and the summary unchanged.
					if(data == null || data.getData() == null){
						return;
					}
					Uri selectedImage = data.getData();

					if (selectedImage != null) {
						try {
							// If resolving the Uri to a path throws, control jumps to the catch
							// before anything is saved, so the old path stays stored.
							String filepath = StorageUtils.getFilePath(getActivity(), selectedImage);

							// save the picked image path
							preferences.edit().putString(getString(R.string.pref_logo_image_path), filepath).commit();
							logoPathPref.setSummary(new File(filepath).getName());

							// commit above writes synchronously, so the new path is already stored
							// when the service receives "logoChanged".
							Intent intent = new Intent(getActivity(), ShowLogoService.class);
							intent.putExtra("logoChanged", true);
							getActivity().startService(intent);

						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
					break;

				case 9970:
					//to check whether the permission is granted or not
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == 9970 && Settings.System.canWrite(getActivity())) {
						// Uses the value kept by applyShowTouches. If the user did not grant the
						// permission, nothing is written.
						setShowTouches(getActivity(),showTouches);
					}
					break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before every findPreference call below, which would otherwise return null.
		addPreferencesFromResource(R.xml.preferences);
		// The same store the preference rows write to, so reads here see values saved by the rows.
		preferences = getPreferenceManager().getSharedPreferences();

		SwitchPreference showTouchesPreference = (SwitchPreference)findPreference(getString(R.string.pref_show_touches));
		if(savedInstanceState != null){
			// Restored before any permission result can come back, so a result after recreation
			// still applies the requested value.
			showTouches = savedInstanceState.getBoolean("mShowTouches",false);
		}

		PreferenceCategory controlOptionCategory = (PreferenceCategory)findPreference(getString(R.string.pref_category_control_options));
		if(showTouchesPreference != null){
			showTouchesPreference.setOnPreferenceChangeListener((preference, o) -> onShowTouchesChanged(preference,o));

			boolean showTouchesEnable = preferences.getBoolean(getString(R.string.pref_show_touches), false);
			showTouchesPreference.setChecked(showTouchesEnable);

			// Runs on every creation because onDestroyView turns the system setting off without
			// clearing the stored preference.
			if(showTouchesEnable){
				applyShowTouches(true);
			}
		}

		// One root adapter is shared by all handlers, and each calls notifyDataSetChanged on it
		// after changing a summary or enabled state.
		BaseAdapter adapter = (BaseAdapter) getPreferenceScreen().getRootAdapter();
		// Used without a null check, so this key must exist in the preference XML.
		final EditTextPreference timeLimitPreference = (EditTextPreference) findPreference(getString(R.string.pref_timelimit));
		timeLimitPreference.setOnPreferenceChangeListener((preference, newValue) -> RecorderSettingsFragment.onTextSummaryChanged(timeLimitPreference, preference, newValue));

		SwitchPreference timeLimitEnablePreference = (SwitchPreference) findPreference(getString(R.string.pref_time_limit_enable));
		if (timeLimitEnablePreference != null) {
			timeLimitEnablePreference.setOnPreferenceChangeListener((preference, o) -> onTimeLimitEnableChanged(timeLimitPreference, adapter, preference, o));
		}

		boolean timeLimitEnable = preferences.getBoolean(getString(R.string.pref_time_limit_enable), false);
		timeLimitPreference.setEnabled(timeLimitEnable);
		// Same summary rule as onTimeLimitEnableChanged.
		timeLimitPreference.setSummary(timeLimitEnable ? preferences.getString(getString(R.string.pref_timelimit), getString(R.string.default_timelimit)) : getString(R.string.time_limit_edittext_default_summarry));

		final Preference recordingModePref = findPreference(getString(R.string.pref_recording_engine));
		// Same rule as updateRecordingModeSummary, written out inline.
		recordingModePref.setSummary(preferences.getBoolean(getString(R.string.pref_recording_engine), true) ? R.string.recording_mode_default : R.string.recording_mode_advanced);
		recordingModePref.setOnPreferenceClickListener(preference -> onRecordingEngineClick(recordingModePref, adapter, preference));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// the recording engine option is not offered on Android 9 and above
			if(controlOptionCategory != null){
				controlOptionCategory.removePreference(recordingModePref);
			}
		}

		// A change of type goes through onResolutionTypeChanged, which can clear the stored
		// resolution.
		ListPreference resolutionTypePref = (ListPreference) findPreference(getString(R.string.pref_resolution_type));
		resolutionTypePref.setOnPreferenceChangeListener((preference, newValue) -> onResolutionTypeChanged(preference, newValue));

		PreferenceCategory audioConfigCategory = (PreferenceCategory)findPreference(getString(R.string.pref_audio_config));
		SwitchPreference internalAudio = (SwitchPreference) findPreference(getString(R.string.pref_internal_audio_record_enable));
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && audioConfigCategory != null){
			// the internal audio option is shown only on Android 10 and above
			audioConfigCategory.removePreference(internalAudio);
		}

		// These fields must be set before the listeners below are attached, because the handlers
		// use them directly.
		watermarkEnablePref = (SwitchPreference) findPreference(getString(R.string.pref_enable_watermark));
		watermarkTextPref = (EditTextPreference) findPreference(getString(R.string.pref_watermark_text));
		watermarkFontPref = (FontPreference) findPreference(getString(R.string.pref_watermark_font));
		watermarkTextColorPref = (ColorPickerPreference) findPreference(getString(R.string.pref_watermark_text_color));
		watermarkBgColorPref = (ColorPickerPreference) findPreference(getString(R.string.pref_watermark_bg_color));
		watermarkTextSizePref = (EditTextPreference) findPreference(getString(R.string.pref_watermark_text_size));

		boolean watermarkEnable = preferences.getBoolean(getString(R.string.pref_enable_watermark), false);
		// The defaults "", "DEFAULT" and "30" only affect the summaries when nothing is stored
		// yet.
		watermarkTextPref.setSummary(preferences.getString(getString(R.string.pref_watermark_text), ""));
		watermarkFontPref.setSummary(preferences.getString(getString(R.string.pref_watermark_font), "DEFAULT"));
		watermarkTextSizePref.setSummary(preferences.getString(getString(R.string.pref_watermark_text_size), "30"));
		setWatermarkSettingsEnabled(watermarkEnable);

		watermarkEnablePref.setOnPreferenceChangeListener((pref, newValue) -> onWatermarkEnableChanged(adapter, pref, newValue));

		// A stored true starts the service on each creation, which pairs with onDestroyView
		// stopping it.
		if (watermarkEnable) {
			// service is configured to be enabled , start the service
			Intent intent = new Intent(getActivity(), ShowWatermarkService.class);
			getActivity().startService(intent);
		}

		watermarkFontPref.setOnPreferenceChangeListener((pref, newValue) -> onWatermarkFontChanged(adapter, pref, newValue));
		watermarkTextPref.setOnPreferenceChangeListener((pref, newValue) -> onWatermarkTextChanged(adapter, pref, newValue));
		watermarkTextSizePref.setOnPreferenceChangeListener((pref, newValue) -> onWatermarkTextSizeChanged(adapter, pref, newValue));

		// This local variable hides the field of the same name but looks up the same preference by
		// the same key.
		ColorPickerPreference watermarkTextColorPref = (ColorPickerPreference) findPreference(getString(R.string.pref_watermark_text_color));
		watermarkTextColorPref.setOnPreferenceChangeListener((pref, newValue) -> onWatermarkTextColorChanged(pref, newValue));

		ColorPickerPreference watermarkBgColorPref = (ColorPickerPreference) findPreference(getString(R.string.pref_watermark_bg_color));
		watermarkBgColorPref.setOnPreferenceChangeListener((pref, newValue) -> onWatermarkBgColorChanged(pref, newValue));

		logoEnablePref = (SwitchPreference) findPreference(getString(R.string.pref_enable_logo));
		logoPathPref = findPreference(getString(R.string.pref_logo_image_path));
		logoSizePref = (SeekBarDialogPreference) findPreference(getString(R.string.pref_logo_size));

		logoEnablePref.setOnPreferenceChangeListener((pref, newValue) -> onLogoEnableChanged(adapter, pref, newValue));

		boolean logoEnable = preferences.getBoolean(getString(R.string.pref_enable_logo), false);
		setLogoSettingsEnabled(logoEnable);

		// An empty stored path gives an empty summary; otherwise only the file name is shown.
		String logoPath = preferences.getString(getString(R.string.pref_logo_image_path), "");
		String fileName = logoPath;
		if (logoPath != null && logoPath.length() > 0) {
			fileName = new File(logoPath).getName();
		}
		logoPathPref.setSummary(fileName);
		// With no stored size, the summary shows the min_logo_size dimension in pixels.
		logoSizePref.setSummary("" + preferences.getInt(getString(R.string.pref_logo_size), getResources().getDimensionPixelOffset(R.dimen.min_logo_size)));

		logoSizePref.setOnPreferenceChangeListener((pref, newValue) -> onLogoSizeChanged(adapter, pref, newValue));
		logoPathPref.setOnPreferenceClickListener(pref -> onLogoPathClick(pref));
		logoPathPref.setOnPreferenceChangeListener((pref, newValue) -> onLogoPathChanged(adapter, pref, newValue));

		if (logoEnable) {
			// service is configured to be enabled , start the service
			Intent intent = new Intent(getActivity(), ShowLogoService.class);
			getActivity().startService(intent);
		}

		SwitchPreference camPref = (SwitchPreference) findPreference(getString(R.string.pref_show_facecam));
		camPref.setOnPreferenceChangeListener((preference, newValue) -> onFaceCamChanged(preference, newValue));

		boolean showCam = preferences.getBoolean(getString(R.string.pref_show_facecam), false);
		if (showCam) {
			// service is configured to be enabled , start the service
			Intent intent = new Intent(getActivity(), ShowCameraService.class);
			getActivity().startService(intent);
		}

		 SwitchPreference sdCardPref = (SwitchPreference) findPreference(getString(R.string.pref_external_sd_card));
		 // The summary shows the recording folder path instead of on/off text.
		 sdCardPref.setSummary(StorageUtils.getRecordFolder().getPath());

		// One final refresh, so the summaries set above are drawn.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		// stop the enabled overlay services (camera, logo, watermark) when the view is destroyed
		boolean showCam = preferences.getBoolean(getString(R.string.pref_show_facecam), false);
		// Only services whose stored flag is on are stopped; the flags, not whether a service is
		// running, decide this.
		if (showCam) {
			Intent intent = new Intent(getActivity(), ShowCameraService.class);
			getActivity().stopService(intent);
		}

		boolean logoEnable = preferences.getBoolean(getString(R.string.pref_enable_logo), false);
		if (logoEnable) {
			Intent intent = new Intent(getActivity(), ShowLogoService.class);
			getActivity().stopService(intent);
		}

		boolean watermarkEnable = preferences.getBoolean(getString(R.string.pref_enable_watermark), false);
		if (watermarkEnable) {
			Intent intent = new Intent(getActivity(), ShowWatermarkService.class);
			getActivity().stopService(intent);
		}

		// The system setting is turned off, but the stored preference stays on, so onCreate
		// applies it again.
		if(preferences.getBoolean(getString(R.string.pref_show_touches), false)){
			setShowTouches(getActivity(),false);
		}

		// Called last, after the services are stopped and the setting is reset.
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This key must match the one read in onCreate.
		outState.putBoolean("mShowTouches",showTouches);
	}
}
