/*
 * Runs the whole launch in one method: build the launcher intent, add the parsed extras, load the
 * activity class by name, start it and idle the looper, then print and draw the window, with
 * printTexts walking each view tree recursively.
 */
package com.zensalin.screenrecorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches the app through its launcher intent in Robolectric, with
 * the extras given as -Dextras=name=value,... (whole numbers are passed as int), prints the title
 * and the visible texts and hints, and writes target/screen.png; a showing dialog is printed after
 * the screen and drawn over it, centred and dimmed as its window asks. Screen capture goes through
 * the device stand-in, ShadowMediaProjectionManager. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowMediaProjectionManager.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The encoder is registered before the activity starts, so any codec lookup during startup
        // already finds it.
        ShadowMediaProjectionManager.addAvcEncoder();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // With no property the split yields one empty string, which has no '=' and is skipped; the
        // limit 2 keeps later '=' in the value, so a=b=c gives name a, value b=c.
        for (String extra : System.getProperty("extras", "").split(",")) {
            String[] pair = extra.split("=", 2);
            if (pair.length == 2) {
                // A value such as 42 or -7 becomes an int and 3.5 stays a string; digits beyond
                // int range, such as 3000000000, make parseInt throw.
                if (pair[1].matches("-?\\d+")) {
                    launch.putExtra(pair[0], Integer.parseInt(pair[1]));
                } else {
                    launch.putExtra(pair[0], pair[1]);
                }
            }
        }
        Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // createBitmap rejects zero sizes, so a window that was never measured still gets a 1x1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            printTexts(dialogRoot);
            // dimAmount in 0..1 becomes the alpha of a black wash, so 0.6 gives 153; the translate
            // then centres the dialog, so a 1080-wide screen and an 800-wide dialog shift it right
            // by 140.
            canvas.drawColor(Color.argb((int) (255 * dialog.getWindow().getAttributes().dimAmount), 0, 0, 0));
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        // A relative path, resolved against the working directory; a missing target folder makes
        // the stream throw.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * An invisible or gone view ends the walk for its whole subtree; a TextView prints its text,
     * or its hint when the text is empty and a hint is set, and children follow in index order.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("Hint: " + ((TextView) view).getHint());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
