/*
 * Checks what a launch does with the stored preferences. Each test starts from a fresh AppState,
 * so state is rebuilt from whatever preferences were written beforehand. With none, the app opens
 * the intro and writes an id, a start count and a first-launch time. With them, it opens home,
 * loads them back and then follows a connectivity broadcast. The drawer test opens every item and
 * looks for one view that only its screen has.
 */
package net.belmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import net.belmetro.app.core.AppState;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppState appState;

    @Before
    public void setUp() throws Exception {
        appState = TestSupport.freshState();
    }

    // First launch: intro, a new device id kept, counts kept, stats and ads through their stand-ins.
    @Test
    public void firstLaunchLandsOnIntro() {
        MainActivity activity = TestSupport.launch().get();
        assertEquals(R.id.nav_intro, TestSupport.nav(activity).getCurrentDestination().getId());
        String mob = TestSupport.prefs().getString("mob", "");
        // The id written under "mob" is 16 characters long and matches AppState's copy.
        assertEquals(16, mob.length());
        assertEquals(mob, appState.getGeneratedId());
        // The first launch counts 1.
        assertEquals(1, TestSupport.prefs().getLong("gl_start_count", 0));
        assertEquals(appState.getFirstTime(), TestSupport.prefs().getLong("gl_first_time", 0));
        // StatsReporter must have written at least one log line during launch.
        assertFalse(ShadowLog.getLogsForTag("StatsReporter").isEmpty());
        assertTrue(appState.isMobileAdsInitialized());
    }

    // Later launch: home, prefs read back into AppState, the id kept, the connectivity receiver sets the network type.
    @Test
    public void laterLaunchLandsOnHome() {
        TestSupport.introDone();
        // Written before launch so startup reads them: the stored count of 3 becomes 4 with this
        // launch.
        TestSupport.prefs().edit().putString("mob", "0123456789abcdef").putLong("gl_start_count", 3)
                .putLong("gl_first_time", 1000).putBoolean("pref_form_gps", true).putString("user_login", "demo").commit();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        MainActivity activity = TestSupport.launch().get();
        assertEquals(R.id.nav_home, TestSupport.nav(activity).getCurrentDestination().getId());
        assertNotNull(activity.findViewById(R.id.button_test_start));
        assertEquals("0123456789abcdef", appState.getGeneratedId());
        assertEquals(4, appState.getStartCount());
        assertEquals(1000, appState.getFirstTime());
        assertTrue(appState.isFormDone());
        assertTrue(appState.isFormGps());
        assertEquals("demo", appState.getUserLogin());
        // Switches the active network to mobile after launch; the broadcast below makes the app
        // read it again.
        TestSupport.network(ConnectivityManager.TYPE_MOBILE);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Lets the main looper deliver the broadcast to the receiver.
        TestSupport.pump(100);
        assertEquals("MOBILE", appState.getNetworkType());
    }

    // Each drawer item opens its screen.
    @Test
    public void drawerOpensEachScreen() {
        TestSupport.introDone();
        MainActivity activity = TestSupport.launch().get();
        NavigationView menu = activity.findViewById(R.id.nav_view);
        // Pairs of a drawer item and a view on its screen; home comes last, after all the other
        // screens.
        int[][] screens = {{R.id.nav_hist, R.id.hist_list_lv}, {R.id.nav_near, R.id.near_list_lv},
                {R.id.nav_wifispeedtest, R.id.mySwitch}, {R.id.nav_feedback, R.id.feedback_button},
                {R.id.nav_settings, R.id.user_check}, {R.id.nav_about, R.id.about_gp}, {R.id.nav_home, R.id.button_test_start}};
        for (int[] screen : screens) {
            // true means the menu handled the item.
            assertTrue(menu.getMenu().performIdentifierAction(screen[0], 0));
            TestSupport.pump(100);
            assertEquals(screen[0], TestSupport.nav(activity).getCurrentDestination().getId());
            assertNotNull(activity.findViewById(screen[1]));
        }
    }
}
