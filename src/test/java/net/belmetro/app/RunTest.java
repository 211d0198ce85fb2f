package net.belmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.belmetro.app.core.AppState;
import net.belmetro.app.core.TestServer;

@RunWith(RobolectricTestRunner.class)
public class RunTest {
    private AppState appState;

    @Before
    public void setUp() throws Exception {
        appState = TestSupport.onWifiAt(49.2, 16.6);
    }

    private MainActivity home() {
        MainActivity activity = TestSupport.launch().get();
        assertTrue(TestSupport.until(activity.findViewById(R.id.button_test_start)::isEnabled, 15000));
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void startAndFinish(MainActivity activity) {
        activity.findViewById(R.id.button_test_start).performClick();
        TestSupport.pump(100);
        assertEquals(R.id.nav_result, TestSupport.nav(activity).getCurrentDestination().getId());
        assertTrue(TestSupport.until(() -> text(activity, R.id.result_status).equals("Test finished"), 90000));
    }

    // Job 5: every subtest from home's start button against the stub servers, stored; job 6: shown again from history.
    @Test
    public void runFromHomeStoredAndShownAgainFromHistory() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ScanResult scan = new ScanResult();
        scan.SSID = "home-net";
        scan.BSSID = "00:11:22:33:44:55";
        scan.capabilities = "[WPA2-PSK-CCMP]";
        scan.level = -55;
        scan.frequency = 2437;
        shadowOf(wifi).setScanResults(Collections.singletonList(scan));
        MainActivity activity = home();
        for (int id : new int[]{R.id.switch_worldping, R.id.switch_router, R.id.switch_wifi}) {
            ((SwitchCompat) activity.findViewById(id)).setChecked(true);
        }
        startAndFinish(activity);

        assertTrue(appState.testResult.internetResult.downloadValues.getSpeed() > 0);
        assertTrue(appState.testResult.internetResult.uploadValues.getSpeed() > 0);
        assertTrue(appState.testResult.internetResult.pingValues.getPing() >= 0);
        assertEquals(6, ((ListView) activity.findViewById(R.id.result_worldping)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_router).getVisibility());
        assertEquals("home-net", appState.testResult.wifiList.get(0).getSsid());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_wifi).getVisibility());
        assertTrue(appState.testSettings.isDone());
        assertEquals(1, TestSupport.prefs().getLong("gl_test_count", 0));
        String down = text(activity, R.id.result_down);
        String up = text(activity, R.id.result_up);

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_hist, 0);
        TestSupport.pump(300);
        ListView history = activity.findViewById(R.id.hist_list_lv);
        assertEquals(1, history.getAdapter().getCount());
        shadowOf(history).performItemClick(0);
        TestSupport.pump(300);
        assertEquals(R.id.nav_result, TestSupport.nav(activity).getCurrentDestination().getId());
        assertEquals(down, text(activity, R.id.result_down));
        assertEquals(up, text(activity, R.id.result_up));
        assertNotEquals("Testing…", text(activity, R.id.result_status));
        assertEquals(1, new HistoryDatabase(activity).countTests());
    }

    // The test server down: the run still ends, is stored, and shows no figures.
    @Test
    public void runWithServerDownStillEnds() throws Exception {
        MainActivity activity = home();
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        ArrayList<TestServer> servers = new ArrayList<>();
        servers.add(new TestServer("localhost", port, port, "", 1, "CZ", "Brno", "down", 49.2, 16.6));
        appState.testSettings.testRouters = servers;
        startAndFinish(activity);
        assertEquals("Ping: – ms", text(activity, R.id.result_ping));
        assertEquals("Download: 0.0 Mbit/s", text(activity, R.id.result_down));
        assertEquals(1, new HistoryDatabase(activity).countTests());
    }

    private static Context RuntimeEnvironment() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
