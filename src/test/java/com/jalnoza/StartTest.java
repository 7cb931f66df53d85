/*
 * Starts the app as a launcher would, checks that its first screen is the login form, and saves a
 * picture of that screen. The activity class comes from the manifest's launch intent rather than
 * being named in the test, so the instanceof check is what catches a changed launcher activity.
 */
package com.jalnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.jalnoza.YFCater.R;
import com.jalnoza.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start, and the README's start command: Android starts the app through its manifest. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void launcherActivityShowsLoginScreen() throws Exception {
        YFCaterApp app = (YFCaterApp) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible before any of its
        // views are read or drawn.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        assertTrue(activity instanceof LoginActivity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.account_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.message_container).getVisibility());
        // Only the scheme, loopback host and colon are checked, so any port passes.
        assertTrue(YFCaterApp.retrofit.baseUrl().toString().startsWith("http://127.0.0.1:"));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the stream throws if no
        // target folder exists there.
        try (FileOutputStream out = new FileOutputStream(new File("target/login-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
