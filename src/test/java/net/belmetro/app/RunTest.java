package net.belmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.belmetro.app.core.AppState;

@RunWith(RobolectricTestRunner.class)
public class RunTest {
    private AppState appState;

    @Before
    public void setUp() throws Exception {
        appState = TestSupport.freshState();
        TestSupport.introDone();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        Location location = new Location("test");
        location.setLatitude(49.2);
        location.setLongitude(16.6);
        appState.setLocation(location);
    }

    @Test
    public void runFromHome() {
        MainActivity activity = TestSupport.launch().get();
        View start = activity.findViewById(R.id.button_test_start);
        assertTrue(TestSupport.until(start::isEnabled, 10000));
        ((SwitchCompat) activity.findViewById(R.id.switch_worldping)).setChecked(true);
        start.performClick();
        TestSupport.pump(100);
        assertEquals(R.id.nav_result, TestSupport.nav(activity).getCurrentDestination().getId());
        TextView status = activity.findViewById(R.id.result_status);
        assertTrue(TestSupport.until(() -> status.getText().toString().equals("Test finished"), 60000));
        System.out.println("RESULT " + appState.testResult);
        System.out.println("TEXT " + ((TextView) activity.findViewById(R.id.result_down)).getText());
    }
}
