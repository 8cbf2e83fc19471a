/*
 * Tests for three pieces used around playback: the AndroidExploreActivity file picker,
 * SubtitleParser for SRT and VTT text, and VideoPlayerActivity showing subtitle tracks stored in
 * an MP4. TestSupport.resetFileProvider runs before each test. Parser inputs and built videos go
 * under the TemporaryFolder rule, while the picker test writes into the external storage root it
 * lists.
 */
package com.zensalin.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;
import com.quabetor.library.AndroidExploreActivity;
import com.quabetor.library.model.FileItem;
import com.zensalin.screenrecorder.activity.VideoPlayerActivity;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import subtitle.SubtitleParser;

@RunWith(RobolectricTestRunner.class)
public class PickerPlayerTest {

    @Before
    public void shareFromThisTestsStorage() throws Exception {
        TestSupport.resetFileProvider();
    }
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void pickerListsByExtensionAndReturnsThePickedPath() throws Exception {
        // The root gets a folder plus files whose extensions match in upper case, in lower case
        // and not at all.
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Subs").mkdirs();
        for (String name : new String[]{"a.srt", "b.VTT", "c.txt"}) {
            new File(root, name).createNewFile();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidExploreActivity.class)
                .putStringArrayListExtra("fileExtensions", new ArrayList<>(Arrays.asList(".srt", ".vtt")));
        AndroidExploreActivity activity = Robolectric.buildActivity(AndroidExploreActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // The list is filled after setup, so the test waits until the adapter has an entry.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() > 0);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileItem) list.getAdapter().getItem(i)).getName());
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("a.srt", "b.VTT", "Subs")));
        assertTrue(names.toString(), !names.contains("c.txt"));

        // Clicking a.srt must set RESULT_OK with its absolute path under "path" and finish the
        // picker.
        shadowOf(list).performItemClick(names.indexOf("a.srt"));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(new File(root, "a.srt").getAbsolutePath(), shadow.getResultIntent().getStringExtra("path"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void parserReadsSrtAndVttCues() throws Exception {
        File srt = temp.newFile("a.srt");
        // The first cue has two text lines and the second has an hour field: 01:00:00,250 is 3600
        // × 1000 + 250 = 3600250 ms.
        Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,500\nHello\nworld\n\n2\n01:00:00,250 --> 01:00:01,000\nLater\n".getBytes(StandardCharsets.UTF_8));
        List<TextTrackImpl.Line> heard = new ArrayList<>();
        List<TextTrackImpl.Line> lines = SubtitleParser.parseFile(srt, heard::add);
        assertEquals(2, lines.size());
        // The listener must receive the same lines, in the same order, as the returned list.
        assertEquals(lines, heard);
        assertEquals(1000, lines.get(0).getFrom());
        assertEquals(2500, lines.get(0).getTo());
        assertEquals("Hello\nworld", lines.get(0).getText());
        assertEquals(3600250, lines.get(1).getFrom());

        // The WEBVTT header and the NOTE block yield no cue, timings may leave out hours
        // (00:05.100 is 5100 ms), settings after the end time are ignored, and a null listener is
        // accepted.
        String vtt = "WEBVTT\n\nNOTE a comment\n\n00:05.100 --> 00:06.000 align:start\nVtt cue\n";
        lines = SubtitleParser.parseStream(new ByteArrayInputStream(vtt.getBytes(StandardCharsets.UTF_8)), null);
        assertEquals(1, lines.size());
        assertEquals(5100, lines.get(0).getFrom());
        assertEquals(6000, lines.get(0).getTo());
        assertEquals("Vtt cue", lines.get(0).getText());
    }

    @Test
    public void malformedTimingFailsTheFileParserAndIsSkippedByTheStreamParser() throws Exception {
        // 'xx' makes the first timing unreadable; the second cue is well formed.
        String text = "1\n00:00:xx,000 --> 00:00:02,000\nBroken\n\n2\n00:00:03,000 --> 00:00:04,000\nKept\n";
        File srt = temp.newFile("bad.srt");
        Files.write(srt.toPath(), text.getBytes(StandardCharsets.UTF_8));
        try {
            // parseFile must throw IOException on the bad cue, while parseStream must skip it and
            // return only the second.
            SubtitleParser.parseFile(srt, null);
            fail();
        } catch (IOException expected) {
        }
        List<TextTrackImpl.Line> lines = SubtitleParser.parseStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null);
        assertEquals(1, lines.size());
        assertEquals("Kept", lines.get(0).getText());
    }

    @Test
    public void playerShowsEachOfTheVideosOwnSubtitlesInOneChunkWhenItsTimeComes() throws Exception {
        File source = TestSupport.copyMedia("video.mp4", new File(temp.getRoot(), "source.mp4"));
        // Times are given in the track's own units: milliseconds, then 1/600 s.
        for (long timescale : new long[]{1000, 600}) {
            Movie movie = MovieCreator.build(source.getAbsolutePath());
            TextTrackImpl textTrack = new TextTrackImpl();
            textTrack.getTrackMetaData().setTimescale(timescale);
            // At timescale 1000 the cues are 500–1000 and 1200–1800; at 600 they are 300–600 and
            // 720–1080; both describe the same milliseconds.
            textTrack.getSubs().add(new TextTrackImpl.Line(500 * timescale / 1000, 1000 * timescale / 1000, "Hello track"));
            textTrack.getSubs().add(new TextTrackImpl.Line(1200 * timescale / 1000, 1800 * timescale / 1000, "Second line"));
            movie.addTrack(textTrack);
            File video = new File(temp.getRoot(), "v" + timescale + ".mp4");
            try (FileOutputStream out = new FileOutputStream(video)) {
                // DefaultMp4Builder writes the source's tracks plus the text track into a new file
                // for each timescale.
                new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
            }
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                    .putExtra("videoPath", video.getAbsolutePath());
            VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
            VideoView videoView = activity.findViewById(R.id.video_view);
            TextView subtitle = activity.findViewById(R.id.subtitleView);
            TestSupport.waitUntil(videoView::isPlaying);
            // 800 ms lies inside the first cue and 1500 ms inside the second, so for either
            // timescale the view must show each cue's whole text once the player reaches it.
            videoView.seekTo(800);
            TestSupport.waitUntil(() -> "Hello track".contentEquals(subtitle.getText()));
            videoView.seekTo(1500);
            TestSupport.waitUntil(() -> "Second line".contentEquals(subtitle.getText()));
        }
    }
}
