/*
 * Runs one directory listing off the main thread through AndroidExplorer.loadFiles and reports to
 * a LoadListener, first with the path before loading starts and then with the item list when it
 * ends. A progress dialog opens only if loading is still running 700 ms after the start, so quick
 * loads show none. As an AsyncTask, each instance can be executed once.
 */
package com.quabetor.library;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.quabetor.library.model.FileItem;

import java.io.File;
import java.util.List;

/**
 * Files scanner
 */
public class FileLoadTask extends AsyncTask<Void, Void, List<FileItem>> {
    private File directory;
    private AndroidExplorer explorer;
    private Dialog progressDialog;
    private LoadListener listener;
    private boolean showProgress = true;

    public FileLoadTask(AndroidExplorer explorer, File directory, LoadListener listener) {
        this.explorer = explorer;
        this.listener = listener;
        this.directory = directory;
    }

    @Override
    protected List<FileItem> doInBackground(Void[] objects) {
        showProgress = true;
        List<FileItem> fileItems = explorer.loadFiles(directory);
        // Clearing the flag when loading ends tells the delayed check in onPreExecute not to open
        // the dialog.
        showProgress = false;
        return fileItems;
    }

    @Override
    protected void onPostExecute(List<FileItem> fileItems) {
        super.onPostExecute(fileItems);
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onFilesLoaded(fileItems);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onPathChanged(directory);
        }

        // The delayed check runs on the main thread and uses the explorer's activity as the dialog
        // context, so that activity must be set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showProgress) {
                    try {
                        Context context = explorer.getActivity();

                        progressDialog = ProgressDialog
                                .show(
                                        context,
                                        context.getString(R.string.choose_file),
                                        context.getString(R.string.loading));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 700);
    }

    /**
     * Both callbacks run on the main thread, from onPreExecute and onPostExecute.
     */
    public interface LoadListener{
        void onFilesLoaded(List<FileItem> files);
        void onPathChanged(File file);
    }
}
