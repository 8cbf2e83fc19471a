/*
 * Lists the languages the app offers. Each row shows a flag, a native name, a display name, a
 * partly masked contact address, and a checkmark on the current choice. The language table is
 * static and shared, so each constructor refreshes the device-language entry from the current
 * locale and rebuilds the checkmark from the saved language. Tapping a row moves the checkmark
 * and, when the host is the localization activity, applies the chosen locale.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensalin.screenrecorder.App;
import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.activity.LocalizationActivity;

import java.util.Locale;

import locale.LocaleHelper;
import app.model.LanguageSettings;

public class LanguageAdapter extends ArrayAdapter<LanguageSettings> {
    /**
     * The first entry stands for the device's own language. The static initializer calls
     * App.getInstance(), so the app instance must exist before this class is first used.
     */
    private static final LanguageSettings[] languages = {
            new LanguageSettings(R.drawable.ic_language_device, Locale.getDefault().getLanguage(), Locale.getDefault().getDisplayLanguage(), App.getInstance().getString(R.string.default_language), ""),
            new LanguageSettings(R.drawable.ic_flag_american, "en", "English", "Screen Recorder", "contact@mail.example"),
    };
    private LayoutInflater inflater;
    private LanguageSettings selected;
    public LanguageAdapter(Context context) {
        super(context, R.layout.item_language, languages);
        inflater = LayoutInflater.from(context);
        // The static initializer runs only once, so these assignments bring the device entry up to
        // date with the current locale and resources.
        languages[0].displayName = context.getString(R.string.default_language);
        languages[0].locale = Locale.getDefault().getLanguage();
        languages[0].languageName = Locale.getDefault().getDisplayLanguage();
        // Every checkmark is cleared first, so only the match found below is checked.
        for (int i = 0, n = languages.length; i < n; i++) {
            languages[i].checked = false;
        }
        for (LanguageSettings lang : languages) {
            // The saved language code is compared case-insensitively, and the first match wins.
            // For example, if the device language is also en, the device entry is the one checked.
            // With no match, selected stays null and no row is checked.
            if (lang.locale.equalsIgnoreCase(LocaleHelper.getLanguage())) {
                selected = lang;
                selected.checked = true;
                break;
            }
        }
    }

    private class LanguageViewHolder {
        ImageView flagIcon;
        TextView languageName;
        TextView displayName;
        TextView email;
        View checkMark;
    }

    /**
     * Masks the part before the @. Four or more characters keep the first two and last two around
     * four stars, so "abcdef" becomes "ab****ef". Two or three characters keep the first and last
     * around four stars. The domain is kept as is.
     */
    private String maskEmail(String email) {
        String[] details = email.split("@");
        // An address without exactly one @, including an empty string, is returned unchanged.
        if (details != null && details.length == 2) {
            StringBuilder emailText = new StringBuilder();
            int length = details[0].length();
            if (length >= 4) {
                emailText.append(details[0].charAt(0));
                emailText.append(details[0].charAt(1));
                emailText.append("*");
                emailText.append("*");
                emailText.append("*");
                emailText.append("*");
                emailText.append(details[0].charAt(length - 2));
                emailText.append(details[0].charAt(length - 1));
            } else if (length >= 2) {
                emailText.append(details[0].charAt(0));
                emailText.append("*");
                emailText.append("*");
                emailText.append("*");
                emailText.append("*");
                emailText.append(details[0].charAt(length - 1));
            } else {
                emailText.append(email);
            }
            emailText.append("@");
            emailText.append(details[1]);
            email = emailText.toString();
        }
        return email;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final LanguageSettings language;
        LanguageViewHolder holder;
        if(view == null) {
            view = inflater.inflate(R.layout.item_language, parent, false);
            holder = new LanguageViewHolder();
            holder.flagIcon = view.findViewById(R.id.flagView);
            holder.languageName = view.findViewById(R.id.languageView);
            holder.displayName = view.findViewById(R.id.nameView);
            holder.email = view.findViewById(R.id.emailView);
            holder.checkMark = view.findViewById(R.id.checkedView);
            view.setTag(holder);
        } else {
            holder = (LanguageViewHolder) view.getTag();
        }

        language = getItem(position);
        holder.flagIcon.setImageResource(language.flagIcon);
        holder.languageName.setText(language.languageName);
        holder.displayName.setText(language.displayName);
        holder.email.setText(maskEmail(language.email));
        // INVISIBLE keeps the checkmark's space, so checked and unchecked rows line up.
        holder.checkMark.setVisibility(language.checked? View.VISIBLE : View.INVISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the previous selection before checking the tapped row keeps at most one
                // row checked when a selection already exists.
                if(selected != null) {
                    selected.checked = false;
                }
                language.checked = true;
                selected = language;
                notifyDataSetChanged();
                // Only a LocalizationActivity host gets the locale applied; any other host just
                // sees the checkmark move.
                if(getContext() instanceof LocalizationActivity) {
                    ((LocalizationActivity)getContext()).setLanguage(language.locale);
                }
            }
        });
        return view;
    }
}
