/*
 * Runs the analyzer's isp subtest under Robolectric against the local speed-test server. setUp
 * enables only isp with one localhost server and starts the chain. It then places a recording
 * Handler in front of the isp test's own messages, so each value lands in sptest before it reaches
 * the analyzer's internal handler. The analyzer's outward messages go to ui as "type value"
 * strings. Each test drives the main looper through TestSupport.until or pump, then reads the
 * SpeedResult, both message logs and currentTest; tearDown force-stops the analyzer after every
 * test.
 */
package net.belmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belmetro.app.core.AppState;
import net.belmetro.app.core.TestServer;
import net.belmetro.app.speedtest.SpeedResult;

@RunWith(RobolectricTestRunner.class)
public class IspSpeedTest {
    private AppState appState;
    private ConnectionAnalyzer analyzer;
    private final List<String> ui = new ArrayList<>();
    private final List<String> sptest = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        appState = TestSupport.freshState();
        // Ports come in the order api, plain speed test, TLS speed test; the server added below
        // takes the two speed-test ports.
        int[] ports = TestSupport.servers();
        MainActivity activity = TestSupport.launch().get();
        analyzer = new ConnectionAnalyzer(appState, activity);
        analyzer.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ui.add(msg.getData().getString("type") + " " + msg.getData().getString("value"));
            }
        });
        analyzer.setActivity(activity);
        // Everything is switched off and then only isp is reset to run, so the chain holds isp
        // alone and ends after it.
        appState.testSettings.setAllChecked(false);
        appState.testSettings.testIsp.reset(true);
        appState.testSettings.testIsps.add(new TestServer("localhost", ports[1], ports[2], "isp", 0, "CZ", "Brno", "ISP", 49.2, 16.6));
        // isp is first in the chain; startFirstTest also keeps the analyzer's timer from restarting the chain
        analyzer.startFirstTest();
        assertEquals("isp", analyzer.currentTest);
        // The handler is captured before the replacement so the wrapper can forward to it; without
        // forwarding, the analyzer would see no progress and never leave isp.
        Handler internal = analyzer.internalHandler;
        analyzer.ispTest.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sptest.add(msg.getData().getString("value"));
                internal.handleMessage(msg);
            }
        });
    }

    @After
    public void tearDown() {
        analyzer.forceStop();
    }

    private static long bytes(SpeedResult result, String name) {
        // Reads a counter from the result's text form: for "downloaded=1048576" it returns
        // 1048576, and a missing name fails the assertion.
        Matcher m = Pattern.compile(name + "=(\\d+)").matcher(result.toString());
        assertTrue(m.find());
        return Long.parseLong(m.group(1));
    }

    // Ping, download and upload against the stub speed-test server, then the analyzer moves on
    @Test
    public void ispSubtestMeasuresAndHandsOn() {
        assertTrue(TestSupport.until(() -> appState.testSettings.testIsp.isFinished(), 90000));
        SpeedResult result = analyzer.ispTest.getResult();
        assertTrue(result.pingSampleCount > 0);
        assertTrue(bytes(result, "downloaded") > 0);
        assertTrue(bytes(result, "uploaded") > 0);
        assertEquals("localhost", result.testServer);
        // There is one "subtestfinished" each for ping, download and upload, with "finished" as
        // the very last value.
        assertEquals(3, java.util.Collections.frequency(sptest, "subtestfinished"));
        assertEquals("finished", sptest.get(sptest.size() - 1));
        assertTrue(ui.contains("start isp"));
        assertTrue(ui.contains("finished isp"));
        // An empty name means the analyzer has left isp and, with nothing else enabled, started no
        // further test.
        assertEquals("", analyzer.currentTest);
    }

    // forceStop during the download stops the tasks; no part finishes afterwards
    @Test
    public void forceStopStopsTasks() {
        SpeedResult result = analyzer.ispTest.getResult();
        // Waiting for the first downloaded bytes makes the stop land while the download is
        // running.
        assertTrue(TestSupport.until(() -> bytes(result, "downloaded") > 0, 30000));
        analyzer.forceStop();
        TestSupport.pump(300);
        assertTrue(sptest.contains("forcestop"));
        // Snapshot taken once the stop has settled; ten more seconds of pumping must change
        // neither the figures nor the message count.
        String stopped = result.toString();
        int messages = sptest.size();
        TestSupport.pump(10000);
        assertEquals(stopped, result.toString());
        assertEquals(messages, sptest.size());
        assertFalse(appState.testSettings.testIsp.isFinished());
        assertFalse(ui.contains("finished isp"));
    }
}
