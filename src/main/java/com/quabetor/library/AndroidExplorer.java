/*
 * Lists a directory's contents as FileItem entries with icons and keeps track of the current
 * directory for the browsing activity. loadFiles gives each file an icon by its name suffix and
 * otherwise falls back to getIconForFile, which asks the package manager which app views that MIME
 * type and caches the answer per extension in a static map shared by all instances. The explorer
 * is parcelled with its paths and icon strings so it survives activity recreation. Its Activity
 * reference is not parcelled, so setActivity must be called before icons are resolved again.
 */
package com.quabetor.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.quabetor.library.model.FileItem;

import icon.FileIconInfo;
import app.dialog.StorageUtils;
import utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * File explorer class
 */
public class AndroidExplorer implements Parcelable {
    /**
     * Rebuilds instances through the private parcel constructor.
     */
    public static final Creator<AndroidExplorer> CREATOR = new Creator<AndroidExplorer>() {
        public AndroidExplorer createFromParcel(Parcel source) {
            return new AndroidExplorer(source);
        }

        public AndroidExplorer[] newArray(int size) {
            return new AndroidExplorer[size];
        }
    };
    /**
     * Shared across instances and never cleared; an entry is stored even when no icon was found,
     * so an extension with no viewer app is looked up only once.
     */
    private static final HashMap<String, FileIconInfo> iconCache = new HashMap<>();
    private static final String TAG = AndroidExplorer.class
            .getSimpleName();
    /**
     * Path of the external storage directory
     */
    private String rootPath;
    /**
     * Set by each loadFiles call before listing; the activity reads it after loading to key its
     * saved scroll positions.
     */
    private String currentPath;
    private String initialPath;
    private boolean cancelled = false;
    /**
     * Used for package manager queries, file uris and icon caching; it is not written to the
     * parcel.
     */
    private Activity activity;
    // System icons
    private String scriptIcon, emptyIcon, folderIcon, zipIcon, rarIcon, databaseIcon, tarIcon, textIcon;
    private String sevenZipIcon;
    private String isoIcon;
    private String apkIcon;

