package icon;

/**
 * The icon (as utils.FileUtils names it) and label of the app that opens a file type.
 */
public class FileIconInfo {
    public String icon;
    public String label;
}
