/*
 * Presents the purchase screen: a toolbar, a list of feature rows and buttons to buy or cancel.
 * onCreate builds the ValueSpec rows, hands them to FeatureListAdapter and, one second later,
 * smooth-scrolls the list to its last row. The OK button starts a purchase through startPurchase
 * inherited from BaseBillingActivity, and managesGui returns false to that base class.
 */
package com.zensalin.screenrecorder.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.billing.BaseBillingActivity;

import adapter.FeatureListAdapter;
import app.model.ValueSpec;

public class StoreItemDetailActivity extends BaseBillingActivity {

    private void onCancelClick(View v) {
        finish();
    }

    private void onOkClick(View v) {
        // The "inapp" type asks the billing flow for a one-time product rather than a
        // subscription.
        startPurchase("123screenrecorder", "inapp");
    }

    @Override
    protected boolean managesGui() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_item_store);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.iab_activity_title);
        }
        // Cancel only closes the screen; OK starts the purchase and leaves the screen open.
        findViewById(R.id.cancelButton).setOnClickListener(this::onCancelClick);
        findViewById(R.id.okButton).setOnClickListener(this::onOkClick);
        ListView listView = (ListView) findViewById(R.id.listView);
        // Each of the 16 rows holds a label and two flags read by FeatureListAdapter: the first
        // flag is false for the no-ads, GIF, draw-on-screen and magic-button rows, and the second
        // is true in every row. Those last three rows also carry a tutorial message and a tutorial
        // link string.
        ValueSpec[] featureArr = new ValueSpec[]{
                        new ValueSpec(getString(R.string.feature_name_no_time_limit), true, true),
                        new ValueSpec(getString(R.string.feature_name_no_watermark), true, true),
                        new ValueSpec(getString(R.string.feature_name_pause_resume), true, true),
                        new ValueSpec(getString(R.string.subtitle), true, true),
                        new ValueSpec(getString(R.string.feature_name_audio_recording), true, true),
                        new ValueSpec(getString(R.string.feature_name_replace_audio), true, true),
                        new ValueSpec(getString(R.string.feature_name_show_logo), true, true),
                        new ValueSpec(getString(R.string.feature_name_show_touches), true, true),
                        new ValueSpec(getString(R.string.feature_name_countdown), true, true),
                        new ValueSpec(getString(R.string.feature_name_no_ads), false, true),
                        new ValueSpec(getString(R.string.feature_name_extract_frame), true, true),
                new ValueSpec(getString(R.string.feature_name_gif), false, true, getString(R.string.dialog_tutorial_msg_gif_converter), getString(R.string.tut_link_gif_convert)),
                        new ValueSpec(getString(R.string.feature_name_trim_cut), true, true),
                new ValueSpec(getString(R.string.feature_name_draw_on_screen), false, true, getString(R.string.dialog_tutorial_msg_draw_on_screen), getString(R.string.tut_link_draw_on_screen)),
                        new ValueSpec(getString(R.string.feature_name_facecam), true, true),
                new ValueSpec(getString(R.string.feature_name_magic_button), false, true, getString(R.string.dialog_tutorial_msg_magic), getString(R.string.tut_link_magic_button))
        };
        listView.setAdapter(new FeatureListAdapter(this, featureArr));

        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // featureArr.length - 1 is the last index, 15 for these 16 rows.
                listView.smoothScrollToPosition(featureArr.length - 1);
            }
        }, 1000);
    }
}
