package app.model;

public class LanguageSettings {

    public int flagIcon;

    public String languageName;
    public String displayName;
    public String email;

    /**
     * Instances from the no-arg constructor keep locale "en" and checked false.
     */
    public String locale = "en";
    public boolean checked = false;

    public LanguageSettings() {
    }

    /**
     * Delegates with checked false, so entries built this way start unchecked.
     */
    public LanguageSettings(int flagIcon, String locale, String languageName, String displayName, String email) {
        this(flagIcon, locale, languageName, displayName, email, false);
    }

    public LanguageSettings(int flagIcon, String locale, String languageName, String displayName, String email, boolean checked) {
        this.languageName = languageName;
        this.flagIcon = flagIcon;
        this.displayName = displayName;
        this.email = email;
        this.locale = locale;
        this.checked = checked;
    }

}
