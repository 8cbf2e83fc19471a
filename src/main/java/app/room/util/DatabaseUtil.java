/*
 * Room database helpers. One removes the FTS content-sync triggers listed in sqlite_master, and
 * the other runs a query and may replace its cursor with a copy.
 */
package app.room.util;

import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.os.Build;

import androidx.room.RoomDatabase;

import i0.e_2;

import java.util.ArrayList;
import java.util.List;

public class DatabaseUtil {

    /**
     * Drops all FTS sync triggers.
     */
    public static void dropFtsSyncTriggers(i0.b_2 db) {
        // Names are gathered in full and the cursor is closed before any DROP runs, so the schema
        // is not altered while its listing is still being read.
        List<String> existingTriggers = new ArrayList<>();
        Cursor cursor = db.s("SELECT name FROM sqlite_master WHERE type = 'trigger'");
        //noinspection TryFinallyCanBeTryWithResources
        try {
            while (cursor.moveToNext()) {
                existingTriggers.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        for (String triggerName : existingTriggers) {
            // Only names that start with room_fts_content_sync_ are dropped, and all other
            // triggers stay.
            if (triggerName.startsWith("room_fts_content_sync_")) {
                db.f("DROP TRIGGER IF EXISTS " + triggerName);
            }
        }
    }

    public static Cursor query(RoomDatabase db, e_2 sqLiteQuery, boolean maybeCopy) {
        Cursor cursor = db.p(sqLiteQuery);
        // Copying applies only when maybeCopy is set and the cursor is windowed. For example, a
        // count of 500 with a 200-row window gives 200 < 500, so the cursor is copied. Without a
        // window, rowsNum equals the count, and only the SDK check can trigger a copy.
        if (maybeCopy && cursor instanceof AbstractWindowedCursor) {
            AbstractWindowedCursor windowedCursor = (AbstractWindowedCursor) cursor;
            int rowsInCursor = windowedCursor.getCount();
            int rowsNum = rowsInCursor;
            if (windowedCursor.hasWindow()) {
                rowsNum = windowedCursor.getWindow().getNumRows();
            }
            if (Build.VERSION.SDK_INT < 23 || rowsNum < rowsInCursor) {
                // 拷贝
                cursor = CursorUtil.copy(windowedCursor);
            }
        }
        return cursor;
    }

}
