/*
 * End-to-end Robolectric tests of the video editor. Most tests copy a sample mp4 into the capture
 * folder, register a 4000 ms duration for it with the shadow metadata retriever, open
 * EditVideoActivity on it, pick a tool from its menu and drive that tool's controls. They then
 * wait for the single output file in the record folder and measure it with mp4parser. The lengths
 * are summed per track handler ("vide", "soun", "sbtl"), so each check covers real bytes written
 * by the app and not faked metadata. Two tests call Mp4Trimmer directly on files, with no activity
 * involved.
 */
package com.zensalin.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.zensalin.screenrecorder.activity.EditVideoActivity;
import com.zensalin.screenrecorder.activity.StoreItemDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialog.StorageUtils;
import app.fragment.SubtitleFragment;
import app.fragment.TrimVideoFragment;
import app.fragment.VideoToGifFragment;
import app.media.Mp4Trimmer;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Before
    public void shareFromThisTestsStorage() throws Exception {
        // Runs before every test, so each one starts from the state set up by
        // TestSupport.resetFileProvider.
        TestSupport.resetFileProvider();
    }

    private File source() throws Exception {
        // Copies the sample video as source.mp4, then registers a 4000 ms duration for its exact
        // path, because the shadow retriever answers only with metadata added for that data
        // source.
        File video = TestSupport.copyMedia("video.mp4", new File(StorageUtils.getCaptureDir(), "source.mp4"));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        return video;
    }

    private EditVideoActivity openEditor(File video) {
        // The editor gets the video's absolute path in the "filePath" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditVideoActivity.class)
                .putExtra("filePath", video.getAbsolutePath());
        return Robolectric.buildActivity(EditVideoActivity.class, intent).setup().get();
    }

    private static Fragment tool(EditVideoActivity activity) {
        // Runs any pending fragment transaction first, so a tool that a menu click has just added
        // is the fragment found in frame_container and not the previous one.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Returns the length in seconds of the longest track whose handler matches, as duration
     * divided by that track's timescale. For example, 207000 units at a timescale of 90000 gives
     * 2.3. If no track matches, the result is 0.
     */
    private static double seconds(File file, String handler) throws Exception {
        double longest = 0;
        for (Track track : MovieCreator.build(file.getAbsolutePath()).getTracks()) {
            if (handler.equals(track.getHandler())) {
                longest = Math.max(longest, (double) track.getDuration() / track.getTrackMetaData().getTimescale());
            }
        }
        return longest;
    }

    private static File onlyRecording() throws InterruptedException {
        // Both conditions must hold: exactly one file in the record folder and at least one toast
        // shown. Only then is that single file returned.
        TestSupport.waitUntil(() -> StorageUtils.getRecordFolder().listFiles().length == 1
                && ShadowToast.getTextOfLatestToast() != null);
        return StorageUtils.getRecordFolder().listFiles()[0];
    }

    /** Prepares the trimmer's 4-second preview, chooses the span and runs the tool. */
    private static void runOnSpan(EditVideoActivity activity, Fragment tool, int startMs, int endMs) {
        // The preview is given a 4000 ms duration and its prepared listener is called by hand with
        // a null player, because Robolectric does not prepare media by itself.
        VideoView preview = activity.findViewById(R.id.trimmerVideoView);
        shadowOf(preview).setDuration(4000);
        shadowOf(preview).getOnPreparedListener().onPrepared(null);
        ((SeekBar) activity.findViewById(R.id.startBar)).setProgress(startMs);
        ((SeekBar) activity.findViewById(R.id.endBar)).setProgress(endMs);
        // Every tool driven through this helper runs on the same action_trim menu item, with the
        // span taken from the two seek bars set in milliseconds.
        tool.onOptionsItemSelected(new RoboMenuItem(R.id.action_trim));
    }

    @Test
    public void trimKeepsTheChosenSpanToTheFrame() throws Exception {
        EditVideoActivity activity = openEditor(source());
        // The span 600 to 2900 ms should produce 2.3 s of video, within 0.1 s.
        runOnSpan(activity, (TrimVideoFragment) tool(activity), 600, 2900);
        File result = onlyRecording();
        assertEquals(activity.getString(R.string.repair_status_success), ShadowToast.getTextOfLatestToast());
        assertEquals(2.3, seconds(result, "vide"), 0.1);
        // The second run on 0 to 1000 ms writes a second file, and the first result must still
        // measure 2.3 s, so a later run does not overwrite an earlier output.
        runOnSpan(activity, tool(activity), 0, 1000);
        TestSupport.waitUntil(() -> StorageUtils.getRecordFolder().listFiles().length == 2);
        assertEquals(2.3, seconds(result, "vide"), 0.1);
    }

    @Test
    public void trimToTheEndKeepsItsEndWithoutAKeyFrameAfterIt() throws Exception {
        // Builds a copy of the source whose video track marks only samples 1 and 21 as sync
        // samples, using MP4's 1-based sample numbers, and passes every other track through
        // unchanged.
        Movie movie = MovieCreator.build(source().getAbsolutePath());
        Movie sparse = new Movie();
        for (Track track : movie.getTracks()) {
            sparse.addTrack(!"vide".equals(track.getHandler()) ? track : new AppendTrack(track) {
                @Override
                public long[] getSyncSamples() {
                    return new long[]{1, 21};
                }
            });
        }
        File copy = new File(StorageUtils.getCaptureDir(), "sparse.mp4");
        try (FileOutputStream out = new FileOutputStream(copy)) {
            // DefaultMp4Builder writes the rebuilt movie into sparse.mp4 through the stream's
            // channel.
            new DefaultMp4Builder().build(sparse).writeContainer(out.getChannel());
        }
        File out = new File(StorageUtils.getCaptureDir(), "out.mp4");
        // A 1.5 s span that reaches the end comes out about 2.0 s long, so the start moves back to
        // an earlier sync sample while the end is kept.
        assertEquals(2.0, seconds(Mp4Trimmer.trim(copy, out, 2500, 4000), "vide"), 0.15);
        // The 3 s span from 1000 ms comes out as the full 4 s, so here the start falls back to
        // sample 1.
        assertEquals(4.0, seconds(Mp4Trimmer.trim(copy, out, 1000, 4000), "vide"), 0.15);
    }

    @Test
    public void cutMiddleDropsTheSegment() throws Exception {
        File video = source();
        EditVideoActivity activity = openEditor(video);
        // The delete tool is opened, then runs on 1000 to 2000 ms through the same helper, and 4 s
        // minus the 1 s cut leaves 3 s.
        activity.findViewById(R.id.layout_menu_delete).performClick();
        runOnSpan(activity, tool(activity), 1000, 2000);
        assertEquals(3.0, seconds(onlyRecording(), "vide"), 0.15);
    }

    @Test
    public void cutAtTheStartOrTheEndKeepsTheRest() throws Exception {
        File video = source();
        File out = new File(StorageUtils.getCaptureDir(), "out.mp4");
        // A cut at either end of the 4000 ms video must also leave 3 s, covering the cases with no
        // part before or no part after the cut.
        Mp4Trimmer.removeSegment(video, out, 0, 1000, 4000);
        assertEquals(3.0, seconds(out, "vide"), 0.15);
        Mp4Trimmer.removeSegment(video, out, 3000, 4000, 4000);
        assertEquals(3.0, seconds(out, "vide"), 0.15);
    }

    @Test
    public void addTextWritesOneTextTrackWithTheLine() throws Exception {
        EditVideoActivity activity = openEditor(source());
        activity.findViewById(R.id.layout_menu_addtext).performClick();
        SubtitleFragment subtitles = (SubtitleFragment) tool(activity);
        ((VideoView) activity.findViewById(R.id.video_view)).seekTo(0);
        activity.findViewById(R.id.layout_surface_view).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.subtitleView)).setText("Caption");
        ((EditText) dialog.findViewById(R.id.durationView)).setText("2");
        // The caption "Caption" with the value 2 in the duration field is confirmed, and saving
        // then writes the output file.
        dialog.findViewById(R.id.okButton).performClick();
        subtitles.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        File result = onlyRecording();
        Movie movie = MovieCreator.build(result.getAbsolutePath());
        List<Track> text = new ArrayList<>();
        for (Track track : movie.getTracks()) {
            // Subtitle tracks are recognised by their "sbtl" handler, and exactly one is expected.
            if ("sbtl".equals(track.getHandler())) {
                text.add(track);
            }
        }
        assertEquals(1, text.size());
        StringBuilder samples = new StringBuilder();
        // The raw bytes of all samples are joined and decoded as UTF-8. Only contains is asserted,
        // so any other bytes in a sample around the line do not matter.
        for (Sample sample : text.get(0).getSamples()) {
            ByteBuffer buffer = sample.asByteBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            samples.append(new String(bytes, "UTF-8"));
        }
        assertTrue(samples.toString(), samples.toString().contains("Caption"));
    }

    @Test
    public void addTextToolPreparesAgainWhenItsViewIsRebuilt() throws Exception {
        File video = source();
        // Registers a 4000 ms length for the path with the shadow media player, so that a real
        // MediaPlayer set to this file can be prepared below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        EditVideoActivity activity = openEditor(video);
        activity.findViewById(R.id.layout_menu_addtext).performClick();
        Fragment subtitles = tool(activity);
        // Detaching and then attaching the tool destroys and rebuilds its view, and commitNow
        // applies each step at once.
        activity.getFragmentManager().beginTransaction().detach(subtitles).commitNow();
        activity.getFragmentManager().beginTransaction().attach(subtitles).commitNow();
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getAbsolutePath());
        player.prepare();
        // The rebuilt view's video view fires its prepared listener with the prepared player, and
        // the seek bar must take the player's 4000 ms as its maximum.
        shadowOf((VideoView) activity.findViewById(R.id.video_view)).getOnPreparedListener().onPrepared(player);
        assertEquals(4000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void mergeAppendsTheSecondVideo() throws Exception {
        File video = source();
        EditVideoActivity activity = openEditor(video);
        File second = TestSupport.copyMedia("video.mp4", new File(StorageUtils.getCaptureDir(), "second.mp4"));
        activity.findViewById(R.id.layout_menu_merge).performClick();
        // Merge must open the system document picker. The picked second copy is then returned as a
        // content URI from StorageUtils.getUriForFile.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(StorageUtils.getUriForFile(activity, second)));
        // Two 4 s copies append to about 8 s of video, within 0.3 s.
        assertEquals(8.0, seconds(onlyRecording(), "vide"), 0.3);
    }

    @Test
    public void replaceAudioTakesAnMp4sSoundOrRawAac() throws Exception {
        File video = source();
        // The loop runs twice: first with audio taken from an mp4, then with a raw AAC file.
        for (String audio : Arrays.asList("video.mp4", "audio.aac")) {
            // Clears the record folder, so that onlyRecording sees only this pass's output.
            for (File old : StorageUtils.getRecordFolder().listFiles()) {
                old.delete();
            }
            EditVideoActivity activity = openEditor(video);
            File picked = TestSupport.copyMedia(audio, new File(StorageUtils.getCaptureDir(), "picked_" + audio));
            // Toasts are reset, so the success toast checked below comes from this pass.
            ShadowToast.reset();
            activity.findViewById(R.id.layout_menu_replace_audio).performClick();
            // The pick result carries both a file URI and the file's absolute path in the "path"
            // extra.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(picked)).putExtra("path", picked.getAbsolutePath()));
            File result = onlyRecording();
            assertEquals(activity.getString(R.string.repair_status_success), ShadowToast.getTextOfLatestToast());
            // Sound length must be about 2.0 s from the AAC file and about 4.0 s from the mp4.
            assertEquals(audio.equals("audio.aac") ? 2.0 : 4.0, seconds(result, "soun"), 0.2);
            try (IsoFile written = new IsoFile(result.getAbsolutePath())) {
                List<TrackBox> tracks = written.getMovieBox().getBoxes(TrackBox.class);
                // The first two track boxes in the written file must carry different track IDs.
                assertNotEquals(tracks.get(0).getTrackHeaderBox().getTrackId(), tracks.get(1).getTrackHeaderBox().getTrackId());
            }
            for (Track track : MovieCreator.build(result.getAbsolutePath()).getTracks()) {
                if ("vide".equals(track.getHandler())) {
                    // The video track must keep exactly as many samples as the first track of the
                    // source file.
                    assertEquals(MovieCreator.build(video.getAbsolutePath()).getTracks().get(0).getSamples().size(), track.getSamples().size());
                }
            }
        }
    }

    @Test
    public void gifToolWithoutActivationLeadsToTheStore() throws Exception {
        EditVideoActivity activity = openEditor(source());
        activity.findViewById(R.id.layout_menu_gif).performClick();
        // Without activation, starting the GIF tool shows a dialog asking for the purchase, and
        // its positive button must lead to the store screen.
        tool(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_trim));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_iab_for_gif_converter), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(StoreItemDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gifThatReachesTheVideosEndIsFinished() throws Exception {
        // This test runs in native graphics mode, so the written GIF can really be decoded. Its
        // 64x48 size and 4000 ms length are registered for the source path.
        File video = source();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getAbsolutePath()), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getAbsolutePath()), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        EditVideoActivity activity = openEditor(video);
        activity.findViewById(R.id.layout_menu_gif).performClick();
        VideoToGifFragment gif = (VideoToGifFragment) tool(activity);
        ShadowLooper.idleMainLooper();
        // A SurfaceTexture is attached to the TextureView, the first child of the tool's frame
        // container, and the tool's surface callback is called by hand.
        SurfaceTexture surface = new SurfaceTexture(0);
        ((TextureView) ((ViewGroup) gif.getView().findViewById(R.id.frame_container)).getChildAt(0)).setSurfaceTexture(surface);
        gif.onSurfaceTextureAvailable(surface, 64, 48);
        ((SeekBar) activity.findViewById(R.id.duration_seekbar)).setProgress(1);
        // startRecording(int) is called by reflection with 0, and the test waits for the toast
        // whose text is notification_open_gif_title.
        ReflectionHelpers.callInstanceMethod(gif, "startRecording", ReflectionHelpers.ClassParameter.from(int.class, 0));
        TestSupport.waitUntil(() -> activity.getString(R.string.notification_open_gif_title).equals(ShadowToast.getTextOfLatestToast()));
        // When the GIF is done, the fps seek bar must be enabled again, and the first file in the
        // GIF folder must decode to a bitmap.
        assertTrue(activity.findViewById(R.id.fps_seekbar).isEnabled());
        assertNotNull(BitmapFactory.decodeFile(StorageUtils.getGifDir().listFiles()[0].getAbsolutePath()));
    }

    @Test
    public void extractFramesSavesAnImageOnlyWhereThereIsAFrame() throws Exception {
        File video = source();
        // A frame is registered only at time 0, so the retriever has a bitmap for no other
        // position.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.getAbsolutePath()), 0,
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        EditVideoActivity activity = openEditor(video);
        activity.findViewById(R.id.layout_menu_extract_frame).performClick();
        // Called only to run the pending transaction that adds the frame tool.
        tool(activity);
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(2000);
        activity.findViewById(R.id.saveFrameButton).performClick();
        // At 2000 ms there is no frame, so no file starting with "frame_" may be written.
        assertEquals(0, StorageUtils.getCaptureDir().listFiles((dir, name) -> name.startsWith("frame_")).length);
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(0);
        activity.findViewById(R.id.saveFrameButton).performClick();
        File[] frames = StorageUtils.getCaptureDir().listFiles((dir, name) -> name.startsWith("frame_"));
        // At 0 ms exactly one non-empty frame file must appear.
        assertEquals(1, frames.length);
        assertTrue(frames[0].length() > 0);
    }
}
