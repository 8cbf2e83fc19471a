/*
 * Opens the video named by the filePath argument in a MediaMetadataRetriever and sizes the seek
 * bar to its duration in milliseconds. Each save click grabs the frame at the bar's position and
 * writes it as a JPEG into the capture folder. It then adds the path to the list shown by the
 * horizontal frames view and asks the media scanner to index the file.
 */
package app.fragment;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensalin.screenrecorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import adapter.ImageListAdapter;
import app.dialog.StorageUtils;

/**
 * Saves the frame at the chosen time of the video at filePath as an image in the capture folder,
 * and lists the frames saved.
 */
public class VideoFrameFragment extends BaseFragment {
	private final List<String> framePaths = new ArrayList<>();
	private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	private ImageListAdapter adapter;
	private SeekBar seekBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video_frame, container, false);
		seekBar = view.findViewById(R.id.seekbar);
		// Any failure here, such as missing arguments or an unreadable duration, is only printed,
		// and the bar keeps its default maximum.
		try {
			retriever.setDataSource(getArguments().getString("filePath"));
			seekBar.setMax(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		RecyclerView framesView = view.findViewById(R.id.framesView);
		framesView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
		adapter = new ImageListAdapter(activity, framePaths);
		framesView.setAdapter(adapter);
		view.findViewById(R.id.saveFrameButton).setOnClickListener(v -> saveFrame(seekBar.getProgress()));
		return view;
	}

	private void saveFrame(long timeMs) {
		// The seek bar counts milliseconds while getFrameAtTime takes microseconds, hence the
		// factor of 1000; OPTION_CLOSEST asks for the frame nearest that time rather than only a
		// key frame.
		Bitmap frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
		File file = new File(StorageUtils.getCaptureDir(), "frame_" + System.currentTimeMillis() + ".jpg");
		// Without a frame no file is made, and compress fails into the catch.
		try (FileOutputStream out = frame == null ? null : new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The adapter holds this same list, so notifyDataSetChanged must follow the add for
			// the new frame to appear.
			framePaths.add(file.getAbsolutePath());
			adapter.notifyDataSetChanged();
			StorageUtils.scanFile(activity, file.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, R.string.repair_status_failed, Toast.LENGTH_SHORT).show();
		}
	}
}
