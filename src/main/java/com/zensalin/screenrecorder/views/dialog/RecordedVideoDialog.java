/*
 * Non-cancelable dialog for one recorded video path: it shows a Glide-loaded preview and wires
 * five buttons to play, share, delete, edit or close. Play and edit start activities for result
 * through the owning Activity with request codes 9 and 10, so that Activity's onActivityResult
 * receives them. Each button dismisses the dialog after its action, and listeners are attached
 * only when the path is non-empty.
 */
package com.zensalin.screenrecorder.views.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zensalin.screenrecorder.EditVideoActivity;
import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.VideoPlayerActivity;
import com.quabetor.library.utils.UriUtils;

import java.io.File;

public class RecordedVideoDialog extends Dialog implements View.OnClickListener{
    private String mVideoPath;
    /**
     * startActivityForResult needs the Activity itself, which is kept here alongside the dialog's
     * context.
     */
    private Activity act;

    public RecordedVideoDialog(Activity activity, String videoPath) {
        super(activity);
        act = activity;
        mVideoPath = videoPath;
        // All setup runs from the constructor, so the dialog is ready before show().
        initialView();
    }

    private void initialView() {
        setTitle(getContext().getString(R.string.app_name_title));
        // Back presses and outside touches do not dismiss it; only the buttons call dismiss().
        setCancelable(false);
        View rootView = getLayoutInflater().inflate(R.layout.dialog_show_recorded_video, null, false);
        setContentView(rootView);
        // With a null or empty path the layout is shown but no button gets a listener.
        if (mVideoPath != null && mVideoPath.length() > 0) {
            ImageView show_recordedvideo = (ImageView) rootView.findViewById(R.id.imageview_show_recordedvideo);
            // Glide decodes a frame of the local video file as the preview.
            Glide.with(getContext()).load(mVideoPath).into(show_recordedvideo);
            findViewById(R.id.btn_watch_video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
                    intent.putExtra("videoPath", mVideoPath);
                    // Request code 9 lets the Activity tell this result apart from code 10 used by
                    // edit.
                    act.startActivityForResult(intent, 9);
                    dismiss();
                }
            });
            findViewById(R.id.btn_share_recordedvideo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(android.content.Intent.ACTION_SEND);
                        // The video is shared as a Uri from UriUtils.getUriForFile; any exception
                        // is printed and the dialog still closes.
                        sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM ,UriUtils.getUriForFile(act, new File(mVideoPath)));
                        // A wildcard MIME type is used, and the chooser has an empty title.
                        sharingIntent.setType("*/*");
                        act.startActivity(Intent.createChooser(sharingIntent, ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dismiss();
                }
            });
            findViewById(R.id.btn_delete_recordedvideo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The result of delete() is ignored; the dialog closes either way.
                    new File(mVideoPath).delete();
                    dismiss();
                }
            });
            findViewById(R.id.btn_edit_recordedvideo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(act, EditVideoActivity.class);
                    intent.putExtra("filePath", mVideoPath);
                    act.startActivityForResult(intent, 10);
                    dismiss();
                }
            });
            findViewById(R.id.btn_close_recordedvideo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {

    }

}
