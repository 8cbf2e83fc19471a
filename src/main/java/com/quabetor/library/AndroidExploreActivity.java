/*
 * Shows a browsable list of files and directories on external storage and hands the file the user
 * taps back to the calling activity as its result. Each directory change starts a FileLoadTask,
 * which lists the directory through the shared AndroidExplorer on a background thread and then
 * calls back onPathChanged and onFilesLoaded. Loaded items go into savedFileItems after an
 * optional extension filter, and fileItems, the list the adapter shows, is refilled from it by the
 * hidden-file and search filters. Scroll positions are remembered per directory so that going back
 * restores them, and this state survives activity recreation through the saved instance bundle.
 */
package com.quabetor.library;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.quabetor.library.model.FileItem;
import com.quabetor.library.model.ItemListPosition;

import adapter.FileItemAdapter;
import app.dialog.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity with simple file manager functions.
 * You can use this class for custom activities
 */
public class AndroidExploreActivity extends AppCompatActivity implements FileLoadTask.LoadListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Scroll positions keyed by directory path; an entry is written when the user leaves a
     * directory for a child and is consumed when that directory is loaded again.
     */
    private HashMap<String, ItemListPosition> parentPositions = new HashMap<>();

    /**
     * Built in onCreate over fileItems, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    protected FileItemAdapter adapter;
    /**
     * Cleared and refilled in place rather than reassigned once the adapter exists, because the
     * adapter was given this list object.
     */
    protected ArrayList<FileItem> fileItems = new ArrayList<>();
    /**
     * Unfiltered result of the last load, after the extension filter; both hidden-file and search
     * filtering start from it.
     */
    protected ArrayList<FileItem> savedFileItems = new ArrayList<>();
    protected ArrayList<FileItem> selectedPaths = new ArrayList<>();
    protected AndroidExplorer explorer;
    protected ListView listView;
    protected TextView pathView;
    protected boolean showHiddenFiles = false;
    /**
     * Extensions from the launching intent's "fileExtensions" extra; when null or empty, every
     * file is kept.
     */
    private List<String> fileExtensions;
    /**
     * Milliseconds of the last back press, compared against a 700 ms double-tap window.
     */
    private long lastBackPressTime;
    /**
     * Scroll position read from the bundle and applied once in onCreate after layout.
     */
    private ItemListPosition visiblePosition;

    /**
     * An item is hidden when its file name starts with a dot, as in ".nomedia"; an item without a
     * file is never hidden.
     */
    private boolean isHiddenItem(FileItem item) {
        if (item.getFile() != null) {
            String name = item.getFile().getName();
            if (name != null && name.startsWith("."))
                return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void restoreState(Bundle bundle) {
        // Rebuilds the position map from the two parallel lists written by onSaveInstanceState; if
        // either list is missing or their sizes differ, the map stays empty rather than pairing
        // keys with the wrong values.
        ArrayList<String> keys = bundle.getStringArrayList("mParentPositions.keySet");
        ArrayList<ItemListPosition> values = bundle.getParcelableArrayList("mParentPositions.values");
        if (keys != null && values != null && keys.size() == values.size()) {
            parentPositions = new HashMap<String, ItemListPosition>();
            for (int i = 0, size = values.size(); i < size; i++) {
                parentPositions.put(keys.get(i), values.get(i));
            }
        }

        explorer = bundle.getParcelable("mExplorer");
        // The explorer's activity reference is not part of its parcel, so it must be reattached to
        // this new instance before any load uses it.
        explorer.setActivity(this);
        fileItems = bundle.getParcelableArrayList("mFileItems");
        savedFileItems = bundle.getParcelableArrayList("mSavedFileItems");
        selectedPaths = bundle.getParcelableArrayList("mSelectedPaths");
        visiblePosition = bundle.getParcelable("mListView.visibleItem");
    }

    /**
     * Case-insensitive substring match on item names over savedFileItems that still hides
     * dot-files unless they are shown; for example, query "MP" keeps "song.mp3". A null, empty or
     * blank query goes back to the unfiltered list instead.
     */
    private void filterFiles(String query) {
        if (query != null && query.trim().length() >= 1) {
            fileItems.clear();

            for (FileItem item : savedFileItems) {
                if (!showHiddenFiles && isHiddenItem(item))
                    continue;

                String name = item.getName();
                if (name.toLowerCase().contains(query.toLowerCase())) {
                    fileItems.add(item);
                }
            }
        } else
            updateFileList(showHiddenFiles);

        adapter.notifyDataSetChanged();
    }

    /**
     * Return selected file via {@code setResult}.
     * The result intent carries the path as the "path" extra
     * and the file uri as its data.
     *
     * @param path file path
     */
    public void returnPath(String path) {
        final Intent data = new Intent();
        data.putExtra("path", path);
        data.setData(StorageUtils.getUriForFile(this, new File(path)));

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Filter hidden elements from initial array
     * and add to current elements list
     *
     * @param full if true, add hidden elements
     */
    protected void updateFileList(boolean full) {
        // The flag is stored so that later loads and searches keep the same hidden-file choice.
        showHiddenFiles = full;
        // With nothing loaded, the displayed list and the adapter are left as they are.
        if (savedFileItems != null && savedFileItems.size() > 0) {
            fileItems.clear();

            if (full)
                fileItems.addAll(savedFileItems);
            else {
                for (FileItem item : savedFileItems) {
                    if (!isHiddenItem(item))
                        fileItems.add(item);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFilesLoaded(List<FileItem> files) {
        // Takes the scroll position of the list that still shows the previous directory, before
        // its items are replaced: the first visible index plus the pixel top of the first child
        // view.
        ItemListPosition listPosition = null;
        if (listView.getChildAt(0) != null){
            listPosition = new ItemListPosition(listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop());

        }
        savedFileItems.clear();
        // With an extension filter, directories always pass so the user can keep navigating, and a
        // file passes when its path ends with any listed extension, ignoring case; "Report.PDF"
        // matches "pdf".
        if (fileExtensions != null && fileExtensions.size() > 0) {
            for (FileItem item : files) {
                if (!item.getFile().isDirectory()) {
                    for (String extension : fileExtensions) {
                        if (item.getFile().getPath().toLowerCase().endsWith(extension.toLowerCase())) {
                            savedFileItems.add(item);
                            break;
                        }
                    }
                } else
                    savedFileItems.add(item);
            }
        } else
            savedFileItems.addAll(files);

        updateFileList(showHiddenFiles);
        adapter.notifyDataSetChanged();

        // getCurrentPath already names the directory just loaded, because loadFiles sets it. With
        // no saved entry, the list scrolls to the top and the old position is stored under this
        // directory's parent. Example: at /sdcard scrolled to index 12, opening /sdcard/Music
        // stores 12 under /sdcard; going back to /sdcard finds that entry, restores index 12 and
        // removes it.
        final ItemListPosition saved = parentPositions.get(explorer.getCurrentPath());
        if (saved == null) {

            // Posted so the selection is applied after the list has laid out the new items.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelectionFromTop(0, 0);
                }
            });

            if (listPosition != null)
                parentPositions.put(new File(explorer.getCurrentPath()).getParent(), listPosition);
        } else {
            parentPositions.remove(explorer.getCurrentPath());
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelectionFromTop(saved.position, saved.offset);
                }
            });
        }
    }

    @Override
    public void onPathChanged(File path) {
        if (path.getName().equals("/"))
            pathView.setText("/");
        else
            pathView.setText(path.getPath());
    }

    @Override
    public void onBackPressed() {
        // Double tap to exit
        if (lastBackPressTime + 700 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            if (explorer.getCurrentPath().equalsIgnoreCase("/")) {
                super.onBackPressed();
            } else {
                FileLoadTask task = new FileLoadTask(explorer, new File(explorer.getCurrentPath()).getParentFile(), this);
                task.execute();
            }
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle(getString(R.string.choose_file).toUpperCase());
        }

        Intent intent = getIntent();

        fileExtensions = intent
                .getStringArrayListExtra("fileExtensions");

        pathView = findViewById(R.id.pathView);
        listView = findViewById(R.id.listView);

        // On recreation the lists and the explorer come from the bundle; otherwise a new explorer
        // starts at the external storage root.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            fileItems.clear();
            savedFileItems.clear();
            explorer = new AndroidExplorer(this);
        }

        pathView.setText(explorer.getCurrentPath());

        // Created only after fileItems holds its final object, since restoreState may have
        // replaced it.
        adapter = new FileItemAdapter(this, fileItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Directories, including the ".." entry, open in place; any other item ends the
                // activity with its absolute path.
                FileItem item = fileItems.get(position);

                if (item.getFile().isDirectory()) {
                    FileLoadTask task = new FileLoadTask(explorer, item.getFile(), AndroidExploreActivity.this);
                    task.execute();
                } else {
                    returnPath(item.getFile().getAbsolutePath());
                }
            }
        });


        findViewById(R.id.homeView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home button always reloads the external storage directory, whatever the
                // current path is.
                FileLoadTask task = new FileLoadTask(explorer, Environment.getExternalStorageDirectory(),
                        AndroidExploreActivity.this);
                task.execute();

            }
        });


        if (visiblePosition != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelectionFromTop(visiblePosition.position, visiblePosition.offset);
                }
            });
        }

        // Загружаем данные
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the storage permission is checked at run time; without it, loading waits
            // for onRequestPermissionsResult, which is matched by request code 99. Earlier
            // versions grant the permission at install, so loading starts at once.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                FileLoadTask task = new FileLoadTask(explorer, new File(explorer.getRootPath()), AndroidExploreActivity.this);
                task.execute();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
            }
        } else {
            FileLoadTask task = new FileLoadTask(explorer, new File(explorer.getRootPath()), AndroidExploreActivity.this);
            task.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.filepicker_home, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            // This activity becomes the query and close listener, so typing in the search field
            // filters the list.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow finishes the activity, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        filterFiles(s);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 99) {
            // An empty grantResults array means the request was cancelled, and it is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FileLoadTask task = new FileLoadTask(explorer, new File(explorer.getRootPath()), AndroidExploreActivity.this);
                task.execute();
            } else {
                Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The map is stored as two parallel lists. Both come from the same unmodified HashMap,
        // whose key and value iteration orders match, so restoreState can pair them by index.
        ArrayList<String> keys = new ArrayList<>();
        keys.addAll(parentPositions.keySet());

        outState.putStringArrayList("mParentPositions.keySet", keys);

        ArrayList<ItemListPosition> values = new ArrayList<>();
        values.addAll(parentPositions.values());

        outState.putParcelableArrayList("mParentPositions.values", values);
        outState.putParcelable("mExplorer", explorer);
        outState.putParcelableArrayList("mFileItems", fileItems);
        outState.putParcelableArrayList("mSavedFileItems", savedFileItems);
        outState.putParcelableArrayList("mSelectedPaths", selectedPaths);
        // Stored as null when the list has no child views, and onCreate then skips restoring the
        // position.
        outState.putParcelable("mListView.visibleItem",
                listView.getChildAt(0) != null ?
                        new ItemListPosition(listView.getFirstVisiblePosition(),
                                listView.getChildAt(0).getTop()) : null);
    }
}
