/*
 * On the trim menu action, removes the span between the trimmer's start and end from the source
 * video and writes the rest to a new record file on a worker thread.
 */
package fragment;

import android.view.MenuItem;

import com.zensalin.screenrecorder.R;
import com.zensalin.videotrimmer.VideoTrimmer;

import java.io.File;

import app.dialog.StorageUtils;
import app.fragment.TrimVideoFragment;
import app.media.Mp4Trimmer;

/**
 * Keeps the video without the chosen part, written to a new record file.
 */
public class CutMiddleFragment extends TrimVideoFragment {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_trim) {
			VideoTrimmer trimmer = getTrimmer();
			File source = new File(getArguments().getString("filePath"));
			long start = trimmer.getStartTime(), end = trimmer.getEndTime(), duration = trimmer.getDuration();
			onTrimStart();
			new Thread(() -> {
				try {
					// A null result is reported as an out-of-memory error; both callbacks run on
					// the worker thread.
					File result = Mp4Trimmer.removeSegment(source, StorageUtils.newRecordFile(), start, end, duration);
					if (result != null) {
						onTrimSuccess(result.getAbsolutePath());
					} else {
						onTrimError("out of memory");
					}
				} catch (Throwable t) {
					onTrimError(String.valueOf(t.getMessage()));
				}
			}).start();
		}
		// Every menu item counts as handled, not only the trim action.
		return true;
	}
}
