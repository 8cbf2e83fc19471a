package app.model;

/**
 * The no-arg constructor leaves key null; hint and label stay null unless the five-argument
 * constructor sets them.
 */
public class ValueSpec {

    public String key;

    public boolean required;
    public boolean hidden;

    public String hint;
    public String label;

    public ValueSpec() {
    }

    public ValueSpec(String key, boolean required, boolean hidden) {
        this.key = key;
        this.required = required;
        this.hidden = hidden;
    }

    public ValueSpec(String key, boolean required, boolean hidden, String hint, String label) {
        this.key = key;
        this.required = required;
        this.hidden = hidden;
        this.hint = hint;
        this.label = label;
    }

}
