/*
 * Robolectric tests of a whole measurement run and of its separate workers. setUp gives each test
 * a fresh AppState on Wi-Fi at 49.2, 16.6, with the intro already answered. The end-to-end tests
 * launch MainActivity through home() and press start through startAndFinish. They then read the
 * result screen, AppState, the preferences and HistoryDatabase. The other tests build one worker
 * directly (ConnectionAnalyzer, WifiScanner, a world-ping TestServer, MeterTestPing, MeterTest,
 * SpeedoMeterView) and drive it with TestSupport.until or pump, so background threads and the main
 * looper both advance.
 */
package net.belmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.belmetro.app.core.AppState;
import net.belmetro.app.core.SignalSample;
import net.belmetro.app.core.TestServer;
import net.belmetro.app.test.MeterTest;
import net.belmetro.app.test.MeterTestResult;
import net.belmetro.app.test.MeterTestServer;
import net.belmetro.app.test.TestWork;
import net.belmetro.app.test2.MeterTestPing;
import net.belmetro.app.view.SpeedoMeterView;
import net.belmetro.app.wifi.WifiScanner;

@RunWith(RobolectricTestRunner.class)
public class RunTest {
    private AppState appState;

    @Before
    public void setUp() throws Exception {
        appState = TestSupport.onWifiAt(49.2, 16.6);
    }

    private MainActivity home() {
        MainActivity activity = TestSupport.launch().get();
        // The start button is polled in real time for up to 15 s until it reports enabled, so no
        // click is sent before home is ready.
        assertTrue(TestSupport.until(activity.findViewById(R.id.button_test_start)::isEnabled, 15000));
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void startAndFinish(MainActivity activity) {
        activity.findViewById(R.id.button_test_start).performClick();
        TestSupport.pump(100);
        // The click must move to the result screen within 100 ms, well before the run finishes.
        assertEquals(R.id.nav_result, TestSupport.nav(activity).getCurrentDestination().getId());
        // Allows up to 90 s for the full run; the status text is the signal that every chosen
        // subtest has ended.
        assertTrue(TestSupport.until(() -> text(activity, R.id.result_status).equals("Test finished"), 90000));
    }

    /** The Wi-Fi manager, its scan finding one network, "home-net". */
    private static WifiManager wifiWithScan() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment().getSystemService(Context.WIFI_SERVICE);
        ScanResult scan = new ScanResult();
        scan.SSID = "home-net";
        scan.BSSID = "00:11:22:33:44:55";
        scan.capabilities = "[WPA2-PSK-CCMP]";
        scan.level = -55;
        scan.frequency = 2437;
        // Any scan the app starts returns exactly this one network.
        shadowOf(wifi).setScanResults(Collections.singletonList(scan));
        return wifi;
    }

