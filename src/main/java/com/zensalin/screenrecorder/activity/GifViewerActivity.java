/*
 * Shows a list of image files full screen in a swipeable pager and lets the user delete, share or
 * crop the image on screen. Paths and the start page come from the launching intent, or from saved
 * state after recreation. Each page's buttons call back into the activity, which acts on the
 * pager's current item. A crop goes out to the cropper activity and comes back through
 * onActivityResult. A background task then copies the cropped image over the original and rebuilds
 * the pager with caching off. finish reports RESULT_OK after a deletion or a saved crop, and first
 * shows an interstitial ad if one has loaded.
 */
package com.zensalin.screenrecorder.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zensalin.screenrecorder.App;
import com.zensalin.screenrecorder.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.dialog.ActivationStore;
import app.dialog.DialogFactory;
import app.dialog.StorageUtils;


import com.bumptech.glide.Glide;

import logging.Logger;

public class GifViewerActivity extends Activity {
	private static final String TAG = GifViewerActivity.class.getSimpleName();

	/**
	 * Highest page count seen so far, compared with photoPaths.size() in finish to detect
	 * deletions; e.g. opened with 5 paths and one deleted gives 5 > 4.
	 */
	private int pageCount = 0;
	private ArrayList<String> photoPaths = new ArrayList<>();
	/**
	 * Page to return to when the pager is rebuilt; set by crop and delete, but not updated by
	 * swiping.
	 */
	private int currentPosition = 0;
	private ViewPager viewPager;
	private PhotoPagerAdapter photoAdapter;
	private View progressBar;
	private boolean edited = false;
	/**
	 * Created on the first showDeleteDialog call and reused afterwards.
	 */
	private Dialog deleteDialog;

