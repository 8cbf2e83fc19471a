package utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Icons of the file picker, named as strings: a drawable id, or the path of a cached PNG.
 */
public class FileUtils {
    public static final String DRAWABLE_PREFIX = "drawable://";

    public static String getResourceString(int drawableId) {
        return DRAWABLE_PREFIX + drawableId;
    }

    public static String cacheIcon(Context context, Bitmap bitmap, String extension) {
        File file = new File(context.getCacheDir(), "icon_" + extension + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
