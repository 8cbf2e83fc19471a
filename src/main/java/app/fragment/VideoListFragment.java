/*
 * Lists recorded videos in a RecyclerView and offers rename, delete and share on each item through
 * a popup menu. loadVideos either lets the hosting activity show native ads, whose callback calls
 * reloadAfterAd, or starts loadVideosAsync directly; onCreateView also schedules a fallback load
 * after seven seconds that runs only if no load has begun. loadVideosAsync runs a static AsyncTask
 * that reaches the fragment only through a WeakReference: the background step scans the record
 * folder, deletes unusable files and publishes MediaInfo items that the UI-thread callbacks append
 * to the shared videos list. The adapter and the menu actions read and change that same list, and
 * the menu actions act on selectedVideo, which the adapter's item listener sets.
 */
package app.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.activity.MainActivity;

import adapter.VideoListAdapter;
import app.dialog.ActivationStore;
import app.dialog.DialogFactory;
import app.dialog.StorageUtils;
import app.dialog.TimeUtils;
import app.model.MediaInfo;
import logging.Logger;
import popup.PopupMenu;
import popup.PopupMenuItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoListFragment
    extends BaseFragment  {
  private static final String TAG = VideoListFragment.class.getSimpleName();
  /**
   * Shared with the adapter by reference: onPreExecute clears it, onProgressUpdate appends to it
   * and delete removes from it, and the adapter only shows these changes after
   * notifyDataSetChanged.
   */
  private List<MediaInfo> videos = new ArrayList<>();
  private RecyclerView recyclerView;
  private RecyclerView.LayoutManager layoutManager;
  private VideoListAdapter adapter;
  private MenuItem progressMenuItem;
  /**
   * Stays true until the first load finishes, so an options menu inflated after that keeps the
   * progress item hidden.
   */
  private boolean showProgress = true;
  private TextView emptyView;
  private Dialog deleteDialog;
  /**
   * Set by showContextMenu before the popup opens; share, delete and rename read it when the user
   * confirms, so they always act on the most recently tapped item.
   */
  private MediaInfo selectedVideo;
  private PopupMenu contextMenu;
  private Dialog renameDialog;
  private EditText renameInput;
  /**
   * Set by loadVideosAsync and checked by the delayed fallback in loadVideosIfIdle.
   */
  private boolean loading = false;

  public void loadVideos() {
    if(!isReady()) {
      return;
    }

    // Assumes the host is MainActivity; any other host throws ClassCastException here.
    MainActivity activity = (MainActivity) getActivity();
    // 检查激活状态，已激活的跳过所有广告检查
    boolean isActivated = ActivationStore.isActivated(getActivity());
    
    if (!isActivated) {
      // 广告成功显示时，由广告回调加载视频列表
      if (activity.loadNativeAds(data -> reloadAfterAd(data))) {
        // When loadNativeAds returns false, execution falls through and the list is loaded
        // directly below.
        return;
      }
    }
    
    // 不需要显示广告或广告显示失败，直接加载视频列表
    loadVideosAsync(new WeakReference<>(VideoListFragment.this));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A result for request code 999 triggers a full reload of the list.
    if (requestCode == 999) {
      loadVideosAsync(new WeakReference<>(this));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setTitleRes(R.string.tablayout_videos);
    this.setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.list_video, menu);
    progressMenuItem = menu.findItem(R.id.action_show_progress);
    progressMenuItem.setVisible(showProgress);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_video_list, container, false);
    recyclerView = root.findViewById(R.id.my_recycler_view);
    // 初始化空视图
    emptyView = root.findViewById(R.id.emptyMsg);

    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(activity);
    recyclerView.setLayoutManager(layoutManager);
    // Loading starts before setupContextMenu, but contextMenu is only used after onPostExecute
    // attaches the adapter on a later main-thread pass, so it is already built by then.
    this.loadVideos();
    setupContextMenu();
    // The Handler is bound to the current, main-thread looper; after 7000 ms it loads the list if
    // nothing has started a load yet, for example when the ad callback has not fired.
    new Handler().postDelayed(() -> {
      loadVideosIfIdle();
    }, 7000);
    return root;
  }

  /**
   * The ad data is ignored; the callback only triggers the list load.
   */
  private void reloadAfterAd(List data) {
    loadVideosAsync(new WeakReference<>(this));
  }

  private void loadVideosIfIdle() {
    if(!loading) {
      loadVideosAsync(new WeakReference<>(this));
    }
  }

  /**
   * Static, so the anonymous AsyncTask holds no hidden reference to the fragment; each callback
   * re-reads fragmentRef and gives up if it returns null.
   */
  private static void loadVideosAsync(WeakReference<VideoListFragment> fragmentRef) {
    VideoListFragment fragment = fragmentRef.get();
    if(fragment != null) {
      fragment.loading = true;
    }
    Logger.log(TAG, "asyncLoadData");
    new AsyncTask<Void, MediaInfo, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        File folder = StorageUtils.getRecordFolder();
        File[] files = folder.listFiles();
        List<File> fileList = new ArrayList<>();
        if(files != null && files.length > 0) {
          // Iterates from the end, but the order is irrelevant because the list is sorted
          // afterwards.
          for(int i = files.length -1; i >= 0; i--) {
            File file = files[i];
            // Zero-length files are deleted and never listed.
            if(file.length() < 1) {
              file.delete();
            }
            else {
              String fileName = file.getName();
              // 过滤掉输出文件和临时文件
              if(!fileName.endsWith("_output.mp4") && !fileName.contains("_tmp")) {
                fileList.add(file);
              }
            }
          }
        }
        // Newest first: with o1 modified at 100 and o2 at 200 the comparator returns 1, so o2
        // sorts before o1. Comparing instead of subtracting avoids overflowing long timestamps
        // into an int.
        Collections.sort(fileList, (o1, o2) -> {
          if(o2.lastModified() > o1.lastModified()) {
            return 1;
          }
          else if(o2.lastModified() == o1.lastModified()) {
            return 0;
          }
          else {
            return -1;
          }
        });
        if(fileList.size() > 0) {
          int count = fileList.size();
          // A single retriever is reused for every file and released once after the loop.
          MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
          for(int i = 0; i < count; i++) {
            File file = fileList.get(i);
            try {
              MediaInfo mediaInfo = new MediaInfo();
              mediaInfo.filePath = file.getAbsolutePath();
              mediaInfo.fileSize =  StorageUtils.formatFileSize(file.length());
              mediaMetadataRetriever.setDataSource(mediaInfo.filePath);
              // Track duration
              mediaInfo.durationText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
              if (mediaInfo.durationText != null) {
                try {
                  mediaInfo.duration = Long.parseLong(mediaInfo.durationText);
                  // Milliseconds become whole seconds before formatting, e.g. 65432 ms gives 65.
                  int second = (int) (mediaInfo.duration / 1000);
                  mediaInfo.durationText = TimeUtils.formatDuration(second);
                } catch(Exception ex) {
                  ex.printStackTrace();
                }
              }
              // Clips shorter than one second are deleted instead of being published.
              if(mediaInfo.duration < 1000) {
                file.delete();
              }
              else {
                // Resolution
                String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // Missing width or height metadata becomes the text "null" in this string.
                mediaInfo.resolution = width + "x" + height;
                // Hands the item to onProgressUpdate on the main thread, so videos is only changed
                // there.
                publishProgress(mediaInfo);
              }
            }
            catch (Exception ex) {
              ex.printStackTrace();
              // Any exception while reading a file's metadata, such as setDataSource failing,
              // deletes that file.
              file.delete();
            }
          }
          try {
            mediaMetadataRetriever.release();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        VideoListFragment fragment = fragmentRef.get();
        if(fragment == null || !fragment.isReady()) {
          return;
        }
        fragment.showProgress = false;
        MainActivity mainActivity = (MainActivity) fragment.getActivity();
        // The first completed load creates the adapter around the shared list and the activity's
        // native ads; later loads only refresh it.
        if(fragment.adapter == null) {
          fragment.adapter = new VideoListAdapter(fragment, fragment.videos, mainActivity.getNativeAds());
          fragment.adapter.setListener((view, item) -> showContextMenu(fragment, view, item));
          fragment.recyclerView.setAdapter(fragment.adapter);
        }
        else {
          fragment.adapter.notifyDataSetChanged();
        }
        if(fragment.progressMenuItem != null) {
          fragment.progressMenuItem.setVisible(false);
        }
        boolean isEmpty = fragment.videos.isEmpty();
        // The empty message shows only when the load produced no videos.
        fragment.emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
      }

      private static void showContextMenu(VideoListFragment fragment, View view, MediaInfo item) {
        fragment.selectedVideo = item;
        // Opens the popup at the centre of the tapped item view.
        fragment.contextMenu.show(view, view.getWidth() / 2, view.getHeight() / 2);
      }

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        VideoListFragment fragment = fragmentRef.get();
        if(fragment == null || !fragment.isReady()) {
          return;
        }
        // Clearing runs on the main thread before the background scan starts, so a reload replaces
        // the list rather than appending to it.
        fragment.videos.clear();
      }

      @Override
      protected void onProgressUpdate(MediaInfo... values) {
        super.onProgressUpdate(values);
        VideoListFragment fragment = fragmentRef.get();
        if(fragment == null || !fragment.isReady()) {
          return;
        }
        fragment.videos.add(values[0]);
      }
    }.execute();
  }

  /**
   * Item ids 1, 2 and 3 select delete, rename and share in onContextItemClicked; the menu's
   * display order (rename, delete, share) is independent of these ids.
   */
  private void setupContextMenu() {
    PopupMenuItem itemDelete = new PopupMenuItem(1, activity.getString(R.string.context_menu_item_delete));
    PopupMenuItem itemRename = new PopupMenuItem(2, activity.getString(R.string.context_menu_item_rename));
    PopupMenuItem itemShare = new PopupMenuItem(3, activity.getString(R.string.context_menu_item_share));
    contextMenu = new PopupMenu(activity, LinearLayout.VERTICAL);
    contextMenu.setBackgroundColor(Color.parseColor("#333333"));
    contextMenu.addItem(itemRename);
    contextMenu.addItem(itemDelete);
    contextMenu.addItem(itemShare);
    contextMenu.setOnItemClickListener((popupMenu, i, itemId) -> onContextItemClicked(popupMenu, i, itemId));
    contextMenu.setOnDismissListener(() -> onContextMenuDismissed());
  }

  private void onContextItemClicked(PopupMenu popupMenu, int i, int itemId) {
    contextMenu.getItem(i);
    contextMenu.dismiss();
    if(itemId == 3) { // SHARE
      if(selectedVideo == null) {
        return;
      }
      try {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The file URI comes from StorageUtils, and the chooser has an empty title.
        shareIntent.putExtra(Intent.EXTRA_STREAM, StorageUtils.getUriForFile(getActivity(), new File(selectedVideo.filePath)));
        shareIntent.setType("*/*");
        startActivity(Intent.createChooser(shareIntent, ""));
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    else if(itemId == 1) { // DELETE
      // The dialog is built once and reused, and its onOk reads selectedVideo at confirm time, not
      // when the dialog was built.
      if(deleteDialog == null) {
        deleteDialog = DialogFactory.createMessageDialog(activity, getString(R.string.app_name_title), getString(R.string.message_warning_delete_one_video),  new DialogFactory.ConfirmListener() {
          @Override
          public void onCancel() {
          }
          @Override
          public void onOk() {
            if(selectedVideo != null) {
              // Removes the file, then its entry from the shared list, then refreshes the adapter.
              new File(selectedVideo.filePath).delete();
              videos.remove(selectedVideo);
              adapter.notifyDataSetChanged();
            }
          }
        });
      }
      else {
        if(!deleteDialog.isShowing()) {
          deleteDialog.show();
        }
      }
    }
    else if(itemId == 2) { // RENAME
      // 渲染 文件名:[                        ]
      if(renameDialog == null) {
        // Built once; renameInput is its input view, looked up by the contentView id.
        renameDialog = DialogFactory.createDefaultInputDialog(activity, getString(R.string.context_menu_item_rename), "", new DialogFactory.InputListener() {
          @Override
          public void onOk(String text) {
            if(selectedVideo != null) {
              File f = new File(selectedVideo.filePath);
              // The typed text becomes the whole new name, extension included, in the same folder.
              File dest = new File(f.getParentFile(), text);
              // renameTo keeps the file in its folder. filePath is updated only on success.
              boolean isOK = f.renameTo(dest);
              if (isOK) {
                selectedVideo.filePath = dest.getAbsolutePath();
                adapter.notifyDataSetChanged();
              }
            }
          }
          @Override
          public void onCancel() {

          }
        });
        renameInput = renameDialog.findViewById(R.id.contentView);
      }
      // Pre-fills the input with the current file name on every open.
      if(selectedVideo != null) {
        String text = (new File(selectedVideo.filePath)).getName();
        renameInput.setText(text);
      }
      try {
        renameDialog.show();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  private static void onContextMenuDismissed() {

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for every item, so all option selections are consumed here.
    return true;
  }
}
