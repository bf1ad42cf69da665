/*
 * The start, on this machine's host for Android apps (Robolectric): provisions the given settings
 * into "pos_cfg" as on a device, starts the activity of the manifest's MAIN/LAUNCHER intent as the
 * launcher does, then prints which screen shows (and, for the POS page, the URL loaded) and writes
 * a screenshot to target/screen.png.
 * Usage: mvn -q test-compile exec:exec -Dstart="base_url=https://shop.example token=abc"
 */
package com.example.poswrapper.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.example.poswrapper.MainActivity;
import com.example.poswrapper.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // The run happens in Robolectric's sandbox, which has its own copy of this class.
        System.setProperty("start.settings", String.join("\n", args));
        org.junit.runner.Result result = new JUnitCore().run(Request.method(Start.class, "launch"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor cfg = app.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE).edit();
        for (String setting : System.getProperty("start.settings").split("\n")) {
            if (setting.isEmpty()) continue;
            String[] pair = setting.split("=", 2);
            switch (pair[0]) {
                case "print_paper_width_mm": case "print_margin_mm": cfg.putInt(pair[0], Integer.parseInt(pair[1])); break;
                case "auto_print_enabled": cfg.putBoolean(pair[0], Boolean.parseBoolean(pair[1])); break;
                default: cfg.putString(pair[0], pair[1]);
            }
        }
        cfg.commit();

        Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        if (screen.isFinishing()) screen = open(shadowOf(app).getNextStartedActivity());
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        if (screen instanceof MainActivity) {
            WebView page = screen.findViewById(R.id.webview);
            System.out.println("Page: " + shadowOf(page).getLastLoadedUrl());
        }

        View root = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }
}
