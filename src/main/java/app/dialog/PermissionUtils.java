/*
 * Checks and requests the storage, camera and audio recording permissions plus overlay access. A
 * static list of four permission items is filled lazily by initPermissionList, refreshed by
 * updatePermissionStates, and turned into a request array by checkAndRequestPermissions, which
 * shows a policy dialog before asking. Overlay access is tested through Settings on Android M and
 * later or through a reflective AppOpsManager query otherwise, and the remaining helpers send the
 * user to system settings screens.
 */
package app.dialog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.zensalin.screenrecorder.App;
import com.zensalin.screenrecorder.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;

public class PermissionUtils {

    /**
     * Shared by every method here; null until initPermissionList runs, and the granted flags are
     * only current right after updatePermissionStates.
     */
    public static ArrayList<PermissionItem> permissions;

    public static class PermissionItem {
        public String name;
        public String rationale;
        /**
         * Stays false until updatePermissionStates sets it.
         */
        public boolean granted;

        public PermissionItem(String name, String rationale) {
            this.name = name;
            this.rationale = rationale;
        }
    }

    /**
     * Below Lollipop overlays are treated as allowed, and a NoSuchMethodError from
     * Settings.canDrawOverlays falls back to the reflective check.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return Settings.canDrawOverlays(context);
            } else {
                return canDrawOverlaysUsingReflection(context);
            }
        } catch (NoSuchMethodError ignored) {
            return canDrawOverlaysUsingReflection(context);
        }
    }

    /**
     * Looks up checkOp(int, int, String) by reflection and calls it with the op code, the calling
     * uid and this package name; only MODE_ALLOWED yields false being avoided, i.e. true. Any
     * exception, including a missing method or a null result failing to unbox, also makes it
     * return true.
     */
    private static boolean canDrawOverlaysUsingReflection(Context context) {
        Logger.debug("PermissionUtils", "canDrawOverlaysUsingReflection");
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

            Class cls = AppOpsManager.class;
            Class[] args = new Class[3];
            args[0] = int.class;
            args[1] = int.class;
            args[2] = String.class;
            Method dispatchMethod = cls.getMethod("checkOp", args);

            //AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
            Object[] args2 = new Object[3];
            args2[0] = 24;
            args2[1] = Binder.getCallingUid();
            args2[2] = context.getApplicationContext().getPackageName();
            Integer mode = (Integer) dispatchMethod.invoke(manager, args2);
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ignored) {
            // assume allowed when the check itself fails
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkAndRequestPermissions(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        initPermissionList(activity);
        updatePermissionStates();
        // Captured before the dialog opens, so onOk requests exactly the permissions missing at
        // this point; the helper never returns null, only an empty array.
        final String[] notGrantedPermissions = getNotGrantedPermissions(permissions);
        if (notGrantedPermissions != null && notGrantedPermissions.length > 0) {
            try {
                DialogFactory.createPolicyDialog(activity, new DialogFactory.PolicyListener() {
                    @Override
                    public void onSkip() {
                        try {
                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.permission_not_granted), Toast.LENGTH_LONG).show();
                            // Declining sends the user to this app's details settings and finishes
                            // the activity, even when that screen fails to open.
                            openAppSettingsAndFinish(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onOk(boolean skipPolicyInFuture) {
                        initPermissionList(activity);
                        activity.requestPermissions(notGrantedPermissions, 7889);
                    }
                }).show();
                // The flag is written with a synchronous commit as soon as the dialog is shown,
                // whatever the user then chooses.
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .edit()
                        .putBoolean("shown_policy", true)
                        .commit();
            } catch (Throwable th) {
                // Any failure while building or showing the dialog is printed, and the method
                // still reports false.
                th.printStackTrace();
            }
            return false;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void updatePermissionStates() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Uses the application context so it can run without an activity; the list is created
        // first if needed.
        Context context = App.getContext();
        initPermissionList(context);
        for (PermissionItem permissionItem : permissions) {
            permissionItem.granted = context.checkSelfPermission(permissionItem.name) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Fills the list only when it is null or empty, so the rationale strings come from whichever
     * context first triggered it and later calls keep the existing items and their granted flags.
     */
    private static void initPermissionList(Context context) {
        if (permissions == null || permissions.size() == 0) {
            permissions = new ArrayList<>();
            permissions.add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getString(R.string.permission_write_ex_storage)));
            permissions.add(new PermissionItem(Manifest.permission.READ_EXTERNAL_STORAGE, context.getString(R.string.permission_read_ex_storage)));
            permissions.add(new PermissionItem(Manifest.permission.CAMERA, context.getString(R.string.permission_camera)));
            permissions.add(new PermissionItem(Manifest.permission.RECORD_AUDIO, context.getString(R.string.permission_record_audio)));
        }
    }

    /**
     * Keeps list order; returns an empty array when every item is granted.
     */
    private static String[] getNotGrantedPermissions(ArrayList<PermissionItem> list) {
        List<String> permissions = new ArrayList();
        for (PermissionItem permission : list) {
            if (!permission.granted) {
                permissions.add(permission.name);
            }
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    private static void openAppSettingsAndFinish(Activity activity) {
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri
                    .fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        activity.finish();
    }

    /**
     * Returns false only when the settings screen could not be opened; true covers below M,
     * overlay already allowed, and settings opened, so true does not mean access is granted.
     */
    public static boolean openAppSettingsIfNoOverlay(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canDrawOverlays(activity)) {
            try {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri
                        .fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Opens the overlay permission screen for this package with startActivityForResult, so the
     * answer comes back under requestCode; the return value follows the same rule as
     * openAppSettingsIfNoOverlay.
     */
    public static boolean requestOverlayPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canDrawOverlays(activity)) {
            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

}
