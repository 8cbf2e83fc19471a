/*
 * Hosts the video editing screen for one file whose path arrives in the "filePath" intent extra. A
 * bottom menu swaps editing fragments into frame_container, and each fragment gets that same path.
 * Merge and audio replacement instead pick a second file through an activity result, then run the
 * join as a background task that writes a new record file. Trim opens first. When MainActivity
 * launches the screen for a non-activated user, an interstitial is preloaded; back then shows it,
 * and closing it finishes the activity.
 */
package com.zensalin.screenrecorder.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.zensalin.screenrecorder.R;
import com.quabetor.library.AndroidExploreActivity;

import app.dialog.ActivationStore;
import app.dialog.AdManager;
import app.dialog.StorageUtils;
import fragment.CutMiddleFragment;
import app.fragment.SubtitleFragment;
import app.fragment.TrimVideoFragment;
import app.fragment.VideoFrameFragment;
import app.fragment.VideoToGifFragment;
import app.media.Mp4Trimmer;

import java.io.File;
import java.util.ArrayList;

public class EditVideoActivity extends BaseFragmentActivity implements AdManager.AdCallback {
    /**
     * Created only in onCreate for non-activated launches from MainActivity; null otherwise, so
     * back press falls through to the default.
     */
    private AdManager adManager;
    private View layoutExtract;
    private View layoutCut;
    private View layoutDelete;
    private View layoutGif;
    private ImageView imgCut;
    private TextView textCut;
    private ImageView imgGif;
    private TextView textGif;
    private ImageView imgDelete;
    private TextView textDelete;
    private ImageView imgExtract;
    private TextView textExtract;
    /**
     * Source video path from the launch intent. Every fragment and both background jobs read it,
     * so it must be set before any menu action runs.
     */
    private String filePath;
    public EditVideoActivity() {
    }

