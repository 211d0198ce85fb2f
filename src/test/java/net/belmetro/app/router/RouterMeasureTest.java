/*
 * Runs RouterTest against loopback servers standing in for the gateway: a TCP server whose reader
 * counts the bytes it receives, and a UDP socket on the same port number. A Handler on the main
 * looper records each message as "type value", and the tests wait on that list. The gateway comes
 * from the shadowed WifiManager's DhcpInfo, so it must be set before a RouterTest starts.
 */
package net.belmetro.app.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.belmetro.app.ConnectionAnalyzer;
import net.belmetro.app.MainActivity;
import net.belmetro.app.TestSupport;
import net.belmetro.app.core.AppState;

@RunWith(RobolectricTestRunner.class)
public class RouterMeasureTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private AppState appState;
    private Context context;
    private ServerSocket tcp;
    private DatagramSocket udp;
    /**
     * The reader thread adds to the count while the test thread reads it, so an AtomicLong is
     * used.
     */
    private final AtomicLong tcpBytes = new AtomicLong();
    private final List<String> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.getData().getString("type") + " " + msg.getData().getString("value"));
        }
    };

    @Before
    public void setUp() throws Exception {
        appState = TestSupport.freshState();
        context = RuntimeEnvironment.getApplication();
        // RouterTest has one port field for both parts, so TCP and UDP must be free on the same
        // number. A clash retries with a fresh port, and the error is rethrown after 22 tries.
        for (int i = 0; udp == null; i++) {
            tcp = new ServerSocket(0, 5, LOOPBACK);
            try {
                udp = new DatagramSocket(tcp.getLocalPort(), LOOPBACK);
            } catch (Exception e) {
                tcp.close();
                if (i > 20) throw e;
            }
        }
        udp.setSoTimeout(5000);
        // The reader accepts one connection and counts bytes until end of stream. Errors,
        // including the one from closing the server in tearDown, are swallowed.
        Thread reader = new Thread(() -> {
            try (Socket s = tcp.accept(); InputStream in = s.getInputStream()) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) tcpBytes.addAndGet(n);
            } catch (Exception e) {
            }
        });
        // A daemon thread does not keep the JVM alive if accept never returns.
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void tearDown() throws Exception {
        tcp.close();
        udp.close();
    }

    private void gateway(int lowestByteFirst) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = lowestByteFirst;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /**
     * The port is set before start, so both parts aim at this test's servers.
     */
    private RouterTest routerTest(boolean start) {
        RouterTest test = new RouterTest(appState, context);
        test.port = tcp.getLocalPort();
        test.setHandler(handler);
        if (start) test.start();
        return test;
    }

    // No gateway ends at once; gateway on loopback gets UDP and TCP, finished reported once
    @Test
    public void measuresGatewayOnLoopback() throws Exception {
        // With no gateway set, the test reports at once with an empty target.
        RouterTest none = routerTest(true);
        assertTrue(TestSupport.until(() -> messages.size() == 1, 2000));
        assertEquals("", none.getTargetIp());

        gateway(0x0100007F);
        RouterTest test = routerTest(true);
        assertEquals("127.0.0.1", test.getTargetIp());
        assertTrue(TestSupport.until(() -> messages.size() == 2, 20000));
        // Both entries read "router finished": one from the run with no gateway, one from the
        // loopback run.
        assertEquals("[router finished, router finished]", messages.toString());
        assertTrue(test.getSpeed() > 0);
        assertTrue(test.getTcpSpeed() > 0);
        assertTrue(tcpBytes.get() > 0);
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        udp.receive(packet);
        // UDP datagrams arrive in 8192-byte packets.
        assertEquals(8192, packet.getLength());
        // A second report adds no message, so finished is sent once per test.
        test.reportFinished();
        TestSupport.pump(200);
        assertEquals(2, messages.size());
    }

    // forceStop during the UDP part ends the test without the TCP transfer
    @Test
    public void forceStopSkipsTcp() {
        gateway(0x0100007F);
        RouterTest test = routerTest(true);
        // forceStop right after start lands in the UDP part, so the TCP part never opens a
        // connection.
        test.forceStop();
        assertTrue(TestSupport.until(() -> messages.size() == 1, 10000));
        TestSupport.pump(200);
        assertEquals(0, test.getTcpSpeed());
        assertEquals(0, tcpBytes.get());
        assertEquals(1, messages.size());
    }

    // The router subtest through ConnectionAnalyzer ends and stores its figures in the test result
    @Test
    public void analyzerStoresRouterFigures() throws Exception {
        gateway(0x0100007F);
        MainActivity activity = TestSupport.launch().get();
        ConnectionAnalyzer analyzer = new ConnectionAnalyzer(appState, activity);
        analyzer.setHandler(handler);
        analyzer.setActivity(activity);
        // Only the router subtest is enabled, so startFirstTest runs just it.
        appState.testSettings.setAllChecked(false);
        appState.testSettings.testRouter.reset(true);
        analyzer.startFirstTest();
        RouterTest test = analyzer.routerTest;
        // the UDP part goes to loopback port 80; the TCP part, 3 s later, to the test's server
        test.port = tcp.getLocalPort();
        try {
            assertTrue(TestSupport.until(() -> appState.testSettings.testRouter.isFinished(), 20000));
        } finally {
            analyzer.forceStop();
        }
        // Through the analyzer the message reads "finished router", with type and value the other
        // way round from a bare RouterTest.
        assertTrue(messages.contains("finished router"));
        assertTrue(test.getSpeed() > 0 && test.getTcpSpeed() > 0);
        // The check relies on the field order and format of the result's toString.
        String stored = appState.testResult.toString();
        assertTrue(stored, stored.contains("udpSpeed=" + test.getSpeed() + ", tcpSpeed=" + test.getTcpSpeed()
                + ", routerHostname='127.0.0.1'"));
    }
}
