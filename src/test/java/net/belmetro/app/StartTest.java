package net.belmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.belmetro.app.core.AppState;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppState appState;

    @Before
    public void setUp() throws Exception {
        appState = TestSupport.freshState();
    }

    @Test
    public void firstLaunchLandsOnIntro() {
        MainActivity activity = TestSupport.launch().get();
        assertEquals(R.id.nav_intro, TestSupport.nav(activity).getCurrentDestination().getId());
        String mob = TestSupport.prefs().getString("mob", "");
        assertEquals(16, mob.length());
        assertEquals(mob, appState.getGeneratedId());
        assertEquals(1, TestSupport.prefs().getLong("gl_start_count", 0));
        assertTrue(appState.isMobileAdsInitialized());
    }

    @Test
    public void laterLaunchLandsOnHome() {
        TestSupport.introDone();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        MainActivity activity = TestSupport.launch().get();
        assertEquals(R.id.nav_home, TestSupport.nav(activity).getCurrentDestination().getId());
        assertNotNull(activity.findViewById(R.id.button_test_start));
    }
}
