/*
 * Walks the app's screens under Robolectric, with native graphics at a fixed 360 by 640 dp xhdpi
 * size, and writes a PNG of each. It launches with the intro unanswered and shoots it. It then
 * marks the intro done and opens each drawer item in turn, waiting 1.5 s for each screen before
 * its shot. On home it also opens the server chooser and shoots that too.
 */
package net.belmetro.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import net.belmetro.app.core.AppState;

/**
 * The README's start command (mvn test -Dtest=StartApp): the app under Robolectric against the
 * servers of stubs/, a screenshot of each screen in target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppState appState = TestSupport.onWifiAt(50.08, 14.42);
        // Overrides the intro flag that onWifiAt set, so this launch lands on the intro.
        TestSupport.prefs().edit().putBoolean("pref_form_done", false).commit();
        MainActivity activity = TestSupport.launch().get();
        shot(activity, "intro");
        TestSupport.introDone();
        // The activity has already started, so the in-memory state is updated alongside the
        // preference.
        appState.setFormDone(true);
        NavigationView menu = activity.findViewById(R.id.nav_view);
        // Paired by index with ids; each name becomes the file name of its shot.
        String[] names = {"home", "hist", "near", "wifispeedtest", "feedback", "settings", "about"};
        int[] ids = {R.id.nav_home, R.id.nav_hist, R.id.nav_near, R.id.nav_wifispeedtest, R.id.nav_feedback, R.id.nav_settings, R.id.nav_about};
        for (int i = 0; i < ids.length; i++) {
            menu.getMenu().performIdentifierAction(ids[i], 0);
            TestSupport.pump(1500);
            shot(activity, names[i]);
            if (ids[i] == R.id.nav_home) {
                activity.findViewById(R.id.server_button).performClick();
                TestSupport.pump(300);
                shot(activity, "home-servers");
                activity.findViewById(R.id.overcontent_servers).performClick();
            }
        }
    }

    private static void shot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sized to the decor view as laid out; in native graphics mode draw() fills the bitmap
        // with real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // An existing directory is fine, and a shot of the same name overwrites the earlier file.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screens/" + name + ".png");
    }
}
