/*
 * Drives the app inside Robolectric rather than testing it. It builds MainActivity and may click
 * one list entry, then builds the activity that click asked for. It then dumps the visible texts
 * and a PNG of the window. The screen property picks the entry by matching the package plus class
 * name against the launcher_classes array, so the array's order decides which position is clicked.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start, not a test: runs the app with Robolectric as its host, as the README says. It
 * launches MainActivity, prints the texts on screen and writes target/screenshot.png. With the
 * property screen set to a collection's class name (e.g. -Dscreen=Audio332469), it opens that
 * collection from the launcher's list, runs the services that the collection starts, and shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        // setup() takes the activity to created, started, resumed and visible; idling the main
        // looper then delivers what its lifecycle posted before the list is read.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // Empty by default, which skips to the launcher's own screenshot.
        String screenName = System.getProperty("screen", "");
        if (!screenName.isEmpty()) {
            ServiceRunner system = new ServiceRunner();
            List<String> screens = Arrays.asList(activity.getResources().getStringArray(R.array.launcher_classes));
            ListView list = activity.findViewById(R.id.list);
            // indexOf gives -1 for a name that is not in launcher_classes, so the property must
            // match an entry exactly, e.g. Audio332473 matches
            // com.TalriVan.QasidahNasidaRiaLengkap.Audio332473.
            shadowOf(list).performItemClick(screens.indexOf(activity.getPackageName() + "." + screenName));
            // Robolectric only records the started intent and creates nothing, so the next line
            // builds the named class itself, passing that same intent.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                .asSubclass(Activity.class), opened).setup().get();
            // Called after the new screen is set up, so what it started during its lifecycle is
            // there to run; 100 ms of main-looper time then lets their results reach the screen.
            system.run();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(screen);

        // The decor view has its size from setup's layout pass; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        File file = new File("target", "screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first walk; a view that is not VISIBLE is skipped along with all its children, and
     * empty TextViews print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
