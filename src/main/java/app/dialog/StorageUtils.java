/*
 * Places the app's Videos, Screenshots and GIF folders under one app folder on external storage,
 * names new recordings, formats byte counts and resolves picked Uris to readable file paths.
 * getFilePath tries a file: path first, then the media DATA column, then a copy into the cache
 * made by copyToFile. getUriForFile and scanFile make saved files reachable by other apps and by
 * the media store.
 */
package app.dialog;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's folders on external storage, and file and Uri helpers.
 */
public class StorageUtils {
    private static final String APP_FOLDER = "ScreenRecorder";

    /**
     * Calls mkdirs on every request, so the folder and its parents are created whenever storage
     * allows; the same File is returned either way.
     */
    private static File getFolder(String name) {
        File folder = new File(new File(Environment.getExternalStorageDirectory(), APP_FOLDER), name);
        folder.mkdirs();
        return folder;
    }

    public static File getRecordFolder() {
        return getFolder("Videos");
    }

    public static File getCaptureDir() {
        return getFolder("Screenshots");
    }

    public static File getGifDir() {
        return getFolder("GIF");
    }

    /**
     * A new, not yet existing .mp4 in the record folder, named after the current time.
     */
    public static File newRecordFile() {
        // The stamp has one-second resolution. When that name is taken, suffixes _1, _2 and so on
        // are tried until a free one turns up, so a second recording in the same second becomes
        // Video_<stamp>_1.mp4.
        String name = "Video_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(getRecordFolder(), name + ".mp4");
        for (int i = 1; file.exists(); i++) {
            file = new File(getRecordFolder(), name + "_" + i + ".mp4");
        }
        return file;
    }

    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        // The exponent picks the unit: for 1536 the log ratio is about 1.06, so exp is 1 and
        // 1536/1024 gives "1.5 KB". The exponent indexes "KMGTPE" starting from 1.
        int exp = (int) (Math.log(size) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", size / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * The file path behind a file: or content: Uri. A document with no path of its own is read
     * through a copy in the cache; null when it can't be read.
     */
    public static String getFilePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Asks the content resolver for the DATA column. A missing row, a missing column or a null
        // value falls through to the copy, and a failed query is printed and falls through as
        // well.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() > 0 && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The current time in milliseconds goes into the name, so successive picks get
            // separate cache files.
            File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
            copyToFile(context, uri, copy.getAbsolutePath());
            return copy.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    public static void copyToFile(Context context, Uri source, String destPath) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
