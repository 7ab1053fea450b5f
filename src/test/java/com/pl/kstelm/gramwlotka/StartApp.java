/*
 * Starts the app in Robolectric the way the launcher would, prints the texts on screen and saves
 * the drawn window as a PNG. Surefire's default includes leave it out because its name does not
 * end in Test. The launcher activity is found from the manifest's launch intent, started with the
 * stub server up, and given time to settle before the views are read.
 */
package com.pl.kstelm.gramwlotka;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: {@code mvn -q test -Dtest=StartApp}. Not a test (surefire's default
 * includes skip it): Robolectric creates the Application from the manifest, then the launcher
 * activity is resolved and started with the stub server up; the texts on screen are printed and
 * the window is drawn into a PNG (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The launch intent comes from the manifest's launcher entry, and its component names the
        // activity class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher: " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its window is attached
        // and laid out.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.settle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen:");
        printTexts(root, "  ");

        // The decor view's size follows the qualifiers: 360×640 dp at xhdpi (factor 2) gives a
        // 720×1280 pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written under the build.dir property, or under target when it is unset.
        File png = new File(System.getProperty("build.dir", "target"), "start-screen.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void printTexts(View view, String indent) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped together with its children.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children keep the same indent, so the output is a flat list in drawing order.
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }
}
