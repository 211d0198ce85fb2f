/*
 * Drives a UdpSendThread against a loopback receiver to check packet sizing, the run state across
 * stopSending, and the bitrate counter that takeBitrate reads and resets.
 */
package net.belmetro.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpSendThreadTest {

    /**
     * Packets of the old size may still be queued, so reading goes on until one of the wanted size
     * arrives, capped at 100000 reads and a 5 s timeout each.
     */
    private static void awaitSize(DatagramSocket receiver, int size) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        for (int i = 0; i < 100000 && packet.getLength() != size; i++) receiver.receive(packet);
        assertEquals(size, packet.getLength());
    }

    // Packets of the packet size (capped at the UDP maximum) until stopSending, rate in KB/s since the last take
    @Test
    public void sendsUntilStopped() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (DatagramSocket receiver = new DatagramSocket(0, loopback)) {
            receiver.setSoTimeout(5000);
            UdpSendThread sender = new UdpSendThread(loopback, receiver.getLocalPort(), 1000);
            // Taking once before start resets the counter, so the later reading covers only this
            // run.
            sender.takeBitrate();
            sender.start();
            assertTrue(sender.isRunning());
            awaitSize(receiver, 1000);
            // 200000 is capped at 65507, the IPv4 UDP maximum: 65535 minus the 20-byte IP header
            // and the 8-byte UDP header.
            sender.setPacketSize(200000);
            awaitSize(receiver, 65507);
            Thread.sleep(200);
            assertTrue(sender.isRunning());
            assertTrue(sender.takeBitrate() > 0);

            sender.stopSending();
            sender.join(5000);
            assertFalse(sender.isRunning());
            // This take clears bytes sent before the stop, so the next one must read 0.
            sender.takeBitrate();
            Thread.sleep(20);
            assertEquals(0, sender.takeBitrate());
        }
    }
}
