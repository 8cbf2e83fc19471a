/*
 * Builds ACTION_SEND mail intents: sendEmail sets recipients, subject and body, then starts the
 * intent and logs any failure. The two helpers build the same diagnostic body from the app version
 * and device details and differ only in recipient and subject.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class EmailIntents {

    /**
     * The message/rfc822 type asks for apps that handle mail. Recipients are added only when the
     * array has at least one entry, so null or empty leaves the To field to the user.
     */
    public static void sendEmail(Activity activity, String[] toArray, String subject, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if (toArray != null && toArray.length > 0)
            intent.putExtra(Intent.EXTRA_EMAIL, toArray);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // With no app able to handle the intent, startActivity throws, and this is logged instead
        // of crashing.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the package lookup fails the version stays "", giving the line "Application Version: ".
     * The type line ends with three newlines to separate the device details, and the OS line has
     * no trailing newline.
     */
    public static void sendFeedbackEmail(Activity activity) {
        String[] TO = {"feedback@app.example"};
        String appVersion = "";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionApp = "Application Version: " + appVersion + "\n";
        String typeApp = "Application Type: 123 Screen Recorder\n\n\n";
        String manufacturer = "Device Manufacturer: " + Build.MANUFACTURER + "\n";
        String model = "Device Model: " + Build.MODEL + "\n";
        String osVersion = "Device OS Name & Version: Android " + Build.VERSION.RELEASE;
        String content = versionApp + typeApp + manufacturer + model + osVersion;
        sendEmail(activity, TO, "Feedback", content);
    }

    /**
     * Builds the same body as sendFeedbackEmail; only the recipient and the subject differ.
     */
    public static void sendTranslateEmail(Activity activity) {
        String[] TO = {"translate@app.example"};
        String appVersion = "";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionApp = "Application Version: " + appVersion + "\n";
        String typeApp = "Application Type: 123 Screen Recorder\n\n\n";
        String manufacturer = "Device Manufacturer: " + Build.MANUFACTURER + "\n";
        String model = "Device Model: " + Build.MODEL + "\n";
        String osVersion = "Device OS Name & Version: Android " + Build.VERSION.RELEASE;
        String content = versionApp + typeApp + manufacturer + model + osVersion;
        sendEmail(activity, TO, "Translate language", content);
    }
}
