/*
 * Plays the video whose path comes in the arguments. Tapping the surface pauses it and opens a
 * dialog that adds a timed subtitle starting at the paused position. Saving writes a copy of the
 * video with those subtitles as an MP4 text track. The subtitle list, playing flag and position
 * are kept in fields across pause and resume, and through the saved-instance bundle when the
 * fragment is recreated. A one-thread scheduler, made with each view and started once the video is
 * prepared, pushes the position to the seek bar and time label. Saving runs in an AsyncTask that
 * reports success or failure with a toast.
 */
package app.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.model.Subtitle;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceViaHeapImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.dialog.DialogFactory;
import app.dialog.StorageUtils;
import app.dialog.TimeUtils;

public class SubtitleFragment extends BaseFragment {

	private static final String TAG = SubtitleFragment.class.getSimpleName();
	private VideoView videoView;
    private View    playButton;
	private String filePath;
	private TextView totalTimeView, currentTimeView;
	private SeekBar seekBar;	
	private Dialog controlDialog;
	/**
	 * Subtitles in the order they were confirmed, sorted by start only when saving; each entry is
	 * also a TextTrackImpl.Line, which is how it goes into the text track.
	 */
	private ArrayList<Subtitle> subtitles;
	/**
	 * Playback position in ms captured when the surface is tapped; set to -1 after a confirm to
	 * mark it as used.
	 */
	private int subtitleStartMs;
	/**
	 * One per view: onDestroyView shuts it down and onCreateView makes a new one.
	 */
	private ScheduledExecutorService progressScheduler;
	/**
	 * Video length in ms, read from the view on confirm while still below 1; while it stays -1 the
	 * save step adds no end padding.
	 */
	private long durationMs = -1;
	/**
	 * Captured in onPause and stored in the bundle; true by default, so the first onResume starts
	 * playback.
	 */
	private boolean wasPlaying = true;
	private int playingPosition = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		// getArguments() is used without a null check, so the fragment must be created with an
		// arguments bundle holding "filePath".
		filePath = args.getString("filePath");

		// These keys must match the ones written in onSaveInstanceState.
		if(savedInstanceState != null){
			subtitles = savedInstanceState.getParcelableArrayList("mSubtitles");
			playingPosition = savedInstanceState.getInt("mPlayingPosition");
			wasPlaying = savedInstanceState.getBoolean("mIsPlaying");
		}

		if(subtitles == null){
			subtitles = new ArrayList<>();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.subtitle, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_subtitle, container, false);
		progressScheduler = Executors.newScheduledThreadPool(1);
		videoView = view.findViewById(R.id.video_view);

