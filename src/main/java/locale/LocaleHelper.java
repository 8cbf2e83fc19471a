/*
 * Applies a language code to one activity's resources and remembers which code it applied. The
 * code is stored in the locale_pref file, readable from anywhere through the application context.
 * This lets onResume compare the stored code with the applied one and recreate the activity when
 * another screen changed it. onCreate and onResume take effect only when the owning activity calls
 * them from its own callbacks.
 */
package locale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.zensalin.screenrecorder.App;
import com.zensalin.screenrecorder.activity.BlankDummyActivity;

import java.util.Locale;

/**
 * Keeps the chosen language and applies it to its activity's resources.
 */
public class LocaleHelper {
    private static final String PREF_NAME = "locale_pref";
    private static final String KEY_LANGUAGE = "language";

    private final Activity activity;
    private LocaleListener listener;
    private String appliedLanguage;

    public LocaleHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The stored language, else the device's.
     */
    public static String getLanguage() {
        Context context = App.getContext();
        String deviceLanguage = Locale.getDefault().getLanguage();
        // Without an application context the device language is returned and nothing stored is
        // read.
        if (context == null) {
            return deviceLanguage;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, deviceLanguage);
    }

    public void setListener(LocaleListener listener) {
        this.listener = listener;
    }

    public void onCreate(Bundle savedInstanceState) {
        applyLanguage(getLanguage());
    }

    /**
     * Another screen may have changed the language while this one was paused.
     */
    public void onResume() {
        if (!getLanguage().equals(appliedLanguage)) {
            if (listener != null) {
                listener.onLocaleReset();
            }
            activity.recreate();
        }
    }

    public void setLanguage(String language) {
        // apply() updates the in-memory preferences at once, so getLanguage returns the new code
        // immediately, before the disk write ends.
        activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).apply();
        applyLanguage(language);
        if (listener != null) {
            listener.onLocaleChanged();
        }
        // The listener hears of the change before BlankDummyActivity is started and this activity
        // recreated with the new resources.
        activity.startActivity(new Intent(activity, BlankDummyActivity.class));
        activity.recreate();
    }

    private void applyLanguage(String language) {
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        // Only the language part is set: "fr" gives a locale with no country.
        config.setLocale(new Locale(language));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        appliedLanguage = language;
    }
}
