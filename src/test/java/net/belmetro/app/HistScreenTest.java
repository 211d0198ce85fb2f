/*
 * Robolectric test that stores two results through HistoryDatabase, opens the history screen from
 * the navigation drawer and checks how each row renders date, time, connection and speeds. The
 * default time zone is forced to UTC for predictable times and restored after each test from the
 * zone captured when the test instance was made.
 */
package net.belmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.belmetro.app.core.TestResult;
import net.belmetro.app.view.SignalStrengthBar;

@RunWith(RobolectricTestRunner.class)
public class HistScreenTest {
    /**
     * Captured at construction; JUnit makes a new instance per test, so each test records the zone
     * before changing it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // Tests saved through HistoryDatabase list newest first with date, connection and speeds
    @Test
    public void historyListsSavedTests() throws Exception {
        // Both timestamps give the expected strings only in UTC: 1710000000 shows as "09.03." and
        // "16:00", 1700000000 as "14.11." and "22:13".
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TestSupport.freshState();
        TestSupport.introDone();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        HistoryDatabase db = new HistoryDatabase(RuntimeEnvironment.getApplication());
        TestResult wifi = HistoryDatabaseTest.result(1700000000, 123456, 800, 20);
        // Not mobile, provider "5180", which the row shows as "5 Ghz" next to a Wi-Fi icon.
        wifi.setConnection(false, "5180", "home", "WIFI", "");
        db.saveTest(wifi, "dev");
        TestResult mobile = HistoryDatabaseTest.result(1710000000, 45678, 5432, 30);
        // Mobile with subtype "LTE A", which the row shows without the space as "LTEA".
        mobile.setConnection(true, "", "", "MOBILE", "LTE A");
        db.saveTest(mobile, "dev");

        MainActivity activity = TestSupport.launch().get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_hist, 0);
        TestSupport.pump(200);
        assertEquals(R.id.nav_hist, TestSupport.nav(activity).getCurrentDestination().getId());

        ListView list = activity.findViewById(R.id.hist_list_lv);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the later save, 1710000000, so the list runs newest first.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("09.03.", text(row, R.id.server_item_date));
        assertEquals("16:00", text(row, R.id.server_item_time));
        assertEquals("LTEA", text(row, R.id.ic_conn_txt));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ic_conn_mobile).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ic_conn_wifi).getVisibility());
        // Speeds appear divided by 1000 with fewer decimals as they grow: 45678 gives "45.7", 5432
        // "5.43", 123456 "123" and 800 "0.80".
        assertEquals("45.7", text(row, R.id.server_item_down));
        assertEquals("5.43", text(row, R.id.server_item_up));
        // The row layout inflates the custom bar class.
        assertTrue(row.findViewById(R.id.signal_strength_bar) instanceof SignalStrengthBar);

        row = list.getAdapter().getView(1, null, list);
        assertEquals("14.11.", text(row, R.id.server_item_date));
        assertEquals("22:13", text(row, R.id.server_item_time));
        assertEquals("5 Ghz", text(row, R.id.ic_conn_txt));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ic_conn_wifi).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ic_conn_mobile).getVisibility());
        assertEquals("123", text(row, R.id.server_item_down));
        assertEquals("0.80", text(row, R.id.server_item_up));
    }
}
