/*
 * Obtains the runtime permissions and the screen-capture grant, then starts either the screenshot
 * service or the recording service and closes itself. onCreate reads the livestream URL and the
 * captureScreen flag from the launching intent and asks PermissionUtils to check or request
 * permissions. When that returns true the capture grant is requested at once; otherwise
 * onRequestPermissionsResult with code 7889 continues the same path once every result is granted.
 * The grant comes either from the one stored in App or from the system consent dialog, and
 * onActivityResult stores it, launches the service and finishes.
 */
package com.zensalin.screenrecorder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalin.screenrecorder.App;
import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.service.CaptureScreenService;
import com.zensalin.screenrecorder.service.ScreenRecorderService;

import app.fragment.RecorderSettingsFragment;
import app.model.IntentRequest;
import app.dialog.PermissionUtils;

public class RequestPermissionActivity extends AppCompatActivity {

    /**
     * Passed to the recording service as the "url" extra; null when the launching intent has no
     * "livestream" extra.
     */
    private String liveStreamUrl;
    /**
     * Chooses which service launchService starts: true for a screenshot through
     * CaptureScreenService, false for recording through ScreenRecorderService.
     */
    private boolean captureScreen = false;

    /**
     * Any exception, for example from looking up the projection service or starting the consent
     * activity, is shown as a toast and closes the activity, so it does not stay open waiting for
     * a result that will not come.
     */
    private void requestCapturePermission() {
        try {
            IntentRequest req = App.getInstance().getIntentRequest();
            // A stored grant is replayed through onActivityResult with request code 99, so both
            // paths share the same launch-and-finish logic. The stored result code is only ever
            // RESULT_OK.
            if(req != null) { // reuse the stored projection result
                this.onActivityResult(99, req.resultCode, req.intent);
            } else {
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // The consent dialog's answer comes back to onActivityResult with the same request
                // code 99.
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 99);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(RequestPermissionActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * resultCode and data are used only on the recording path; the screenshot path starts
     * CaptureScreenService without them.
     */
    private void launchService(int resultCode, Intent data) {
        if(captureScreen) {
            Intent intent = new Intent(this, CaptureScreenService.class);
            intent.setAction("CAPTURE_SCREENSHOT");
            // From Android O on, a service started this way must be started as a foreground
            // service, and that service then has to call startForeground shortly after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            Intent intent = new Intent(this, ScreenRecorderService.class);
            intent.putExtra("command", 1);
            intent.setAction("com.zensalin.screenrecorder.action.RECORD");
            intent.putExtra("recordingActionType", 99);
            intent.putExtra("SCREEN_RECORDER_RESULT_CODE", resultCode);
            intent.putExtra("url", liveStreamUrl);
            // Copies every extra of the projection result intent into the service intent, next to
            // the result code stored above.
            intent.putExtras(data);
            startService(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK) {
                // Saving the grant in App lets later calls of requestCapturePermission, and
                // ScreenCaptureImageActivity, skip the consent dialog.
                App.getInstance().setIntentRequest(resultCode, data);
                launchService(resultCode, data);
            } else {
                //user denied permission to record
                RecorderSettingsFragment.stopOverlayServices(this);
            }
        }

        // The activity finishes after every result, including request codes other than 99.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are optional: a missing "livestream" leaves the URL null and a missing
        // "captureScreen" means recording.
        if(getIntent() != null) {
            liveStreamUrl = getIntent().getStringExtra("livestream");
            captureScreen = getIntent().getBooleanExtra("captureScreen", false);
        }

        // When this returns false nothing more happens here; only onRequestPermissionsResult with
        // code 7889 continues the flow.
        if(PermissionUtils.checkAndRequestPermissions(this)) {
            requestCapturePermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 7889:
            {
                boolean allGranted = true;
                // A null or empty result array leaves allGranted true, so the flow still moves on
                // to the capture request.
                if(grantResults != null) {
                    for(int i = 0 ; i < grantResults.length ; i ++) {
                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                }

                if (allGranted) {
                    requestCapturePermission();
                }  else {
                    // The toast is guarded so a failure to show it cannot keep finish from
                    // running.
                    try {
                        Toast.makeText(getApplicationContext(), getString(R.string.permission_not_granted), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finish();
                }
                return;
            }


        }
    }
}
