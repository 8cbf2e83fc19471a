/*
 * Static Android helpers: a center-crop image matrix, an app restart through a delayed alarm,
 * dp-to-pixel conversion and icon sizing, a prefixed device identifier, opening a store listing,
 * and wired headset detection. They are independent except that getIconSizePx converts its dp size
 * through dpToPx. restartApp and openStoreListing log or print their failures instead of throwing.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.zensalin.screenrecorder.activity.MainActivity;

import logging.Logger;

public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();
    private static final float ICON_SIZE = 48f;


    /**
     * Translates first so the drawable's center sits on the view's center, then scales about that
     * center by the larger ratio so the image covers the view and overflow is cropped evenly. For
     * a 100x100 view and a 50x200 drawable, scale is max(2, 0.5) = 2 and the offset is (25, -50),
     * giving a centered 100x400 image.
     */
    public static Matrix centerCropMatrix(float viewWidth, float viewHeight, float drawableWidth, float drawableHeight) {
        float scale = Math.max(viewWidth / drawableWidth, viewHeight / drawableHeight);

        Matrix matrix = new Matrix();

        matrix.postTranslate((viewWidth - drawableWidth) / 2, (viewHeight - drawableHeight) / 2);
        matrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
        return matrix;
    }

    /**
     * Schedules the launch activity to start 100 ms later through AlarmManager, then ends the
     * current instance so the alarm brings up a fresh one. A null context, package manager or
     * launch intent, or any exception, is only logged.
     */
    public static void restartApp(Context context, boolean activityOnly) {
        try {
            //check if the context is given
            if (context != null) {
                //fetch the packagemanager so we can get the default launch activity
                // (you can replace this intent with any other activity if you want
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    //check if we got the default launch activity
                    //(if not activity is null)
                    Intent mStartActivity = pm.getLaunchIntentForPackage(context.getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        int mPendingIntentId = 223344;
                        PendingIntent mPendingIntent = PendingIntent
                                .getActivity(context, mPendingIntentId, mStartActivity,
                                        PendingIntent.FLAG_CANCEL_CURRENT);

                        //Set the mPendingIntent to launch the default activity
                        // 100ms from NOW
                        AlarmManager mgr
                                = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC,
                                System.currentTimeMillis() + 100, mPendingIntent);

                        //kill the application
                        if ((context instanceof Activity && activityOnly) || (context instanceof MainActivity)) {
                            ((Activity) context).finish();
                        } else {
                            // Reached unless the context is an Activity with activityOnly set, or
                            // a MainActivity; those cases only finish the Activity, and the alarm
                            // relaunches either way.
                            System.exit(0);
                        }
                    } else {
                        Logger.error(TAG, "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Logger.error(TAG, "Was not able to restart application, PM null");
                }
            } else {
                Logger.error(TAG, "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Logger.error(TAG, "Was not able to restart application");
        }
    }

    /**
     * Adds 0.5 before the int cast to round to the nearest pixel: at density 1.5, 3 dp gives 4.5 +
     * 0.5 = 5 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (valueInDp * metrics.density + 0.5);
    }

    /**
     * Size strings "0.3", "0.25" and "0.2" map to 96, 72 and 64 dp; null, empty or any other
     * string gives 48 dp.
     */
    public static float getIconSizePx(Context context, String originalSize) {
        float size;
        if (originalSize == null || originalSize.length() <= 0) {
            size = ICON_SIZE;
        } else {
            if ("0.3".equalsIgnoreCase(originalSize)) {
                size = 2 * ICON_SIZE;
            } else if ("0.25".equalsIgnoreCase(originalSize)) {
                size = 1.5f * ICON_SIZE;
            } else if ("0.2".equalsIgnoreCase(originalSize)) {
                size = 64f;
            } else {
                size = ICON_SIZE;
            }
        }
        return dpToPx(context, size);
    }

    /**
     * The prefix records the source: "01" plus ANDROID_ID when present, else "02" plus
     * Build.SERIAL, else a fixed string; the result is also debug-logged.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String serialNumber = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            serialNumber = Build.SERIAL;

        String deviceId;
        if (androidId != null) {
            deviceId = "01" + androidId;

        } else if (serialNumber != null) {
            deviceId = "02" + serialNumber;
        } else {
            deviceId = "0123456789";
        }

        Logger.debug(TAG, "deviceId=" + deviceId);

        return deviceId;
    }

    /**
     * Tries the store app's own URI scheme first and, if no activity handles it, the store's web
     * page so a browser can open it; if that fails too, nothing opens.
     */
    public static void openStoreListing(Context context, String packageName, boolean isAndroid) {
        try {
            String strUri = isAndroid ? "market://details?id=" : "amzn://apps/android?p=";
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(strUri + packageName)));
        }
        catch (android.content.ActivityNotFoundException anfe) {
            try {
                String strUri = isAndroid ? "http://play.google.com/store/apps/details?id="
                        : "http://www.amazon.com/gp/mas/dl/android?p=";
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(strUri + packageName)));
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts only wired headphones and headsets; below API 23, where getDevices is unavailable, it
     * always returns false.
     */
    @SuppressLint("WrongConstant")
    public static boolean isHeadsetConnected(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo deviceInfo: devices) {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    return true;
                }
            }
        }
        return false;
    }
}
