/*
 * Shows a blank layout and closes itself 200 ms later, playing the same custom transition
 * animation on open and on close.
 */
package com.zensalin.screenrecorder;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class BlankDummyActivity extends Activity {

    private void finishDelayed() {
        // The Handler is created on the UI thread in onCreate, so the delayed finish runs on that
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 200);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.animation_localization_activity_transition_in, R.anim.animation_localization_activity_transition_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.animation_localization_activity_transition_in, R.anim.animation_localization_activity_transition_out);
        setContentView(R.layout.activity_blank_dummy);
        finishDelayed();
    }
}
