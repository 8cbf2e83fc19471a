package app.model;

public class LanguageSettings {

    public int id;

    public String title;
    public String subtitle;
    public String summary;

    /**
     * Instances from the no-arg constructor keep locale "en" and enabled false.
     */
    public String locale = "en";
    public boolean enabled = false;

    public LanguageSettings() {
    }

    /**
     * Delegates with enabled false, so entries built this way start disabled.
     */
    public LanguageSettings(int id, String locale, String title, String subtitle, String summary) {
        this(id, locale, title, subtitle, summary, false);
    }

    public LanguageSettings(int id, String locale, String title, String subtitle, String summary, boolean enabled) {
        this.title = title;
        this.id = id;
        this.subtitle = subtitle;
        this.summary = summary;
        this.locale = locale;
        this.enabled = enabled;
    }

}
