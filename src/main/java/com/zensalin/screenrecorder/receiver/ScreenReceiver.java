/*
 * Listens for the screen turning off and answers by starting ScreenRecorderService with the RECORD
 * action and a recordingActionType extra of 96; every other broadcast action is ignored.
 */
package com.zensalin.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zensalin.screenrecorder.service.ScreenRecorderService;

/**
 * Stops the recording when the screen goes off.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            context.startService(new Intent("com.zensalin.screenrecorder.action.RECORD", null, context, ScreenRecorderService.class)
                    .putExtra("recordingActionType", 96));
        }
    }
}
