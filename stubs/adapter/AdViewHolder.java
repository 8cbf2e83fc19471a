package adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;

/** Part of the ad stand-in: the native-ad row. The stand-in never loads an ad, so no row fills. */
public class AdViewHolder extends RecyclerView.ViewHolder {

    public AdViewHolder(View itemView) {
        super(itemView);
    }

    public View getAdView() {
        return itemView;
    }

    public static void populateAdView(NativeAd ad, View adView) {
    }
}
