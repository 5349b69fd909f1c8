/*
 * The screen name comes from the "screen" system property and defaults to HomeScreen. The launcher
 * entries that the package manager resolves for this package are searched for a class name ending
 * in that name, and the activity is built with that intent and run through setup. The main looper
 * is then idled, the decor view is walked for visible text, and the view is drawn into a bitmap.
 * Native graphics mode is what lets the draw produce real pixels.
 */
package com.sellero.teendopanch;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts one launcher entry of the app under Robolectric, as a phone's launcher would, prints the
 * texts its screen shows and writes a screenshot to target/screen-NAME.png. Not part of the test
 * run: mvn -B -q test -Dtest=StartApp [-Dscreen=WiFiMultiplayerHostOrJoin]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "HomeScreen");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent launch = null;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            // Matching on "." plus the name keeps HomeScreen from matching a class such as
            // MyHomeScreen; if several entries match, the last one wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                launch = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        assertNotNull("no launcher entry named " + screen, launch);
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Half a second of clock lets work posted during start-up run before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen + " shows:");
        printTexts(root);
        // Sized from the laid-out decor view; a width or height of zero makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews too; empty texts are skipped, and line breaks are
        // printed as spaces so each view takes one output line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
