package com.sysato.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravovio.web.DnsCache;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README, "Start"; run by `mvn -B verify -Pstart`, not by the test run): the
 * stand-in server on this machine, then the app as Android starts it (the manifest's Application,
 * then the activity the LAUNCHER intent resolves to), following each screen it starts. For every
 * screen reached it prints the texts on screen and saves a picture in 001_com/target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class AppStart {
    private static final int MAX_SCREENS = 4;

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0);
        System.setProperty("sysato.api_address", server.address());
        DnsCache.setOverride(server.address());
        try {
            // The native graphics library's Java constants (nio buffers among them) are set up
            // here, on the test's thread; the app's image threads would otherwise be the first to
            // need them, and there they cannot be found.
            Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            probe.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
            probe.recycle();
            Application app = RuntimeEnvironment.getApplication();
            // Android grants the manifest's normal permissions at install.
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
            System.out.println("Application: " + app.getClass().getName() + ", server " + server.baseUrl());
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(app, launcher.activityInfo.name);
            for (int screen = 1; screen <= MAX_SCREENS && intent != null; screen++) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                        intent.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                intent = null;
                // The screen loads from the server on background threads; the main looper gets
                // their results. It is given up to 8 s, or until it starts another screen.
                for (int step = 0; step < 16 && intent == null; step++) {
                    Thread.sleep(250);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    intent = shadowOf(app).getNextStartedActivity();
                    if (intent == null) {
                        intent = shadowOf(activity).getNextStartedActivity();
                    }
                }
                show(screen, activity);
                if (intent != null && intent.getComponent() == null) {
                    intent = null;
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void show(int screen, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        System.out.println("Screen " + screen + ": " + activity.getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("  picture: " + file.getAbsolutePath());
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