    /**
     * @param activity owner activity
     */
    public AndroidExplorer(Activity activity) {
        // Root, current and initial directory all start at external storage, and each icon field
        // holds the string FileUtils gives for a built-in drawable.
        rootPath = Environment.getExternalStorageDirectory().getPath();
        currentPath = rootPath;
        initialPath = rootPath;
        this.activity = activity;

        scriptIcon = FileUtils.getResourceString(R.drawable.application_x_executable_script);
        emptyIcon = FileUtils.getResourceString(R.drawable.empty);
        folderIcon = FileUtils.getResourceString(R.drawable.folder);
        zipIcon = FileUtils.getResourceString(R.drawable.zip);
        rarIcon = FileUtils.getResourceString(R.drawable.rar_icon);
        databaseIcon = FileUtils.getResourceString(R.drawable.database_icon);
        tarIcon = FileUtils.getResourceString(R.drawable.tar);
        textIcon = FileUtils.getResourceString(R.drawable.text_enriched);
        sevenZipIcon = FileUtils.getResourceString(R.drawable.ic_7zip);
        isoIcon = FileUtils.getResourceString(R.drawable.ic_iso);
        apkIcon = FileUtils.getResourceString(R.drawable.ic_apk);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two methods must
     * change together or values land in the wrong fields. The activity stays null here.
     */
    private AndroidExplorer(Parcel in) {
        // Default paths, replaced by the parcelled values below
        rootPath = Environment.getExternalStorageDirectory().getPath();
        currentPath = rootPath;
        initialPath = rootPath;
        scriptIcon = in.readString();
        emptyIcon = in.readString();
        folderIcon = in.readString();
        zipIcon = in.readString();
        rarIcon = in.readString();
        sevenZipIcon = in.readString();
        tarIcon = in.readString();
        databaseIcon = in.readString();
        textIcon = in.readString();
        rootPath = in.readString();
        currentPath = in.readString();
        initialPath = in.readString();
        isoIcon = in.readString();
        apkIcon = in.readString();
    }

    /**
     * Extract file extension from name
     *
     * @param path file name
     * @return only extension
     */
    public static String getFileExtension(String path) {
        // Only the last five characters are searched for a '.' or space: "photo.jpeg" gives
        // "jpeg". A name whose only dot is its first character, such as ".txt", gives an empty
        // extension, and so does a name with no '.' or space in those characters.
        String extension = "";
        int i = path.length() - 1;
        int min = Math.max(0, path.length() - 5);
        for (; i >= min; i--) {
            if (path.charAt(i) == '.' || path.charAt(i) == ' ') {
                break;
            }
        }

        // i > 0 rules out a dot at index 0, and i >= min tells a real match from the loop running
        // out, where i ends at min - 1. Example: "archive" (7 characters) gives min 2, no dot at
        // indices 6 to 2, and i ends at 1, so the result is empty; an empty name also gives an
        // empty result.
        if (i > 0 && i >= min) {
            int index = i + 1;

            extension = path.substring(index, path.length());
        }

        return extension.toLowerCase();
    }

    /**
     * Load files and directories from specified
     * directory
     *
     * @param path dir
     * @return result file item list
     */
    public List<FileItem> loadFiles(File path) {
        // The directory is recorded as current before listing, so a caller reading getCurrentPath
        // afterwards sees the loaded directory. listFiles returns null for a path it cannot list;
        // that case and an empty directory both yield no entries apart from the ".." item.
        cancelled = false;
        currentPath = path.getPath();

        File[] filesArray = path.listFiles();
        List<FileItem> directories = new ArrayList<>();
        List<FileItem> files = new ArrayList<>();
        if (filesArray != null && filesArray.length > 0) {
            for (File file : filesArray) {
                if (!cancelled) {
                    FileItem fileItem = new FileItem();
                    fileItem.setFile(file);
                    // Type 0 is the default; only the archive and image suffixes checked below set
                    // 1.
                    fileItem.setType(0);
                    String fileName = null;
                    if (fileItem.getName() != null) {
                        fileName = fileItem.getName().toLowerCase();
                    }
                    if (file.isDirectory()) {
                        fileItem.setIcon(folderIcon);
                        directories.add(fileItem);
                    } else {
                        // Fixed suffixes are tested first, in this order; only names that match
                        // none of them reach the per-extension app lookup.
                        if (fileName != null && fileName.endsWith(".zip")) {
                            fileItem.setIcon(zipIcon);
                            fileItem.setType(1);
                        } else if (fileName != null && fileName.endsWith(".7z")) {
                            fileItem.setIcon(sevenZipIcon);
                            fileItem.setType(1);
                        } else if ((fileName != null && fileName.endsWith(".iso")) ||
                                (fileName != null && fileName.endsWith(".bin")) ||
                                (fileName != null && fileName.endsWith(".img")) ||
                                (fileName != null && fileName.endsWith(".mbn"))) {
                            fileItem.setIcon(isoIcon);
                            fileItem.setType(1);
                        } else if (fileName != null && fileName.endsWith(".rar")) {
                            fileItem.setIcon(rarIcon);
                            fileItem.setType(1);
                        } else if (fileName != null && fileName.endsWith(".apk")) {
                            fileItem.setIcon(apkIcon);
                            fileItem.setType(1);
                        } else if (fileName != null
                                && (fileName.endsWith(".tar.gz")
                                || fileName.endsWith(".tar")
                                || (fileName.endsWith(".tar.bz2")))) {
                            fileItem.setIcon(tarIcon);
                            fileItem.setType(1);
                        } else {
                            // When no viewer app supplies a bitmap icon, script, database and text
                            // suffixes get built-in icons and any other file gets the empty icon.
                            FileIconInfo iconInfo = getIconForFile(file);
                            fileItem.setIcon(iconInfo.icon);
                            if (iconInfo.icon == null) {
                                if (fileName != null && (fileName.endsWith(".rc") || fileName.endsWith(".sh"))) {
                                    fileItem.setIcon(scriptIcon);
                                } else if (fileName != null && fileName.endsWith(".db")) {
                                    fileItem.setIcon(databaseIcon);
                                } else if (fileName.endsWith(".txt")) {
                                    fileItem.setIcon(textIcon);
                                } else
                                    fileItem.setIcon(emptyIcon);
                            }
                        }
                        files.add(fileItem);
                    }
                }
            }
        }

        // Files and directories are sorted separately by FileItem's own ordering, and then the
        // directories are appended, so they follow all the files.
        Collections.sort(files);
        Collections.sort(directories);

        files.addAll(directories);

        // When the directory has a parent, a ".." entry pointing at it goes first. It is an
        // anonymous FileItem whose name is fixed to "..", and because its file is a directory,
        // tapping it loads the parent.
        if (!path.getName().equalsIgnoreCase("/")) {
            if (path.getParentFile() != null) {
                FileItem fileItem = new FileItem() {
                    @Override
                    public String getName() {
                        return "..";
                    }
                };
                fileItem.setFile(path.getParentFile());
                fileItem.setIcon(FileUtils.getResourceString(R.drawable.ic_back));
                files.add(0, fileItem);
            }
        }
        return files;
    }

    public List<ResolveInfo> findAppsForFile(File file, String mime_type) {
        // Asks for activities that can view the file's content uri with the given MIME type; flags
        // 0 applies no extra match filtering.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = StorageUtils.getUriForFile(activity, file);
        intent.setDataAndType(uri, mime_type);
        PackageManager pm = activity.getPackageManager();

        return pm.queryIntentActivities(intent, 0);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Get current directory
     *
     * @return full path
     */
    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Search icon for given file.
     * Support searching icons using file extension
     *
     * @param file file
     * @return icon path
     */
    public FileIconInfo getIconForFile(File file) {
        String extension = getFileExtension(file.getName());

        // A cache hit returns the same FileIconInfo object for every file with that extension.
        FileIconInfo retValue = iconCache.get(extension);
        if (retValue != null) {
            return retValue;
        }

        // A name without an extension gets a new, empty FileIconInfo, which is not cached.
        if (extension != null && extension.length() >= 1) {
            MimeTypeMap
                    mimeTypeMap = MimeTypeMap
                    .getSingleton();

            // getMimeTypeFromExtension returns null for an unknown extension, and that null is
            // passed on to the app query as is.
            retValue = resolveIcon(file, mimeTypeMap.getMimeTypeFromExtension(extension));

            iconCache.put(extension, retValue);

            return retValue;
        } else
            return new FileIconInfo();
    }

    public FileIconInfo resolveIcon(File file, String mimeType) {
        // Uses the last matching activity for the label and the icon. The icon is kept only when
        // it is a BitmapDrawable with a bitmap, which FileUtils.cacheIcon stores under the
        // extension and returns as the icon string; otherwise icon stays null and loadFiles falls
        // back to its built-in icons.
        String extension = getFileExtension(file.getName());

        List<ResolveInfo> matches = findAppsForFile(file, mimeType);
        FileIconInfo retValue = new FileIconInfo();

        if (matches != null && matches.size() > 0) {
            ResolveInfo match = matches.get(matches.size() - 1);

            retValue.label = match.loadLabel(activity.getPackageManager()).toString();

            Drawable icon = match.loadIcon(activity.getPackageManager());
            if (icon != null && icon instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                if (bitmapDrawable.getBitmap() != null) {
                    retValue.icon = FileUtils.cacheIcon(activity, bitmapDrawable.getBitmap(), extension);
                }
            }
        }
        return retValue;
    }

    /**
     * Get root directory.
     *
     * @return full path
     */
    public String getRootPath() {
        return rootPath;
    }

    /**
     * Must be called on an explorer restored from a parcel before any method that uses the
     * activity runs.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(scriptIcon);
        dest.writeString(emptyIcon);
        dest.writeString(folderIcon);
        dest.writeString(zipIcon);
        dest.writeString(rarIcon);
        dest.writeString(sevenZipIcon);
        dest.writeString(tarIcon);
        dest.writeString(databaseIcon);
        dest.writeString(textIcon);
        dest.writeString(rootPath);
        dest.writeString(currentPath);
        dest.writeString(initialPath);
        dest.writeString(isoIcon);
        dest.writeString(apkIcon);
    }
}
