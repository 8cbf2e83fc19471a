/*
 * Lists recorded videos in a RecyclerView and, when ads are supplied, interleaves native ad rows
 * among them. With a non-empty ad list, every position divisible by 10 is an ad row and every
 * other position maps back to a video index. Ads are handed out round-robin and remembered per
 * position, so a row keeps its ad when rebound. Video rows show a thumbnail, a trimmed file name,
 * the resolution, the duration and the size. Their buttons open the editor or the player for a
 * result, or pass the video to the more-click listener.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.activity.EditVideoActivity;
import com.zensalin.screenrecorder.activity.MainActivity;
import com.zensalin.screenrecorder.activity.VideoPlayerActivity;
import com.google.android.gms.ads.nativead.NativeAd;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import app.fragment.BaseFragment;
import com.bumptech.glide.Glide;
import app.model.MediaInfo;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<MediaInfo> videos;
    private BaseFragment fragment;
    private Context context;
    private OnMoreClickListener listener;
    private LayoutInflater inflater;
    private List<NativeAd> ads;
    /**
     * The ad chosen for each ad-row position. It is filled lazily in onBindViewHolder and never
     * cleared, so each position keeps its ad.
     */
    private HashMap<Integer, NativeAd> adViews = new HashMap<>();
    /**
     * Index of the last ad handed out. Starting at -1 means the first ad row gets index 0.
     */
    private int adIndex = -1;

    public VideoListAdapter(BaseFragment fragment, List<MediaInfo> videos, List<NativeAd> adViews) {
        context = fragment.getActivity();
        this.fragment = fragment;
        inflater = LayoutInflater.from(context);
        this.ads = adViews;
        this.videos = videos;
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        ViewGroup layout;
        ImageView thumbnail;
        TextView filePath;
        TextView resolution;
        TextView duration;
        TextView size;
        View manageButton;
        View moreButton;
        View checkboxLayout;
        CheckBox checkBox;

        VideoViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.videoLayout);
            thumbnail = view.findViewById(R.id.thumbnail);
            filePath = view.findViewById(R.id.file_path);
            resolution = view.findViewById(R.id.tv_resolution);
            duration = view.findViewById(R.id.tv_duration);
            size = view.findViewById(R.id.tv_size);
            manageButton = view.findViewById(R.id.btn_manage_video);
            moreButton = view.findViewById(R.id.btn_more);
            checkboxLayout = view.findViewById(R.id.layout_checkbox_choose_item);
            checkBox = view.findViewById(R.id.checkbox_choose_item);
        }
    }

    private void openEditor(MediaInfo videoInfo, View v) {
        Intent i = new Intent(context, EditVideoActivity.class);
        i.putExtra("filePath", videoInfo.filePath);
        i.putExtra("fromClsSrc", MainActivity.class.getName());
        // Request code 999 marks an editor result, while the player uses 1000, so the fragment can
        // tell the two apart.
        fragment.startActivityForResult(i, 999);
    }

    private void onMoreClicked(VideoViewHolder viewHolder, MediaInfo videoInfo, View view) {
        if(listener != null) {
            listener.onMoreClick(viewHolder.moreButton, videoInfo);
        }
    }

    private void openPlayer(MediaInfo videoInfo, View v) {
        Intent i = new Intent(context, VideoPlayerActivity.class);
        i.putExtra("videoPath", videoInfo.filePath);
        i.putExtra("fromClsSrc", MainActivity.class.getName());
        fragment.startActivityForResult(i, 1000);
    }

    /**
     * With no listener set, the more button does nothing.
     */
    public void setListener(OnMoreClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (ads == null || ads.size() <= 0) {
            return videos.size();
        } else {
            // One ad row leads each block of nine videos. For example, 25 videos give 25 + 2 + 1
            // = 28 rows, with ads at 0, 10 and 20, and 19 videos give 19 + 2 + 1 = 22.
            return videos.size() + (videos.size() - 1) / 9 + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With no ads, every row is a video of type 0.
        if (ads == null || ads.size() <= 0) {
            return 0;
        } else {
            // Matches getItemCount: with ads present, positions 0, 10, 20 and so on are ad rows.
            if (position % 10 == 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            NativeAd ad = null;
            if (ads != null && ads.size() > 0) {
                ad = adViews.get(position);
                if (ad == null) {
                    // For example, with two ads and rows bound in the order 0, 10, 20, they get
                    // ads 0, 1 and 0. Rebinding row 10 later reuses its stored ad instead of
                    // advancing the index.
                    adIndex ++;
                    if (adIndex >= ads.size() || adIndex < 0) {
                        adIndex = 0;
                    }
                    ad = ads.get(adIndex);
                    adViews.put(position, ad);
                }
            }
            if (ad != null) {
                AdViewHolder.populateAdView(ad
                        , ((AdViewHolder)holder).getAdView());
            }
        } else {
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            // return only video info
            if (ads != null && ads.size() > 0) {
                // Subtracts the ad rows at or before this position. Position 15 has ads at 0 and
                // 10, so it maps to 15 - 1 - 1 = 13, and positions 1 to 9 map to videos 0 to 8.
                position = position - position / 10 - 1;
            }
            // An out-of-range result is clamped to the last video instead of reading past the
            // list.
            if (position >= videos.size()) {
                position = videos.size() - 1;
            }
            final MediaInfo videoInfo = videos.get(position);
            if (videoInfo != null) {
                File file = new File(videoInfo.filePath);
                Glide.with(context).load(file).into(viewHolder.thumbnail);
                String name = file.getName();
                // Drops the last four characters, which for a name like clip.mp4 removes the dot
                // and the three-letter extension. Names of four characters or fewer are shown
                // whole.
                if (name.length() > 4) {
                    viewHolder.filePath.setText(name.substring(0, name.length() - 4));
                } else {
                    viewHolder.filePath.setText(name);
                }
                viewHolder.resolution.setText(videoInfo.resolution);
                viewHolder.duration.setText(videoInfo.durationText);
                viewHolder.size.setText(videoInfo.fileSize);
                // Listeners are set again on every bind, so they capture this row's video after
                // the holder has been recycled.
                viewHolder.manageButton.setOnClickListener(v -> openEditor(videoInfo, v));
                viewHolder.moreButton.setOnClickListener(v -> onMoreClicked(viewHolder, videoInfo, v));
                viewHolder.layout.setOnClickListener(v -> openPlayer(videoInfo, v));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Type 1 rows get the native ad layout and an AdViewHolder, which onBindViewHolder casts
        // back to fill in the ad.
        if (viewType == 1) {
            // Ad
            view = inflater.inflate(R.layout.google_native_ad, parent, false);
            return new AdViewHolder(view);
        } else {
            // content
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_video_view, parent, false);
            return new VideoViewHolder(view);
        }
    }

    /**
     * Callback for the more button; it receives the more button itself and the row's video.
     */
    public interface OnMoreClickListener {
        void onMoreClick(View view, MediaInfo videoInfo);
    }
}
