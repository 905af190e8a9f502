// Starts the program on the stand-in device, as the host would: `mvn -B test -Dtest=Launch`.
// It sets up the device (platform package and permissions, hook service), installs the apps
// listed in stubs/apps.txt, opens the app through its launcher intent, runs the services that
// the app starts, then prints the texts on screen and saves target/screen.png.
package com.velnenor.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Device.setUp(app);
        installApps(app);
        // The host runs background work; here it runs at once, its results posted to the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        runStartedServices(app);
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        printTexts(decor, "");
        save(decor, "screen");
        System.out.println("Saved target/screen.png");
    }

    /** Draws a window's decor view, as laid out, into target/name.png. */
    public static void save(View decor, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        Files.createDirectories(Paths.get("target"));
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Installs the apps of stubs/apps.txt and grants the permissions marked with +. */
    private static void installApps(Application app) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/apps.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (line.startsWith("#") || f.length < 6) {
                continue;
            }
            List<String> perms = new ArrayList<>();
            for (String p : Arrays.copyOfRange(f, 6, f.length)) {
                perms.add("android.permission." + p.replace("+", ""));
            }
            Device.install(app, f[0], f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    f[4].equals("system"), f[5].equals("launcher"), perms.toArray(new String[0]));
            for (String p : Arrays.copyOfRange(f, 6, f.length)) {
                if (p.startsWith("+")) {
                    app.getPackageManager().grantRuntimePermission(f[0],
                            "android.permission." + p.substring(1), Process.myUserHandle());
                }
            }
            System.out.println("Installed " + f[1] + " (" + f[0] + ")");
        }
    }

    /** Creates and starts each service that the app has asked to start, as the system does. */
    private static void runStartedServices(Application app) throws Exception {
        Intent intent;
        int startId = 0;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("Starting service " + intent.getComponent().getClassName());
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class), intent).create().startCommand(0, ++startId);
        }
    }

    /** Prints the shown texts, indented by depth, top to bottom. */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent + " ");
            }
        }
    }
}
