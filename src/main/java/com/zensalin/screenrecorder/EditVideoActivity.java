/*
 * Drives the video editing screen, made up of a toolbar, a menu of tool buttons and one fragment
 * container. Each tool button either swaps in a fragment that receives the source video path, or
 * opens a picker for a background merge or audio replacement. The videoPath field is read from the
 * launching intent and shared by every fragment and task. Picker results return through
 * onActivityResult under request code 100 for a video to merge and 101 for an audio file. Each
 * result runs an AsyncTask that writes a new output file and reports the outcome with a toast.
 */
package com.zensalin.screenrecorder;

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

import com.zensalin.screenrecorder.fragment.AddTextFragment;
import com.zensalin.screenrecorder.fragment.ConvertGifFragment;
import com.zensalin.screenrecorder.fragment.CutFragment;
import com.zensalin.screenrecorder.fragment.ExtractFramesFragment;
import com.zensalin.screenrecorder.fragment.TrimFragment;
import com.zensalin.screenrecorder.util.FileUtils;
import com.zensalin.screenrecorder.util.ProStatus;
import com.zensalin.videotrimmer.util.VideoEditor;
import com.quabetor.library.AndroidExploreActivity;

import java.io.File;
import java.util.ArrayList;

public class EditVideoActivity extends BaseFragmentActivity {
    private ImageView trimIcon;
    private ImageView deleteIcon;
    private ImageView gifIcon;
    private ImageView extractFrameIcon;

    private View trimLayout;
    private View deleteLayout;
    private View gifLayout;
    private View extractFrameLayout;

    private TextView trimText;
    private TextView deleteText;
    private TextView gifText;
    private TextView extractFrameText;

    /**
     * Read in onCreate from the filePath extra. If that extra is missing, fragments get null, and
     * each background task ends in the failure toast, because new File(null) throws.
     */
    private String videoPath;

