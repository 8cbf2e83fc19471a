/*
 * Turns each FileItem of the list into a row view inflated from item_file, reusing a recycled row
 * when one is given, setting the name from the item and choosing where the icon comes from by the
 * form of the item's icon string.
 */
package adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabetor.library.R;
import com.quabetor.library.model.FileItem;

import java.io.File;
import java.util.ArrayList;

import utils.FileUtils;

/**
 * Rows of the file picker: the item's icon and name.
 */
public class FileItemAdapter extends ArrayAdapter<FileItem> {
    private final LayoutInflater inflater;

    public FileItemAdapter(Context context, ArrayList<FileItem> items) {
        super(context, R.layout.item_file, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_file, parent, false);
        FileItem item = getItem(position);
        ImageView iconView = view.findViewById(R.id.iconView);
        String icon = item.getIcon();
        // The icon string has three forms: null clears the image, DRAWABLE_PREFIX followed by a
        // decimal resource id loads that resource, and anything else is read as a file path; a
        // non-numeric tail after the prefix throws NumberFormatException.
        if (icon == null) {
            iconView.setImageDrawable(null);
        } else if (icon.startsWith(FileUtils.DRAWABLE_PREFIX)) {
            iconView.setImageResource(Integer.parseInt(icon.substring(FileUtils.DRAWABLE_PREFIX.length())));
        } else {
            iconView.setImageURI(Uri.fromFile(new File(icon)));
        }
        ((TextView) view.findViewById(R.id.nameView)).setText(item.getName());
        return view;
    }
}
