/*
 * A RecyclerView adapter that shows one image per path string. Each image is loaded with Glide
 * into a row inflated from the image item layout. The path list is kept by reference, so changes
 * to it need a matching notify call before the view reflects them.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zensalin.screenrecorder.R;

import java.util.List;

import com.bumptech.glide.Glide;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder> {

    private List<String> paths;
    private Context context;

    public ImageListAdapter(Context context, List<String> paths) {
        this.paths = paths;
        this.context = context;
    }

        @Override
        public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
            String imagePath = paths.get(position);

                // Each bind starts a new Glide load into the holder's view, which replaces any
                // load still pending for that recycled view.
                Glide.with(context).load(imagePath).into(holder.imageView);
        }

        @NonNull
        @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Every row is an image, so the count equals the number of paths.
            return paths.size();
        }

        /**
         * Looks up the image view once per holder, when the holder is created, so binds only load
         * into it.
         */
        public static class ImageViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;

            public ImageViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView);
            }
        }

}
