package locale;

/**
 * Told by LocaleHelper when the language of its activity changes.
 */
public interface LocaleListener {
    void onLocaleChanged();

    void onLocaleReset();
}
