/*
 * Holds a file, an int type and an icon string. It is parcelled as the file's path, the type and
 * the icon in that order, and it sorts by file name, ignoring case.
 */
package com.quabetor.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One row of the file picker: a file with its icon, sorted by name.
 */
public class FileItem implements Parcelable, Comparable<FileItem> {
    public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {
        public FileItem createFromParcel(Parcel source) {
            FileItem item = new FileItem();
            String path = source.readString();
            // A null path, written for a null file, reads back as a null file.
            item.file = path == null ? null : new File(path);
            item.type = source.readInt();
            item.icon = source.readString();
            return item;
        }

        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };

    private File file;
    private int type;
    /**
     * FileItemAdapter reads this as either DRAWABLE_PREFIX plus a resource id or a file path; null
     * leaves the row without an icon.
     */
    private String icon;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getName() {
        return file == null ? null : file.getName();
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public int compareTo(FileItem other) {
        // String.valueOf turns a null name into the text "null", so items without a file sort as
        // if they had that name instead of throwing.
        return String.valueOf(getName()).compareToIgnoreCase(String.valueOf(other.getName()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file == null ? null : file.getPath());
        dest.writeInt(type);
        dest.writeString(icon);
    }
}