    /**
     * Appends the picked video to filePath's video in a fresh record file, off the UI thread, with
     * a progress dialog shown before and dismissed after. THREAD_POOL_EXECUTOR lets it run in
     * parallel with other AsyncTasks instead of queuing behind them on the serial executor.
     */
    private void mergeVideo(final String videoPath) {
        (new AsyncTask<Void, Void, String>() {
            Dialog progressDialog;
            String errorMessage;

            protected String doInBackground(Void... voids) {
                // Any exception, including one from creating the output file, turns into a null
                // result, which onPostExecute reports as a failure.
                try {
                    File outputFile = StorageUtils.newRecordFile();
                    // merge gives null on OutOfMemoryError, which is a failure.
                    outputFile = Mp4Trimmer.merge(new File(EditVideoActivity.this.filePath), new File(videoPath),  outputFile);
                    return outputFile != null ? outputFile.getAbsolutePath() : null;
                } catch (Exception e) {
                    e.printStackTrace();
                    this.errorMessage = e.getMessage();
                    return null;
                }
            }

            protected void onPreExecute() {
                super.onPreExecute();

                // Showing the dialog can throw, for example when the activity window is gone; the
                // exception is caught so the background job still runs.
                try {
                    this.progressDialog = ProgressDialog.show(EditVideoActivity.this, EditVideoActivity.this.getString(R.string.app_name_title), EditVideoActivity.this.getString(R.string.progressdialog_msg_cut_video_merge_videos));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            protected void onPostExecute(String outputPath) {
                super.onPostExecute(outputPath);

                // Dismissal is guarded so that a dialog whose window is already detached cannot
                // stop the result toast.
                try {
                    if (this.progressDialog != null && this.progressDialog.isShowing()) {
                        this.progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Success means only a non-null, non-empty output path; the written file itself is
                // not checked.
                Toast.makeText(EditVideoActivity.this, outputPath != null && outputPath.length() > 0 ? EditVideoActivity.this.getString(R.string.repair_status_success) : EditVideoActivity.this.getString(R.string.repair_status_failed), Toast.LENGTH_SHORT).show();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    /**
     * Uses the same dialog and executor pattern as mergeVideo, but muxes the picked audio file
     * with filePath's video into a new record file. The progress message is the same one the merge
     * uses.
     */
    private void replaceAudio(final String audioPath) {
        (new AsyncTask<Void, Void, String>() {
            Dialog progressDialog;
            String errorMessage;

            protected String doInBackground(Void... voids) {
                try {
                    File outputFile = StorageUtils.newRecordFile();
                    Mp4Trimmer.combineAudioVideo(new File(EditVideoActivity.this.filePath), new File(audioPath),  outputFile);
                    // combineAudioVideo's return value is not checked, so success here depends
                    // only on no exception being thrown.
                    return outputFile.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                    this.errorMessage = e.getMessage();
                    return null;
                }
            }

            protected void onPreExecute() {
                super.onPreExecute();

                try {
                    this.progressDialog = ProgressDialog.show(EditVideoActivity.this, EditVideoActivity.this.getString(R.string.app_name_title), EditVideoActivity.this.getString(R.string.progressdialog_msg_cut_video_merge_videos));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            protected void onPostExecute(String outputPath) {
                super.onPostExecute(outputPath);

                try {
                    if (this.progressDialog != null && this.progressDialog.isShowing()) {
                        this.progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Toast.makeText(EditVideoActivity.this, outputPath != null && outputPath.length() > 0 ? EditVideoActivity.this.getString(R.string.repair_status_success) : EditVideoActivity.this.getString(R.string.repair_status_failed), Toast.LENGTH_SHORT).show();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Each open method follows one pattern: pass filePath under the "filePath" argument key,
     * replace whatever fragment is in frame_container, and set the title, which setTitle
     * upper-cases. Because replace is used, only one editing fragment is live at a time.
     */
    private void openCutMiddle() {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", this.filePath);
        Fragment fragment = new CutMiddleFragment();
        fragment.setArguments(bundle);
        this.getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        this.setTitle(this.getString(R.string.title_action_bar_cut_middle));
    }

    private void openExtractFrames() {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", this.filePath);
        Fragment fragment = new VideoFrameFragment();
        fragment.setArguments(bundle);
        this.getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        this.setTitle(this.getString(R.string.title_action_bar_extract_frames));
    }

    private void openConvertToGif() {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", this.filePath);
        Fragment fragment = new VideoToGifFragment();
        fragment.setArguments(bundle);
        this.getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        this.setTitle(this.getString(R.string.title_action_bar_convert_to_gif));
    }

    private void openSubtitle() {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", this.filePath);
        Fragment fragment = new SubtitleFragment();
        fragment.setArguments(bundle);
        this.getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        this.setTitle(this.getString(R.string.subtitle));
    }

    private void openTrim() {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", this.filePath);
        Fragment fragment = new TrimVideoFragment();
        fragment.setArguments(bundle);
        this.getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        this.setTitle(this.getString(R.string.title_action_bar_trim));
    }

    /**
     * Binds each menu row to its click handler. Merge, add text and replace audio keep no view
     * references and are wired directly.
     */
    private void initMenu() {
        layoutCut = findViewById(R.id.layout_menu_trim);
        imgCut = layoutCut.findViewById(R.id.img_btn_cut);
        textCut = layoutCut.findViewById(R.id.text_btn_cut);
        layoutCut.setOnClickListener(this::onCutClick);
        layoutDelete = findViewById(R.id.layout_menu_delete);
        imgDelete = layoutDelete.findViewById(R.id.img_btn_delete);
        textDelete = layoutDelete.findViewById(R.id.text_btn_delete);
        layoutDelete.setOnClickListener(this::onDeleteClick);
        layoutGif = findViewById(R.id.layout_menu_gif);
        imgGif = layoutGif.findViewById(R.id.img_btn_gif);
        textGif = layoutGif.findViewById(R.id.text_btn_gif);
        layoutGif.setOnClickListener(this::onGifClick);
        // Non-activated users see the pro variant of the GIF icon, but the click still opens the
        // GIF fragment either way.
        if (!ActivationStore.isActivated(this)) {
            imgGif.setImageResource(R.drawable.ic_convert_gif_pro);
        }

        layoutExtract = findViewById(R.id.layout_menu_extract_frame);
        // Unlike the other rows, the extract icon and label are looked up from the activity root
        // rather than inside layoutExtract.
        imgExtract = findViewById(R.id.img_btn_extract_frame);
        textExtract = findViewById(R.id.text_btn_extract_frame);
        layoutExtract.setOnClickListener(this::onExtractClick);
        findViewById(R.id.layout_menu_merge).setOnClickListener(this::onMergeClick);
        findViewById(R.id.layout_menu_addtext).setOnClickListener(this::onAddTextClick);
        findViewById(R.id.layout_menu_replace_audio).setOnClickListener(this::onReplaceAudioClick);
    }

    private void onCutClick(View v) {
        EditVideoActivity.this.openTrim();
    }

    private void onDeleteClick(View v) {
        EditVideoActivity.this.openCutMiddle();
    }

    private void onGifClick(View v) {
        EditVideoActivity.this.openConvertToGif();
    }

    private void onExtractClick(View v) {
        EditVideoActivity.this.openExtractFrames();
    }

    /**
     * Request code 100 sends the chosen video to mergeVideo through onActivityResult.
     */
    private void onMergeClick(View v) {
        pickVideo(100);
    }

    private void onAddTextClick(View v) {
        EditVideoActivity.this.openSubtitle();
    }

    /**
     * Request code 101 sends the chosen audio file to replaceAudio through onActivityResult.
     */
    private void onReplaceAudioClick(View v) {
        pickAudio(101);
    }

    /**
     * Opens the library's file explorer limited to the eight listed extensions; onActivityResult
     * reads the chosen path from the result's "path" extra.
     */
    private void pickAudio(int requestCode) {
        Intent mediaPickerIntent = new Intent(this, AndroidExploreActivity.class);
        ArrayList extensionList = new ArrayList();
        extensionList.add(".aac");
        extensionList.add(".aacp");
        extensionList.add(".3gpp");
        extensionList.add(".3gpp2");
        extensionList.add(".mp4");
        extensionList.add(".mp4a");
        extensionList.add(".mpeg4");
        extensionList.add(".mp3");
        mediaPickerIntent.putStringArrayListExtra("fileExtensions", extensionList);
        this.startActivityForResult(mediaPickerIntent, requestCode);
    }

    /**
     * Below API 19 it uses GET_CONTENT; from API 19 on it uses the document picker with OPENABLE,
     * so the returned URI can be opened as a stream. Both are limited to video/mp4. If no app
     * handles the intent, the exception message appears as a toast instead of crashing the screen.
     */
    private void pickVideo(int requestCode) {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent = new Intent("android.intent.action.GET_CONTENT");
                intent.setType("video/mp4");
            } else {
                intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("video/mp4");
                intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"video/mp4"});
            }

            this.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closing the interstitial that onBackPressed showed finishes the activity, completing the
     * back navigation the ad interrupted.
     */
    public void onAdClosed() {
        super.finish();
    }

    /**
     * Nothing to do here; onBackPressed checks isInterstitialLoaded at the moment it needs to.
     */
    public void onAdLoaded() {
    }

    /**
     * Only OK results that carry data are acted on; any other result, including a cancelled
     * picker, is ignored with no message.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                    if (uri != null) {
                        // The content URI is resolved to a file path because Mp4Trimmer works on
                        // File objects. A null or empty path skips the merge silently.
                        String videoPath = StorageUtils.getFilePath(this, uri);
                        if (videoPath != null && videoPath.length() > 0) {
                            mergeVideo(videoPath);
                        }
                    }
                }
            }

        } else if (requestCode == 101) {
            Uri uri = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                uri = data.getData();
                // The data URI must be present, but the path actually used comes from the "path"
                // extra.
                if (uri != null) {
                    String audioPath = data.getStringExtra("path");
                    if (audioPath != null && audioPath.length() > 0) {
                        replaceAudio(audioPath);
                    }
                }
            }

        }
    }

    /**
     * With a loaded interstitial, back shows the ad instead of leaving, and onAdClosed finishes
     * later. With no adManager or no loaded ad, back works as normal.
     */
    public void onBackPressed() {
        if (this.adManager != null && this.adManager.isInterstitialLoaded()) {
            this.adManager.showInterstitial();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * The menu is bound before openTrim runs, and openTrim replaces the uppercase Trim title set
     * above through setTitle.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_edit_video);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);

        this.getSupportActionBar().setTitle(this.getString(R.string.button_trim_text).toUpperCase());
        this.initMenu();
        if (this.getIntent() != null) {
            this.filePath = this.getIntent().getStringExtra("filePath");
            this.openTrim();
            String clsSrc = this.getIntent().getStringExtra("fromClsSrc");
            // The ad is preloaded only when the launcher passed MainActivity's class name as
            // "fromClsSrc" and the app is not activated. The null check comes first, so a missing
            // extra simply skips ads.
            if (clsSrc != null && clsSrc.equals(MainActivity.class.getName()) && !ActivationStore.isActivated(this)) {
                this.adManager = new AdManager(this, this);
                this.adManager.loadInterstitial();
            }
        }

    }

    /**
     * Overrides the activity title so every fragment title shows upper-cased in the support action
     * bar. A null title or a missing action bar leaves the current title as it is.
     */
    public void setTitle(CharSequence title) {
        if (title != null && this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(title.toString().toUpperCase());
        }

    }
}
