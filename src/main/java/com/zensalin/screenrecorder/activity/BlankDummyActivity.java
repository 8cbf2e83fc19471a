/*
 * Shows an empty layout with a custom transition and closes itself 200 ms later, playing the same
 * transition on the way out.
 */
package com.zensalin.screenrecorder.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.zensalin.screenrecorder.R;

public class BlankDummyActivity extends Activity {
    /**
     * The Handler is created during onCreate on the UI thread, so it uses that thread's looper and
     * finish runs there.
     */
    private void finishDelayed() {
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                BlankDummyActivity.this.finish();
            }
        }, 200L);
    }

    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.animation_localization_activity_transition_in, R.anim.animation_localization_activity_transition_out);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.animation_localization_activity_transition_in, R.anim.animation_localization_activity_transition_out);
        this.setContentView(R.layout.activity_blank_dummy);
        this.finishDelayed();
    }
}