		seekBar = view.findViewById(R.id.seekbar);
		// The seek bar works in milliseconds because onPrepared sets its max to the duration, so
		// its progress can go straight to seekTo once the user lets go.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				videoView.seekTo(seekBar.getProgress());
			}
		});

		totalTimeView = view.findViewById(R.id.totalTime);
		currentTimeView = view.findViewById(R.id.currentTime);

		playButton = view.findViewById(R.id.icon_video_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButton.setVisibility(View.GONE);
                if(!videoView.isPlaying()){
                    videoView.start();
                }
            }
        });

        View surfaceView = view.findViewById(R.id.layout_surface_view);
        // The pause position becomes the start of the next subtitle; the dialog is shown only if
        // it is not already open.
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButton.setVisibility(View.VISIBLE);
                if(videoView.isPlaying()){
                    videoView.pause();
                }
                subtitleStartMs = videoView.getCurrentPosition();
                if(!controlDialog.isShowing()){
                    controlDialog.show();
                }
            }
        });

		// Both dialog buttons resume playback and hide the play button; only confirm stores a
		// subtitle.
		controlDialog = DialogFactory.createSubtitleDialog(activity, new DialogFactory.SubtitleListener() {
			@Override
			public void onConfirm(String textContent, int subtitleDurationValueSeconds) {
				// After a confirm the start is reset to -1, so a second confirm without another
				// tap on the video adds nothing. The end is start plus seconds * 1000, so a start
				// of 2500 with 3 s gives 2500–5500.
				if(textContent != null && textContent.length() > 0 && subtitleStartMs >= 0) {
					Subtitle subtitle = new Subtitle(subtitleStartMs, subtitleStartMs + (subtitleDurationValueSeconds * 1000), textContent);
					subtitles.add(subtitle);
					subtitleStartMs = -1;
				}

				if (!videoView.isPlaying()) {
					videoView.start();
				}
                playButton.setVisibility(View.GONE);

				// Read only while unset; a value below 1 means the view gave no length yet, so the
				// next confirm tries again.
				if(durationMs < 1){
					durationMs = videoView.getDuration();
				}
			}

			@Override
			public void onCancel() {
				if (!videoView.isPlaying()) {
					videoView.start();
				}
                playButton.setVisibility(View.GONE);
			}
		});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				int totalDuration = mp.getDuration();

				totalTimeView.setText(TimeUtils.formatDuration(totalDuration / 1000));
				seekBar.setMax(totalDuration);

				// Every 200 ms the worker thread posts to the UI thread, since the seek bar and
				// labels may only be touched there.
				progressScheduler.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int currentPosition = videoView.getCurrentPosition();
								seekBar.setProgress(currentPosition);
								currentTimeView.setText(TimeUtils.formatDuration(currentPosition / 1000));
							}
						});
					}
				}, 0, 200, TimeUnit.MILLISECONDS);
			}
        });

		// With an empty or null path no video is loaded and the play button stays visible.
		if(filePath != null && filePath.length() > 0) {
            playButton.setVisibility(View.GONE);
			videoView.setVideoURI(StorageUtils.getUriForFile(getActivity(), new File(filePath)));
			videoView.start();
		}

		return view;
	}


	@Override
	public void onDestroyView() {
		// Stops the position updates so they no longer touch this view's widgets.
		progressScheduler.shutdown();
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled, whether or not it is save.
		if (item.getItemId() == R.id.action_save) {
			embedSubtitles();
		}

		return true;
	}

	private void embedSubtitles() {
		// Runs on the thread-pool executor rather than AsyncTask's default serial one.
		new AsyncTask<Void, Void, String>() {
			Dialog progressDialog;

			@Override
			protected String doInBackground(Void... voids) {
				try {
					// With no subtitles nothing is written and null is returned, which leads to
					// the failure toast.
					if (subtitles != null && subtitles.size() > 0) {
						//Sort subtitles
						Collections.sort(subtitles, new Comparator<Subtitle>() {
							@Override
							public int compare(Subtitle sub1, Subtitle sub2) {
								return (int) (sub1.getFrom() - sub2.getFrom());
							}
						});

						//Drop subtitles that overlap the previously kept one
						List<TextTrackImpl.Line> cleanedSubtitles = new ArrayList<>();
                        cleanedSubtitles.add(subtitles.get(0));
						int size = subtitles.size();
						// The list is sorted by start, so the first entry is always kept. Each
						// later subtitle is kept only if it starts strictly after the last kept
						// one ends: after 2500–5500, one starting at 5000 is dropped and one at
						// 5600 is kept.
						for (int i = 1; i < size; i++) {
							TextTrackImpl.Line subtitle = subtitles.get(i);
							if(subtitle.getFrom() > cleanedSubtitles.get(cleanedSubtitles.size() - 1).getTo()) {
								cleanedSubtitles.add(subtitle);
							}
						}

						//Pad with an empty subtitle up to the end of the video
						if(cleanedSubtitles.size() > 0) {
							TextTrackImpl.Line last = cleanedSubtitles.get(cleanedSubtitles.size() - 1);
							// Example: with durationMs 10000 and a last end of 5500, a blank line
							// from 5501 to 10002 is added. While durationMs is -1 this test fails
							// and nothing is added.
							if (last.getTo() < SubtitleFragment.this.durationMs - 1) {
								cleanedSubtitles.add(new Subtitle(last.getTo() + 1,
										SubtitleFragment.this.durationMs + 2, " "));
							}
						}

						TextTrackImpl textTrack = new TextTrackImpl();
						// The track language is the device locale's three-letter ISO code.
						textTrack.getTrackMetaData().setLanguage(Locale.getDefault().getISO3Language());
						textTrack.getSubs().addAll(cleanedSubtitles);

						FileDataSourceViaHeapImpl source = new FileDataSourceViaHeapImpl(filePath);
						Movie movie = MovieCreator.build(source);
						List<Track> tracks = movie.getTracks();
						boolean hasSubtitles = false;
						for (Track track : tracks) {
							// Tracks with handler "sbtl" are subtitle tracks. If any exist, a new
							// movie is built from the other tracks so the new text track replaces
							// them rather than sitting beside them.
							if ("sbtl".equals(track.getHandler()) ) {
								hasSubtitles = true;
								break;
							}
						}

						if(!hasSubtitles) {
							movie.addTrack(textTrack);
						} else {
							Movie newMovie = new Movie();
							for (Track track : tracks) {
								//Existing subtitle tracks are left out
								if (!"sbtl".equals(track.getHandler())) {
									newMovie.addTrack(track);
								}
							}

							//Add the new track containing with new subtitles
							newMovie.addTrack(textTrack);

							movie = newMovie;
						}

						Container container = new DefaultMp4Builder().build(movie);

						//Create file to store
						File outputFile = StorageUtils.newRecordFile();
						// The source is read while the container is written, so it is closed after.
						try (FileOutputStream fos = new FileOutputStream(outputFile); FileChannel fc = fos.getChannel()) {
							container.writeContainer(fc);
						} finally {
							source.close();
						}

						return outputFile.getAbsolutePath();
					}
				} catch (Exception e) {
					// Both exceptions and errors are caught and logged, so a failed build ends in
					// null and the failure toast rather than a crash.
					e.printStackTrace();
				} catch (Error e){
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// The dialog and toast are handled only if isReady() holds when the task ends;
				// otherwise the result is dropped.
				if(SubtitleFragment.this.isReady()){
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch(Exception e){
						e.printStackTrace();
					}

					if (result != null && result.length() > 0) {
						Toast.makeText(SubtitleFragment.this.activity.getApplicationContext(), getString(R.string.repair_status_success), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(SubtitleFragment.this.activity.getApplicationContext(), getString(R.string.repair_status_failed), Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				try {
					// If the dialog cannot be shown the failure is only logged and progressDialog
					// stays null, which onPostExecute checks.
					progressDialog = ProgressDialog.show(activity, getString(R.string.app_name_title), getString(R.string.progress_dialog_add_audio_content));
				} catch(Exception e){
					e.printStackTrace();
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onPause() {
		super.onPause();

		// videoView is null until onCreateView has run.
		if(videoView != null){
			playingPosition = videoView.getCurrentPosition();
			wasPlaying = videoView.isPlaying();
			videoView.pause();
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		if(videoView != null) {
			// A video that was playing is started again, the saved position is restored when above
			// 0, and a paused one is paused after the seek, so it reopens where it was and in the
			// same state.
			videoView.resume();

			if(wasPlaying){
				videoView.start();
			}
			if(playingPosition > 0){
				videoView.seekTo(playingPosition);
			}
			if(!wasPlaying){
				videoView.pause();
			}
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelableArrayList("mSubtitles", subtitles);
		outState.putBoolean("mIsPlaying", wasPlaying);
		outState.putInt("mPlayingPosition", playingPosition);
	}
}
