package app.model;

/**
 * One row of the feature table: the feature's name, whether the free and the pro version have it,
 * and an optional tutorial text and link. The no-arg constructor leaves name null; tutorialText
 * and tutorialLink stay null unless the five-argument constructor sets them.
 */
public class ValueSpec {

    public String name;

    public boolean free;
    public boolean pro;

    public String tutorialText;
    public String tutorialLink;

    public ValueSpec() {
    }

    public ValueSpec(String name, boolean free, boolean pro) {
        this.name = name;
        this.free = free;
        this.pro = pro;
    }

    public ValueSpec(String name, boolean free, boolean pro, String tutorialText, String tutorialLink) {
        this.name = name;
        this.free = free;
        this.pro = pro;
        this.tutorialText = tutorialText;
        this.tutorialLink = tutorialLink;
    }

}
