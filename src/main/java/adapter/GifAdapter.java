/*
 * Shows GIF file entries in a grid. Each file is loaded with Glide into a recycled cell, and a
 * tick overlay is toggled from the entry's ticked flag. A constructor switch decides whether Glide
 * may use its disk and memory caches.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zensalin.screenrecorder.R;

import java.util.List;

import com.bumptech.glide.Glide;
import app.model.FileEntry;

/**
 * Grid of GIF files. The tick shows for entries whose ticked flag is set.
 */
public class GifAdapter extends ArrayAdapter<FileEntry> {

    private LayoutInflater inflater;
    /**
     * The initial value is always overwritten by the constructor argument.
     */
    private boolean cacheEnabled = true;
    public GifAdapter(Context context, List<FileEntry> list, boolean caching) {
        super(context, R.layout.item_gif, list);
        inflater = LayoutInflater.from(context);
        cacheEnabled = caching;
    }

    private class GifViewHolder {
        ImageView gif;
        ImageView ticked;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        GifViewHolder holder;
        if(view == null) {
            view = inflater.inflate(R.layout.item_gif, parent, false);
            holder = new GifViewHolder();
            holder.gif = view.findViewById(R.id.gifView);
            holder.ticked = view.findViewById(R.id.tickedView);
            view.setTag(holder);
        } else {
            holder = (GifViewHolder) view.getTag();
        }

        final FileEntry gifInfo = getItem(position);
        if (cacheEnabled) {
            Glide.with(getContext()).load(gifInfo.file).into(holder.gif);
        } else {
            Glide
                    .with(getContext())
                    .load(gifInfo.file)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(holder.gif);
        }
        if (gifInfo.ticked) {
            holder.ticked.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a hidden tick takes no layout space.
            holder.ticked.setVisibility(View.GONE);
        }
        return view;
    }
}