	/**
	 * Non-null only from a successful load until the ad is shown; finish checks it to decide
	 * whether to show the ad before closing.
	 */
	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_view_gif);

		currentPosition = getIntent().getIntExtra("currentPosition", 0);
		photoPaths = getIntent().getStringArrayListExtra("gifPath");

		// Saved state overrides the intent extras, so after recreation the viewer keeps deletions,
		// the edited flag and the current page.
		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt("mCurrentPosition", 0);
			photoPaths = savedInstanceState.getStringArrayList("mPaths");
			edited = savedInstanceState.getBoolean("mIsEdited", false);
			pageCount = savedInstanceState.getInt("mPageCount", 0);
		}

		viewPager = findViewById(R.id.view_pager);
		progressBar = findViewById(R.id.progressBar);

		// With a null or empty list no adapter is set and pageCount stays as it was. A saved count
		// from before a deletion is kept, so finish still reports it.
		if (photoPaths != null && photoPaths.size() > 0) {
			pageCount = Math.max(pageCount, photoPaths.size());
			photoAdapter = new PhotoPagerAdapter(this, true);
			photoAdapter.setPaths(photoPaths);
			viewPager.setAdapter(photoAdapter);
			viewPager.setCurrentItem(currentPosition);
		}

		// Ads are loaded only when not activated; any failure is swallowed and the viewer works
		// without an ad.
		if (!ActivationStore.isActivated(this)) {
			try {
				MobileAds.initialize(this);

				InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull InterstitialAd ad) {
						interstitialAd = ad;
						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {
								// Calls Activity.finish directly, because the overriding finish
								// has already set the result and chose to show this ad.
								GifViewerActivity.super.finish();
							}

							@Override
							public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
								GifViewerActivity.super.finish();
							}

							@Override
							public void onAdShowedFullScreenContent() {
								// Cleared once shown, so each loaded ad is shown at most once.
								interstitialAd = null;
							}
						});
					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						// With no ad, finish closes the viewer at once.
						interstitialAd = null;
					}
				});
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static and holding only a weak reference, so the task does not keep the activity alive; each
	 * UI step checks that it still exists and is not finishing.
	 */
	@SuppressLint("StaticFieldLeak")
	private static void saveCroppedImage(final WeakReference<GifViewerActivity> activityRef, final Uri croppedImageUri) {
		AsyncTask<Void, Void, Void> cropAsyncTask = new AsyncTask<Void, Void, Void>() {
			String path;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				GifViewerActivity srcActivity = activityRef.get();
				if (srcActivity != null && !srcActivity.isFinishing()) {
					srcActivity.progressBar.setVisibility(View.VISIBLE);
					// Read on the main thread before the background step; currentPosition was set
					// by cropCurrentImage, so the crop is written back over the file it came from.
					path = srcActivity.photoPaths.get(srcActivity.currentPosition);
				}
			}

			@Override
			protected Void doInBackground(Void... voids) {
				try {
					Context context = App.getContext();
					StorageUtils.copyToFile(context, croppedImageUri, path);
					// Glide's disk cache is cleared here, off the main thread as Glide requires,
					// so the old image is not served for the overwritten path.
					Glide.get(context).clearDiskCache();
					StorageUtils.scanFile(context, path);
				} catch (Throwable t) {
					t.printStackTrace();
					// Nothing was saved, so the viewer is not marked edited.
					path = null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// Glide's memory cache must be cleared on the main thread, so this step runs here
				// rather than in doInBackground.
				Glide.get(App.getContext()).clearMemory();

				GifViewerActivity srcActivity = activityRef.get();
				if (srcActivity != null && !srcActivity.isFinishing()) {
					// A new non-caching adapter makes every page reload from disk and show the
					// cropped file.
					srcActivity.photoAdapter = new PhotoPagerAdapter(srcActivity, false);
					srcActivity.photoAdapter.setPaths(srcActivity.photoPaths);
					srcActivity.viewPager.setAdapter(srcActivity.photoAdapter);
					srcActivity.viewPager.setCurrentItem(srcActivity.currentPosition);
					srcActivity.progressBar.setVisibility(View.GONE);
					// Makes finish() report RESULT_OK, once the file has been saved.
					if (path != null)
						srcActivity.edited = true;
				}
			}
		};
		// Runs on the thread pool rather than the default serial executor, so other AsyncTasks do
		// not delay it.
		cropAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match those read back in onCreate.
		outState.putInt("mCurrentPosition", currentPosition);
		outState.putStringArrayList("mPaths", photoPaths);
		outState.putBoolean("mIsEdited", edited);
		outState.putInt("mPageCount", pageCount);
	}

	@Override
	public void finish() {
		// Example: opened with 3 images, one deleted, gives pageCount 3 > size 2, so RESULT_OK; a
		// saved crop does the same through edited.
		if ((photoPaths != null && pageCount > photoPaths.size()) || edited) {
			setResult(Activity.RESULT_OK, new Intent());
		}
		// When an ad is ready it is shown instead of finishing; its callback closes the activity
		// once it is dismissed or fails to show.
		if (interstitialAd != null)
			interstitialAd.show(this);
		else
			super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only cropper results are handled; a null result URI or a cancelled crop changes nothing,
		// and a crop error is only logged.
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImageView.CropResult result = CropImage.getActivityResult(data);
			if (resultCode == RESULT_OK) {
				Uri resultUri = result.getUri();
				if (resultUri != null)
					saveCroppedImage(new WeakReference<>(this), resultUri);
			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				Exception error = result.getError();
				Logger.error(TAG, "onActivityResult, crop error: " + error);
			}
		}
	}

	private void showDeleteDialog() {
		if (deleteDialog == null) {
			deleteDialog = DialogFactory.createMessageDialog(this, getString(R.string.app_name_title), getString(R.string.message_warning_delete_one_video), new DialogFactory.ConfirmListener() {
				@Override
				public void onOk() {
					// Uses the pager's current item rather than currentPosition, since swiping
					// does not update currentPosition.
					int position = viewPager.getCurrentItem();
					File file = new File(photoPaths.get(position));
					file.delete();
					StorageUtils.scanFile(GifViewerActivity.this, file.getAbsolutePath());
					photoPaths.remove(position);
					photoAdapter.notifyDataSetChanged();
					// Deleting the last image closes the viewer; finish then reports RESULT_OK
					// because pageCount exceeds 0.
					if (photoPaths.size() < 1) {
						finish();
					} else {
						// Keeps the index in range: with 3 images, deleting index 2 leaves size 2,
						// so the viewer moves to 1; deleting index 0 stays at 0, which now shows
						// the former second image.
						if (position >= photoPaths.size()) {
							currentPosition = photoPaths.size() - 1;
						} else {
							currentPosition = position;
						}
						// Setting the adapter again rebuilds every page, because
						// notifyDataSetChanged alone keeps existing page views while
						// getItemPosition returns its default POSITION_UNCHANGED.
						viewPager.setAdapter(photoAdapter);
						viewPager.setCurrentItem(currentPosition);
					}
				}

				@Override
				public void onCancel() {
				}
			});
		} else {
			if (!deleteDialog.isShowing())
				deleteDialog.show();
		}
	}

	/**
	 * Skips empty paths and missing or zero-length files. Otherwise it stores the page and
	 * launches the cropper on a content URI, with the result arriving in onActivityResult.
	 */
	private void cropCurrentImage() {
		int position = viewPager.getCurrentItem();
		String path = photoPaths.get(position);
		if (path == null || path.length() < 1)
			return;
		File file = new File(path);
		if (!file.exists() || file.length() <= 0)
			return;
		currentPosition = position;
		CropImage.activity(StorageUtils.getUriForFile(this, file)).start(this);
	}

	/**
	 * Uses the same checks as cropping, then sends the file's content URI as an image. A failure
	 * from startActivity, such as no app able to receive it, is caught and printed.
	 */
	private void shareCurrentImage() {
		int position = viewPager.getCurrentItem();
		String path = photoPaths.get(position);
		if (path == null || path.length() < 1)
			return;
		File file = new File(path);
		if (!file.exists() || file.length() <= 0)
			return;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, StorageUtils.getUriForFile(this, file));
		intent.setType("image/*");
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one inflated page per path; cacheAllowed is false after a crop so Glide reloads from
	 * disk.
	 */
	private static class PhotoPagerAdapter extends PagerAdapter {
		GifViewerActivity activity;
		boolean cacheAllowed;

		PhotoPagerAdapter(GifViewerActivity activity, boolean cacheAllowed) {
			this.activity = activity;
			this.cacheAllowed = cacheAllowed;
		}

		/**
		 * setPaths stores the reference it is given, so removals from the activity's list change
		 * getCount directly.
		 */
		private List<String> paths = new ArrayList<>();

		void setPaths(List<String> paths) {
			this.paths = paths;
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			// Inflated without a parent, then added to the container at index 0.
			View view = activity.getLayoutInflater().inflate(R.layout.view_photo, null);
			final View actionLayout = view.findViewById(R.id.actionLayout);
			ImageView photoView = view.findViewById(R.id.imageView);
			View deleteButton = view.findViewById(R.id.deleteButton);
			View shareButton = view.findViewById(R.id.shareButton);
			View cropButton = view.findViewById(R.id.editButton);
			container.addView(view, 0);
			photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the image toggles the action buttons between visible and gone.
					actionLayout.setVisibility(actionLayout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
				}
			});
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showDeleteDialog();
				}
			});
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.shareCurrentImage();
				}
			});
			cropButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.cropCurrentImage();
				}
			});
			// Without caching, an edited file is always reloaded from disk
			(cacheAllowed ? Glide.with(activity).load(paths.get(position)) : Glide.with(activity).load(paths.get(position)).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
			.into(photoView);
			return view;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			// The page view returned by instantiateItem is itself the key object.
			return view == object;
		}
	}
}
