/*
 * Shows a store detail screen that lists features and lets the user buy or leave. onCreate sets up
 * the toolbar. It wires a cancel button that closes the screen and an OK button that builds a
 * purchase item and hands it to startPurchase from BaseStoreActivity. It then fills a list from a
 * fixed feature array and, after a second, scrolls that list to its end.
 */
package com.zensalin.screenrecorder;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.zensalin.screenrecorder.adapter.FeatureListAdapter;
import com.zensalin.screenrecorder.model.FeatureItem;
import com.zensalin.screenrecorder.model.PurchaseItem;

public class StoreItemDetailActivity extends BaseStoreActivity {
    @Override
    protected boolean isProEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_item_store);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar from the layout becomes the support action bar, so getSupportActionBar below
        // returns it; the null check still guards the case of no bar.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.m(true);
            actionBar.r(R.string.iab_activity_title);
        }

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new purchase item is built on every click with a fixed product ID and price;
                // the purchase flow itself is left to startPurchase in the base class.
                PurchaseItem purchaseItem = new PurchaseItem();
                purchaseItem.setProductId("123screenrecorder");
                purchaseItem.setPrice(1.5f);
                startPurchase(purchaseItem);
            }
        });
        final ListView listView = (ListView) findViewById(R.id.listView);

        // Sixteen entries are shown in this order. Four pass false as the second flag (no ads,
        // GIF, draw on screen, magic button), and the last three of those also pass two more
        // string resources through the five-argument constructor.
        final FeatureItem[] features = new FeatureItem[]{
                new FeatureItem(getString(R.string.feature_name_no_time_limit), true, true),
                new FeatureItem(getString(R.string.feature_name_no_watermark), true, true),
                new FeatureItem(getString(R.string.feature_name_pause_resume), true, true),
                new FeatureItem(getString(R.string.subtitle), true, true),
                new FeatureItem(getString(R.string.feature_name_audio_recording), true, true),
                new FeatureItem(getString(R.string.feature_name_replace_audio), true, true),
                new FeatureItem(getString(R.string.feature_name_show_logo), true, true),
                new FeatureItem(getString(R.string.feature_name_show_touches), true, true),
                new FeatureItem(getString(R.string.feature_name_countdown), true, true),
                new FeatureItem(getString(R.string.feature_name_no_ads), false, true),
                new FeatureItem(getString(R.string.feature_name_extract_frame), true, true),
                new FeatureItem(getString(R.string.feature_name_gif), false, true, getString(R.string.dialog_tutorial_msg_gif_converter), getString(R.string.tut_link_gif_convert)),
                new FeatureItem(getString(R.string.feature_name_trim_cut), true, true),
                new FeatureItem(getString(R.string.feature_name_draw_on_screen), false, true, getString(R.string.dialog_tutorial_msg_draw_on_screen), getString(R.string.tut_link_draw_on_screen)),
                new FeatureItem(getString(R.string.feature_name_facecam), true, true),
                new FeatureItem(getString(R.string.feature_name_magic_button), false, true, getString(R.string.dialog_tutorial_msg_magic), getString(R.string.tut_link_magic_button)),
        };
        listView.setAdapter(new FeatureListAdapter(this, features));

        // features.length - 1 is 15 for the sixteen entries, which is the last row. The 1000 ms
        // delay lets the list first appear at the top and then scroll down.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(features.length - 1);
            }
        }, 1000);
    }
}
