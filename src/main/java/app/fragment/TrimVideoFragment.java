/*
 * Shows a trimming view for the video named in the arguments and, from the options menu, trims it
 * into a new record file. The fragment receives the trimmer's prepare and trim callbacks, which
 * may arrive off the UI thread. On the UI thread it shows or hides a progress menu item and toasts
 * the trim result. The video length, read once in onCreate, sets the trimmer's range in seconds.
 */
package app.fragment;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zensalin.screenrecorder.R;
import com.zensalin.videotrimmer.VideoTrimmer;
import com.zensalin.videotrimmer.view.TimeLineView;

import app.dialog.StorageUtils;

import app.listener.OnPrepareVideoListener;
import app.listener.OnTrimVideoListener;

public class TrimVideoFragment extends BaseFragment implements OnTrimVideoListener, OnPrepareVideoListener {
	private VideoTrimmer trimmer;
	private String filePath;
	/**
	 * Length in ms from the file's metadata; stays 0 if reading it failed.
	 */
	private long durationMs;
	/**
	 * Set only once the menu is inflated, so the callbacks check for null before using them.
	 */
	private MenuItem progressItem, trimItem;

	@Override
	public void onTrimSuccess(final String result) {
		// Each callback posts to the UI thread and does nothing if isReady() no longer holds by
		// then.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(TrimVideoFragment.this.isReady()) {
					if (progressItem != null) {
						progressItem.setVisible(false);
					}

					Toast.makeText(TrimVideoFragment.this.activity.getApplicationContext(), getString(R.string.repair_status_success), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onTrimStart() {
	}

	@Override
	public void onPrepareStart() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(TrimVideoFragment.this.isReady()) {
					if (progressItem != null) {
						progressItem.setVisible(true);
					}
				}
			}
		});
	}

	@Override
	public void onPrepareEnd() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(TrimVideoFragment.this.isReady()) {
					if (progressItem != null) {
						progressItem.setVisible(false);
					}
				}
			}
		});

		// Called on the callback's own thread, without waiting for the posted hide to run.
		trimmer.onVideoPrepared();
	}

	@Override
	public void onTrimError(final String message) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(TrimVideoFragment.this.isReady()) {
					if (progressItem != null) {
						progressItem.setVisible(false);
					}

					Toast.makeText(TrimVideoFragment.this.activity, getString(R.string.repair_status_failed) + ", Error: " + message, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	protected int getLayoutId() {
		return R.layout.fragment_trim_video;
	}

	public VideoTrimmer getTrimmer() {
		return trimmer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		filePath = args.getString("filePath");

		if(filePath != null && filePath.length() > 0) {
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(filePath);
				// extractMetadata gives the duration as a string of milliseconds; any failure,
				// including a missing value, is logged and leaves durationMs at 0.
				durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.trim_video, menu);

		progressItem = menu.findItem(R.id.action_show_progress);
		trimItem = menu.findItem(R.id.action_trim);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);

		// The range is seconds plus one, so the integer division never cuts it below the video's
		// length: 61500 ms gives 61 + 1 = 62 s, and a durationMs of 0 gives 1 s.
		trimmer = view.findViewById(R.id.timeLine);
		//from milliseconds to seconds
		trimmer.setMaxDuration((int) (durationMs/1000L) + 1);
		trimmer.setOnTrimVideoListener(this);
		trimmer.setOnPrepareVideoListener(this);
		trimmer.setVideoURI(filePath);
		trimmer.setVideoInformationVisibility(true);
		// The progress item is hidden once the timeline has been built.
		trimmer.setCreateTimeLineListener(new TimeLineView.OnCreateTimeLineListener() {
			@Override
			public void onPreExecute() {

			}

			@Override
			public void onPostExecute() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(TrimVideoFragment.this.isReady()) {
							if (progressItem != null) {
								progressItem.setVisible(false);
							}
						}
					}
				});
			}
		});

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_trim) {
			// Each trim gets its own new record file.
			trimmer.setDestinationPath(StorageUtils.newRecordFile().getAbsolutePath());
			trimmer.trim();
		}

		return true;
	}
}
