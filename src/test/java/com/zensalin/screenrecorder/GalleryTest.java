/*
 * Robolectric tests for the recordings gallery in MainActivity, the screen shown after a recording
 * and the GIF viewer. Recordings are copies of a sample mp4 placed in the record folder, with
 * shadow metadata for duration and size and a chosen modified time, so the list order and details
 * are known in advance. Tests wait for the list or a background job, then drive popups,
 * confirmation dialogs and activity results. They check the files on disk, the adapter counts and
 * the result codes.
 */
package com.zensalin.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.google.android.gms.ads.nativead.NativeAd;
import com.soundcloud.android.crop.CropImageActivity;

import com.zensalin.screenrecorder.activity.GifViewerActivity;
import com.zensalin.screenrecorder.activity.MainActivity;
import com.zensalin.screenrecorder.activity.ShowRecordedVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adapter.VideoListAdapter;
import app.dialog.StorageUtils;
import app.model.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Before
    public void shareFromThisTestsStorage() throws Exception {
        TestSupport.resetFileProvider();
    }

    private static File recording(String name, long durationMs, long modified) throws Exception {
        // Duration, width and height are registered for this exact path. The modified time is set
        // so that the gallery's newest-first order is fixed by the test.
        File file = TestSupport.copyMedia("video.mp4", new File(StorageUtils.getRecordFolder(), name));
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        file.setLastModified(modified);
        return file;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens a row's popup menu and taps the item with the given title. */
    private static void popupItem(RecyclerView list, int row, String title) {
        // row is a laid-out child index of the RecyclerView. The popup is the application's latest
        // PopupWindow, and every child whose text equals title is clicked, each child being taken
        // as a TextView.
        list.getChildAt(row).findViewById(R.id.btn_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) popup.getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (title.contentEquals(((TextView) items.getChildAt(i)).getText())) {
                items.getChildAt(i).performClick();
            }
        }
        // Drains the main looper so that work posted by the menu item has run before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void galleryListsNewestFirstAndRenamesAndDeletesFromThePopup() throws Exception {
        // Modified times of 1,000,000, 2,000,000 and 3,000,000 ms; the newest file lasts only 500
        // ms.
        File older = recording("older.mp4", 65000, 1_000_000L);
        File newer = recording("newer.mp4", 4000, 2_000_000L);
        File tooShort = recording("short.mp4", 500, 3_000_000L);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // Only two rows may appear, because the 500 ms recording is left out of the list.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 2);

        // The too-short recording is removed from disk, not only hidden.
        assertFalse(tooShort.exists());
        // Rows are ordered newest first, and names are shown without the ".mp4" extension.
        assertEquals("newer", text(list.getChildAt(0), R.id.file_path));
        assertEquals("older", text(list.getChildAt(1), R.id.file_path));
        assertEquals("64x48", text(list.getChildAt(1), R.id.tv_resolution));
        // 65000 ms is 1 min 5 s, so the duration text must contain "05".
        assertTrue(text(list.getChildAt(1), R.id.tv_duration).contains("05"));

        popupItem(list, 0, activity.getString(R.string.context_menu_item_rename));
        Dialog rename = ShadowDialog.getLatestDialog();
        // The rename dialog is prefilled with the full file name, extension included, and OK
        // renames the file inside the record folder.
        assertEquals("newer.mp4", ((EditText) rename.findViewById(R.id.contentView)).getText().toString());
        ((EditText) rename.findViewById(R.id.contentView)).setText("renamed.mp4");
        rename.findViewById(R.id.okButton).performClick();
        assertFalse(newer.exists());
        assertTrue(new File(StorageUtils.getRecordFolder(), "renamed.mp4").exists());

        // Row 1 is "older". Confirming the delete removes its file, and the adapter drops to the
        // one remaining item.
        popupItem(list, 1, activity.getString(R.string.context_menu_item_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(older.exists());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void withAnAdEveryVideoKeepsItsRow() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        // 19 placeholder videos and one stub NativeAd, whose destroy is empty, feed an adapter
        // built on the live adapter's private "fragment" field, read by reflection.
        List<MediaInfo> videos = new ArrayList<>();
        for (int i = 0; i < 19; i++) {
            videos.add(new MediaInfo());
        }
        NativeAd ad = new NativeAd() {
            @Override
            public void destroy() {
            }
        };
        VideoListAdapter adapter = new VideoListAdapter(ReflectionHelpers.getField(list.getAdapter(), "fragment"), videos, Arrays.asList(ad));
        int videoRows = 0;
        // Rows of view type 0 are counted as video rows; with an ad in the list, all 19 videos
        // must still have a row.
        for (int row = 0; row < adapter.getItemCount(); row++) {
            videoRows += adapter.getItemViewType(row) == 0 ? 1 : 0;
        }
        assertEquals(19, videoRows);
    }

    @Test
    public void postRecordingScreenShowsThePreviewAndEveryButtonAndDeletesTheVideo() throws Exception {
        File video = recording("recorded.mp4", 4000, 1_000_000L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowRecordedVideoActivity.class)
                .putExtra("videoPath", video.getAbsolutePath());
        ShowRecordedVideoActivity activity = Robolectric.buildActivity(ShowRecordedVideoActivity.class, intent).setup().get();
        // After the looper is drained, the preview must have a height and the close button must
        // lie fully within the window's width.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.imageview_show_recordedvideo).getHeight() > 0);
        View close = activity.findViewById(R.id.btn_close_recordedvideo);
        assertTrue(close.getWidth() > 0 && close.getRight() <= activity.getWindow().getDecorView().getWidth());
        // Delete removes the recording from disk and closes the screen.
        activity.findViewById(R.id.btn_delete_recordedvideo).performClick();
        assertFalse(video.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gifViewerDeletesAfterConfirmAndReturnsOk() throws Exception {
        // An empty file is enough here, because the test only checks that the file is deleted;
        // createNewFile must return true.
        File gif = new File(StorageUtils.getGifDir(), "one.gif");
        assertTrue(gif.createNewFile());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifViewerActivity.class)
                .putStringArrayListExtra("gifPath", new ArrayList<>(Arrays.asList(gif.getAbsolutePath())))
                .putExtra("currentPosition", 0);
        GifViewerActivity activity = Robolectric.buildActivity(GifViewerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Delete asks for confirmation first, so the file must still exist until the positive
        // button is pressed.
        activity.findViewById(R.id.deleteButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gif.exists());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(gif.exists());
        assertTrue(activity.isFinishing());
        // After the deletion the viewer finishes and reports RESULT_OK to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
    @Test
    public void gifViewerReportsADeletionAfterItIsRecreated() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        // Two GIFs are used, so that deleting one still leaves the viewer open.
        for (String name : new String[]{"one.gif", "two.gif"}) {
            File gif = new File(StorageUtils.getGifDir(), name);
            assertTrue(gif.createNewFile());
            paths.add(gif.getAbsolutePath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifViewerActivity.class).putStringArrayListExtra("gifPath", paths);
        ActivityController<GifViewerActivity> controller = Robolectric.buildActivity(GifViewerActivity.class, intent).setup();
        controller.get().findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The activity is recreated after the deletion, and finishing the new instance must still
        // report RESULT_OK, so the deletion is remembered across recreation.
        GifViewerActivity recreated = controller.recreate().get();
        recreated.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(recreated).getResultCode());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gifViewerCropsAGifAndReturnsOk() throws Exception {
        File gif = new File(StorageUtils.getGifDir(), "one.gif");
        gif.getParentFile().mkdirs();
        // Writes a real one-frame, red, 64x48 GIF with AnimatedGifEncoder, so that it can be
        // decoded in native graphics mode and cropped.
        try (FileOutputStream out = new FileOutputStream(gif)) {
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            encoder.start(out);
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.RED);
            encoder.addFrame(frame);
            encoder.finish();
        }
        // The size is kept to prove below that cropping rewrote the file.
        long before = gif.length();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifViewerActivity.class)
                .putStringArrayListExtra("gifPath", new ArrayList<>(Arrays.asList(gif.getAbsolutePath())));
        GifViewerActivity activity = Robolectric.buildActivity(GifViewerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.editButton).performClick();
        // The edit button starts the cropper for a result. That intent is used both to build
        // CropImageActivity and to route the result back.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper places its frame from a background job, behind a "please wait" dialog.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        TestSupport.waitUntil(cropper::isFinishing);
        // The cropper's own result code and intent are handed to the viewer as the answer to its
        // request.
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The viewer hides its progress bar when it has finished; the file must then differ in
        // size and still decode.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertTrue(gif.length() != before);
        assertNotNull(BitmapFactory.decodeFile(gif.getAbsolutePath()));
        // Finishing after an edit must report RESULT_OK.
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
