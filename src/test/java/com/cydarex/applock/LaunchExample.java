/*
 * Example start: does the launcher's part under Robolectric. It starts the activity that the
 * manifest's launcher entry names and saves its first screen to target/screen.png.
 * Run with: mvn -B test -Dtest=LaunchExample
 */
package com.cydarex.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * NATIVE graphics mode makes draw produce real pixels. The qualifiers fix the screen at 360 by 720
 * dp at xhdpi, a density of 2, which gives 720 by 1440 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class LaunchExample {
    @Test public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, so the result is its own launcher activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo entry = context.getPackageManager().resolveActivity(main, 0);
        // asSubclass fails if the resolved class is not an Activity. setup() takes the activity
        // through create, start and resume so that it is laid out.
        Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // Runs posted work before drawing, so the picture includes anything queued during setup.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size, so layout must already have happened.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and try-with-resources closes the file
        // even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