    // Every subtest from home's start button against the stub servers, stored, then shown again from history.
    @Test
    public void runFromHomeStoredAndShownAgainFromHistory() {
        WifiManager wifi = wifiWithScan();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        // Installed on the shadowed Wi-Fi manager before the activity launches, so the app finds a
        // gateway during the run.
        shadowOf(wifi).setDhcpInfo(dhcp);
        MainActivity activity = home();
        // Turns on world ping, router and Wi-Fi alongside the internet test, whose figures are
        // checked below.
        for (int id : new int[]{R.id.switch_worldping, R.id.switch_router, R.id.switch_wifi}) {
            ((SwitchCompat) activity.findViewById(id)).setChecked(true);
        }
        startAndFinish(activity);

        assertTrue(appState.testResult.internetResult.downloadValues.getSpeed() > 0);
        assertTrue(appState.testResult.internetResult.uploadValues.getSpeed() > 0);
        assertTrue(appState.testResult.internetResult.pingValues.getPing() >= 0);
        // The world-ping list shows six rows after the run.
        assertEquals(6, ((ListView) activity.findViewById(R.id.result_worldping)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_router).getVisibility());
        assertEquals("home-net", appState.testResult.wifiList.get(0).getSsid());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_wifi).getVisibility());
        assertTrue(appState.testSettings.isDone());
        // A single finished run raises the stored run count to 1.
        assertEquals(1, TestSupport.prefs().getLong("gl_test_count", 0));
        // Kept to compare against the same run when it is reopened from history.
        String down = text(activity, R.id.result_down);
        String up = text(activity, R.id.result_up);

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_hist, 0);
        // Gives the drawer navigation and the history list time to load.
        TestSupport.pump(300);
        ListView history = activity.findViewById(R.id.hist_list_lv);
        assertEquals(1, history.getAdapter().getCount());
        // Clicking the only row reopens that stored run on the result screen.
        shadowOf(history).performItemClick(0);
        TestSupport.pump(300);
        assertEquals(R.id.nav_result, TestSupport.nav(activity).getCurrentDestination().getId());
        assertEquals(down, text(activity, R.id.result_down));
        assertEquals(up, text(activity, R.id.result_up));
        // A status other than "Testing…" shows that a stored result is displayed, not a new run
        // started.
        assertNotEquals("Testing…", text(activity, R.id.result_status));
        // Still one stored run: reopening from history does not store it again.
        assertEquals(1, new HistoryDatabase(activity).countTests());
    }

    // The test server down: the run still ends, is stored, and shows no figures.
    @Test
    public void runWithServerDownStillEnds() throws Exception {
        MainActivity activity = home();
        // Binding port 0 takes a free port; closing it at once leaves nothing listening there, so
        // connections are refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        ArrayList<TestServer> servers = new ArrayList<>();
        servers.add(new TestServer("localhost", port, port, "", 1, "CZ", "Brno", "down", 49.2, 16.6));
        // The run then uses only this server.
        appState.testSettings.testServers = servers;
        startAndFinish(activity);
        // A dash for ping and 0.0 for download mean nothing was measured, yet the run still
        // reached "Test finished".
        assertEquals("Ping: – ms", text(activity, R.id.result_ping));
        assertEquals("Download: 0.0 Mbit/s", text(activity, R.id.result_down));
        assertEquals(1, new HistoryDatabase(activity).countTests());
    }

    // A run without the internet test still stores what ran and the location.
    @Test
    public void storedWithoutInternetTest() {
        // Built on the application context alone, with no activity or handler set.
        ConnectionAnalyzer analyzer = new ConnectionAnalyzer(appState, RuntimeEnvironment());
        appState.testSettings.setAllChecked(false);
        // Only world ping is marked to run and as started, so storeResults sees no internet test.
        appState.testSettings.testWorldping.reset(true);
        appState.testSettings.testWorldping.setStarted(true);
        // readNetworkInfo runs before storeResults, so the location from setUp becomes part of the
        // stored result and appears as locLat=49.2 in its text.
        analyzer.readNetworkInfo();
        analyzer.storeResults();
        analyzer.forceStop();
        assertTrue(appState.testResult.isTestWorldPing());
        // The result's text doubles as the failure message, so a miss shows every stored field.
        assertTrue(appState.testResult.toString(), appState.testResult.toString().contains("locLat=49.2"));
    }

    // The Wi-Fi scan has stored this scan's networks when it reports them finished.
    @Test
    public void wifiScanStoredBeforeFinished() {
        wifiWithScan();
        List<String> seen = new ArrayList<>();
        WifiScanner scanner = new WifiScanner(appState);
        scanner.setContext(RuntimeEnvironment());
        scanner.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies wifiList at the moment each message arrives, so the first copy shows what
                // was stored when the scanner reported.
                for (SignalSample s : appState.testResult.wifiList) seen.add(s.getSsid());
            }
        });
        scanner.start();
        assertTrue(TestSupport.until(() -> !seen.isEmpty(), 5000));
        // Exactly one entry: the scanned network, stored once.
        assertEquals("[home-net]", seen.toString());
    }

    // A world-ping server that stops answering has its connection closed.
    @Test
    public void worldPingClosesSilentServer() throws Exception {
        // true means TLS with the stub servers' test certificate; startTest connects, and the
        // latch drops to 0 once the client closes.
        try (TestSupport.SilentWebSocket silent = new TestSupport.SilentWebSocket(true)) {
            new TestServer("127.0.0.1", silent.port(), silent.port(), "", 1, "CZ", "Brno", "silent", 49.2, 16.6).startTest();
            assertTrue(TestSupport.until(() -> silent.closed.getCount() == 0, 8000));
        }
    }

    // An unanswered ping fails the internet test's ping worker.
    @Test
    public void unansweredPingFails() throws Exception {
        // false means a plain socket, so the ping worker meets a handshake followed by silence.
        try (TestSupport.SilentWebSocket silent = new TestSupport.SilentWebSocket(false)) {
            MeterTestResult result = new MeterTestResult();
            MeterTestPing ping = new MeterTestPing(new TestWork(1, 1, result), 0, result, new MeterTestServer("127.0.0.1", silent.port(), silent.port()), false, 500);
            ping.start();
            // The worker must end within 5 s and report failure, since no ping is ever answered.
            assertTrue(TestSupport.until(ping::isDone, 5000));
            assertTrue(ping.isFailed());
        }
    }

    // The internet test's tick ends with the run, and with forceStop.
    @Test
    public void meterTestTickEnds() throws Exception {
        MeterTest finished = new MeterTest(new MeterTestResult());
        finished.start();
        // Left alone, a MeterTest with an empty result finishes within 3 s.
        assertTrue(TestSupport.until(finished::isFinished, 3000));
        TestSupport.pump(300);
        // After it finishes and 300 ms more pass, its handler holds no pending task, so its tick
        // has stopped reposting.
        assertFalse(TestSupport.polling(finished));
        MeterTest stopped = new MeterTest(new MeterTestResult());
        stopped.start();
        // Stopped right after starting; the same check then shows that forceStop also ends the
        // tick.
        stopped.forceStop();
        TestSupport.pump(300);
        assertFalse(TestSupport.polling(stopped));
    }

    // The speedometer's needle reaches the end of the scale at the top threshold.
    @Test
    public void speedometerCoversWholeScale() {
        SpeedoMeterView meter = new SpeedoMeterView(RuntimeEnvironment(), null);
        // The needle starts at 162.5 and sweeps 215 degrees. 200000 sits at 6.5/7 of the sweep:
        // 162.5 + 199.64 ≈ 362.14. 300000 sits at the full 377.5.
        assertEquals(162.5f + 215f * 6.5f / 7, meter.angleForValue(200000), 0.01f);
        assertEquals(162.5f + 215f, meter.angleForValue(300000), 0.01f);
    }

    /**
     * The method shares its name with Robolectric's class, so its body reaches that class through
     * the full name.
     */
    private static Context RuntimeEnvironment() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
