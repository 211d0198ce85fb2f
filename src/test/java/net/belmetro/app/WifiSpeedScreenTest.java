/*
 * Robolectric tests of the Wi-Fi speed screen, run against a shadowed WifiManager whose DHCP
 * gateway and connection info each test sets. setUp resets the app state, marks the intro as done,
 * launches MainActivity and keeps its WifiManager, so gateway() and the connection info must be
 * set on that same instance before or while the screen is open. open() navigates to the screen and
 * returns its fragment. Private fields and the private updateSpeed are reached through reflection,
 * so renaming them breaks these tests.
 */
package net.belmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import net.belmetro.app.core.UdpSendThread;
import net.belmetro.app.fragments.WifiSpeedTestFragment;
import net.belmetro.app.view.WifiSpeedTestView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WifiSpeedScreenTest {
    /**
     * DhcpInfo holds the gateway with its first octet in the lowest byte: bytes C0 A8 01 01, read
     * from the low end, give 192.168.1.1.
     */
    private static final int GATEWAY_192_168_1_1 = 0x0101A8C0;
    /**
     * Loopback receivers keep every test packet on this machine.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private MainActivity activity;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshState();
        TestSupport.introDone();
        activity = TestSupport.launch().get();
        wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Only the gateway is set; every other DhcpInfo field stays zero.
     */
    private void gateway(int lowestByteFirst) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = lowestByteFirst;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /**
     * The 200 ms pump lets navigation attach the fragment before the cast, which throws if another
     * destination is current.
     */
    private WifiSpeedTestFragment open() {
        TestSupport.nav(activity).navigate(R.id.nav_wifispeedtest);
        TestSupport.pump(200);
        return (WifiSpeedTestFragment) TestSupport.current(activity);
    }

    // Only a private gateway counts as Wi-Fi (the switch stays off: a private gateway is never contacted)
    @Test
    public void screenFollowsPrivateGateway() {
        open();
        View noWifi = activity.findViewById(R.id.wstNoWifi);
        View app = activity.findViewById(R.id.rlApp);
        // With no gateway set yet, the no-Wi-Fi panel is the starting state.
        assertEquals(View.VISIBLE, noWifi.getVisibility());
        assertEquals(View.GONE, app.getVisibility());

        gateway(GATEWAY_192_168_1_1);
        // The screen picks up gateway changes on its own schedule, so the test waits up to 10 s
        // instead of checking at once.
        assertTrue(TestSupport.until(() -> app.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, noWifi.getVisibility());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.mySwitch)).isChecked());

        gateway(0x0100007F);
        assertTrue(TestSupport.until(() -> noWifi.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, app.getVisibility());
    }

    // Each update tick sizes the packets from the link speed and the view draws the bitrate with the RSSI
    @Test
    public void updateTickDrawsSenderBitrate() throws Exception {
        // A 72 Mbps link speed should give 72 * 1000 / 8 = 9000-byte packets once the tick runs.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setLinkSpeed(72);
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        gateway(GATEWAY_192_168_1_1);
        WifiSpeedTestFragment fragment = open();
        // switching on would send to the private gateway, off this machine: a sender to loopback stands in for it
        try (DatagramSocket receiver = new DatagramSocket(0, LOOPBACK)) {
            receiver.setSoTimeout(5000);
            // The sender starts at 1000 bytes, so only the tick can produce the 9000-byte size
            // awaited below.
            UdpSendThread sender = new UdpSendThread(LOOPBACK, receiver.getLocalPort(), 1000);
            set(fragment, "speedTester", sender);
            set(fragment, "appRunning", true);
            sender.start();
            TestSupport.pump(200);
            Method update = WifiSpeedTestFragment.class.getDeclaredMethod("updateSpeed");
            update.setAccessible(true);
            // updateSpeed is private, so it is called by reflection as one tick would call it.
            update.invoke(fragment);
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            // Packets sent at 1000 bytes before the resize can still be queued, so reading
            // continues until a 9000-byte one arrives. receive throws after the 5 s timeout if
            // nothing comes.
            for (int i = 0; i < 100000 && packet.getLength() != 9000; i++) receiver.receive(packet);
            assertEquals(72 * 1000 / 8, packet.getLength());
            // The sender is stopped before try-with-resources closes the receiver.
            sender.stopSending();
        }

        WifiSpeedTestView view = activity.findViewById(R.id.myProgressView);
        view.setAppRunning(true);
        // LEGACY graphics mode makes this canvas record text and rect draws, which the checks
        // below read back.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) texts.add(drawn.getDrawnTextEvent(i).text);
        // The texts must match exactly, including the spacing and the "dbm" spelling.
        assertTrue(texts.toString(), texts.contains("(max 72.0 Mbps)"));
        assertTrue(texts.toString(), texts.contains("Signal: -50 dbm"));
        int bars = 0;
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            // Counts rectangles painted in 0xff42c862; at -50 dBm exactly one is expected.
            if (drawn.getDrawnRect(i).paint.getColor() == 0xff42c862) bars++;
        }
        assertEquals(1, bars);
    }

    // The over-speed note weighs the rate (kB/s) against the link speed in kB/s; the screen's tick ends with its view
    @Test
    public void overSpeedNoteAndTickEnd() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(info);
        gateway(GATEWAY_192_168_1_1);
        WifiSpeedTestFragment fragment = open();
        View note = activity.findViewById(R.id.wstNoteOverSpeed);
        set(fragment, "appRunning", true);
        set(fragment, "currentSpeed", 9000L);
        fragment.updateUi();
        assertEquals(View.GONE, note.getVisibility());
        set(fragment, "currentSpeed", 11000L);
        fragment.updateUi();
        assertEquals(View.VISIBLE, note.getVisibility());

        // Leaving the screen must stop its periodic tick along with the view.
        TestSupport.nav(activity).navigate(R.id.nav_about);
        TestSupport.pump(200);
        assertFalse(TestSupport.polling(fragment));
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
