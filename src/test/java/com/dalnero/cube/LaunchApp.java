package com.dalnero.cube;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnero.stub.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): does only the host's part. Starts the server replacement on
 * 127.0.0.1 and points the API setting at it, starts the manifest's launcher activity, runs the
 * main looper through the app's own delays, follows each activity the app starts, and for each
 * screen prints its visible texts and writes target/screens/NN-Name.png, on a phone of 360 by 740 dp.
 * Not matched by surefire's includes, so `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    private static final int MAX_SCREENS = 8;

    @Test
    public void launch() throws Exception {
        ApiServer server = TestEnv.server();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) throw new AssertionError("manifest has no MAIN/LAUNCHER activity");
            System.out.println("application: " + app.getClass().getName());
            File dir = new File("target/screens");
            dir.mkdirs();
            ShadowApplication shadowApp = Shadows.shadowOf(app);
            for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
                Activity activity = controller.get();
                Intent next = null;
                // run the app's own delays (splash timers, posted work) until it starts the next screen
                for (int step = 0; step < 30 && next == null; step++) {
                    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    next = Shadows.shadowOf(activity).getNextStartedActivity();
                    if (next == null) next = shadowApp.getNextStartedActivity();
                }
                show(n, activity, dir);
                intent = next != null && next.getComponent() != null ? next : null;
                controller.pause().stop().destroy();
            }
        } finally {
            server.stop();
        }
    }

    private static void show(int n, Activity activity, File dir) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("screen " + n + ": " + activity.getClass().getName());
        texts(root, "  ");
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File(dir, String.format("%02d-%s.png", n, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + png.getPath());
    }

    private static void texts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println(indent + "\"" + t + "\"");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), indent);
        }
    }
}
