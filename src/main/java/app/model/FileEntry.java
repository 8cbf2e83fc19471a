/*
 * Pairs a File with a ticked flag that starts false.
 */
package app.model;

import java.io.File;

public class FileEntry {

    public File file;
    public boolean ticked = false;

    public FileEntry(File file) {
        this.file = file;
    }

}