    private void mergeVideos(final String srcPath) {
        // Runs on the thread pool executor rather than the serial default, so it does not wait
        // behind other AsyncTasks. The current video is passed first and the picked video second.
        // The result is the output file's absolute path, or null on any exception.
        new AsyncTask<Void, Void, String>() {
            Dialog dialog;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    final File outputFile = FileUtils.createOutputFile();
                    VideoEditor.merge(new File(videoPath), new File(srcPath), outputFile);
                    return outputFile.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    // Dismissal is guarded because onPreExecute may have failed to show the dialog
                    // and left it null, and dismissing a dialog whose window is gone can throw.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A null or empty result counts as failure. The output path itself is not shown to
                // the user.
                if (s != null && s.length() > 0) {
                    Toast.makeText(EditVideoActivity.this, getString(R.string.repair_status_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(EditVideoActivity.this, getString(R.string.repair_status_failed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    dialog = ProgressDialog.show(EditVideoActivity.this, getString(R.string.app_name_title), getString(R.string.progressdialog_msg_cut_video_merge_videos));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void replaceAudio(final String audioSource) {
        // Follows the same flow as mergeVideos, but combines videoPath with the picked audio file
        // through VideoEditor.replaceAudio and shows the same progress message and result toasts.
        new AsyncTask<Void, Void, String>() {
            Dialog dialog;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    final File outputFile = FileUtils.createOutputFile();
                    VideoEditor.replaceAudio(new File(videoPath), new File(audioSource), outputFile);
                    return outputFile.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (s != null && s.length() > 0) {
                    Toast.makeText(EditVideoActivity.this, getString(R.string.repair_status_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(EditVideoActivity.this, getString(R.string.repair_status_failed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    dialog = ProgressDialog.show(EditVideoActivity.this, getString(R.string.app_name_title), getString(R.string.progressdialog_msg_cut_video_merge_videos));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openCutFragment() {
        // Each open method builds a fresh fragment, passes the video path under filePath and
        // replaces whatever is in frame_container, so only one tool shows at a time. The
        // transaction is not added to the back stack, so Back does not return to the previous
        // tool.
        Bundle bundle = new Bundle();
        bundle.putString("filePath", videoPath);
        Fragment fragment = new CutFragment();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        // Goes through the setTitle override below, which upper-cases the text.
        setTitle(getString(R.string.title_action_bar_cut_middle));
    }

    private void openExtractFramesFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", videoPath);
        Fragment fragment = new ExtractFramesFragment();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        setTitle(getString(R.string.title_action_bar_extract_frames));
    }

    private void openGifFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", videoPath);
        Fragment fragment = new ConvertGifFragment();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        setTitle(getString(R.string.title_action_bar_convert_to_gif));
    }

    private void openAddTextFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", videoPath);
        Fragment fragment = new AddTextFragment();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        setTitle(getString(R.string.subtitle));
    }

    private void openTrimFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", videoPath);
        Fragment fragment = new TrimFragment();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        setTitle(getString(R.string.title_action_bar_trim));
    }

    private void initMenu() {
        // Wires each menu entry to its action. Trim, delete, gif and extract frame keep icon and
        // text references in fields, while merge, add text and replace audio use local views only.
        trimLayout = findViewById(R.id.layout_menu_trim);
        trimIcon = (ImageView) trimLayout.findViewById(R.id.img_btn_cut);
        trimText = (TextView) trimLayout.findViewById(R.id.text_btn_cut);

        trimLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTrimFragment();
            }
        });

        deleteLayout = findViewById(R.id.layout_menu_delete);
        deleteIcon = (ImageView) deleteLayout.findViewById(R.id.img_btn_delete);
        deleteText = (TextView) deleteLayout.findViewById(R.id.text_btn_delete);

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete entry opens the cut tool.
                openCutFragment();
            }
        });

        gifLayout = findViewById(R.id.layout_menu_gif);
        gifIcon = (ImageView) gifLayout.findViewById(R.id.img_btn_gif);
        gifText = (TextView) gifLayout.findViewById(R.id.text_btn_gif);

        gifLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGifFragment();
            }
        });

        // GIF conversion is marked as a pro feature for non-pro users
        if (!ProStatus.isPro(EditVideoActivity.this)) {
            // Only the icon changes here. The click handler above still opens the GIF fragment for
            // every user.
            gifIcon.setImageResource(R.drawable.ic_convert_gif_pro);
        }

        extractFrameLayout = findViewById(R.id.layout_menu_extract_frame);
        // Unlike the other entries, these two views are looked up in the whole activity layout,
        // not inside their own menu layout.
        extractFrameIcon = (ImageView) findViewById(R.id.img_btn_extract_frame);
        extractFrameText = (TextView) findViewById(R.id.text_btn_extract_frame);

        extractFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExtractFramesFragment();
            }
        });

        View btnMerge = findViewById(R.id.layout_menu_merge);
        btnMerge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 100 tells onActivityResult that a video to merge was picked.
                pickVideoFile(100);
            }
        });

        View btnAddText = findViewById(R.id.layout_menu_addtext);
        btnAddText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddTextFragment();
            }
        });
        View btnReplaceAudio = findViewById(R.id.layout_menu_replace_audio);
        btnReplaceAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 101 tells onActivityResult that an audio file was picked.
                pickAudioFile(101);
            }
        });
    }

    private void pickAudioFile(int videoFileCode) {
        // Opens the file browser activity with a fileExtensions list that includes the mp4 and
        // 3gpp container types. onActivityResult reads the chosen file from the result's path
        // string extra.
        Intent intent = new Intent(this, AndroidExploreActivity.class);

        ArrayList<String> extensions = new ArrayList<String>();
        extensions.add(".aac");
        extensions.add(".aacp");
        extensions.add(".3gpp");
        extensions.add(".3gpp2");
        extensions.add(".mp4");
        extensions.add(".mp4a");
        extensions.add(".mpeg4");
        extensions.add(".mp3");

        intent.putStringArrayListExtra("fileExtensions", extensions);
        startActivityForResult(intent, videoFileCode);
    }

    private void pickVideoFile(int videoFileCode) {
        // Below KitKat this uses GET_CONTENT. From KitKat on, it uses OPEN_DOCUMENT with the
        // openable category and an explicit MIME list, which limits the picker to mp4. If starting
        // the picker fails, for example because no app handles the intent, the message is shown as
        // a toast.
        try {
            int currentapiVersion = Build.VERSION.SDK_INT;
            Intent intent;
            if (currentapiVersion < Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/mp4");
            } else {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/mp4");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/mp4"});
            }
            startActivityForResult(intent, videoFileCode);
        } catch (Exception exception) {
            exception.printStackTrace();
            Toast.makeText(EditVideoActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For a merge, the returned Uri is turned into a file path with FileUtils.getPath. A null
        // or empty path skips the merge without any message.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                String path = FileUtils.getPath(EditVideoActivity.this, uri);
                if (path != null && path.length() > 0) {
                    mergeVideos(path);
                }
            }
        } else if (requestCode == 101 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path = data.getStringExtra("path");
            if (path != null && path.length() > 0) {
                replaceAudio(path);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video);
        Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(actionBar);
        B().m(false);
        B().p(false);
        B().s(getString(R.string.button_trim_text).toUpperCase());
        initMenu();
        // The path must be set before openTrimFragment so the first fragment receives it. The menu
        // is wired earlier, but its handlers read videoPath only when clicked.
        videoPath = getIntent().getStringExtra("filePath");
        openTrimFragment();
    }

    @Override
    public void setTitle(CharSequence title) {
        if (title != null) {
            if (B() != null) {
                B().s(title.toString().toUpperCase());
            }
        }
    }
}
