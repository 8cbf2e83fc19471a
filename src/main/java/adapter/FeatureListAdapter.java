/*
 * Binds each feature spec to a table row showing its name, a tick in each version column whose
 * flag is set, and an info icon. Tapping the icon opens a dialog with the spec's tutorial text and
 * link. Rows reuse a holder cached in the view's tag and alternate between two grey backgrounds.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensalin.screenrecorder.R;

import app.dialog.DialogFactory;
import app.model.ValueSpec;

/**
 * Two-column feature table: the free column ticks the free version's features and the pro column
 * the pro version's.
 */
public class FeatureListAdapter extends ArrayAdapter<ValueSpec> {

    private LayoutInflater inflater;
    public FeatureListAdapter(Context context, ValueSpec[] values) {
        super(context, R.layout.item_feature, values);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private class FeatureViewHolder {
        TextView name;
        ImageView freeIcon;
        ImageView proIcon;
        View infoIcon;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        FeatureViewHolder holder;
        if(view == null) {
            view = inflater.inflate(R.layout.item_feature, parent, false);
            holder = new FeatureViewHolder();
            holder.name = view.findViewById(R.id.featureNameView);
            holder.freeIcon = view.findViewById(R.id.freeView);
            holder.proIcon = view.findViewById(R.id.proView);
            holder.infoIcon = view.findViewById(R.id.infoView);
            view.setTag(holder);
        } else {
            holder = (FeatureViewHolder) view.getTag();
        }

        final ValueSpec spec = getItem(position);
        holder.name.setText(spec.name);
        if (spec.free) {
            holder.freeIcon.setImageResource(R.drawable.ic_ticked);
            // The info icon is only shown for features the free version lacks that have a tutorial
            // text.
            holder.infoIcon.setVisibility(View.INVISIBLE);
        } else {
            // Resource id 0 clears the image, so a recycled row does not keep a tick from an
            // earlier feature.
            holder.freeIcon.setImageResource(0);
            // Both a null and an empty tutorial text hide the icon.
            if (spec.tutorialText != null && spec.tutorialText.length() > 0) {
                holder.infoIcon.setVisibility(View.VISIBLE);
            } else {
                holder.infoIcon.setVisibility(View.INVISIBLE);
            }
        }
        if (spec.pro) {
            holder.proIcon.setImageResource(R.drawable.ic_ticked);
        } else {
            holder.proIcon.setImageResource(0);
        }
        // The listener is replaced on every bind, so it uses this row's current spec rather than a
        // spec from before the row was recycled.
        holder.infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spec.tutorialText != null && spec.tutorialText.length() > 0) {
                    try {
                        Context context = getContext();
                        DialogFactory.createInfoDialog(context, spec.tutorialText, spec.tutorialLink).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Even positions get the lighter grey and odd positions the darker one. For example,
        // position 0 is #6e6e6e and position 1 is #5c5c5c.
        String colorString = (position % 2 == 0)? "#6e6e6e" : "#5c5c5c";
        view.setBackgroundColor(Color.parseColor(colorString));
        return view;
    }
}
