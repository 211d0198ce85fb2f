/*
 * A sender thread. run loops, sending datagrams from one socket and counting the bytes sent.
 * takeBitrate, called from another thread, reads and zeroes that count under the same lock.
 * stopSending or any IOException ends the loop, after which isRunning turns false. setPacketSize
 * may change the packet size while the thread runs.
 */
package net.belmetro.app.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends UDP packets of packetSize zero bytes to one address as fast as it can, until
 * stopSending. takeBitrate gives the rate in kilobytes per second (bytes per millisecond).
 */
public class UdpSendThread extends Thread {
    /**
     * The largest UDP payload over IPv4.
     */
    private static final int MAX_PACKET = 65507;

    private final InetAddress address;
    private final int port;
    private volatile int packetSize;
    private volatile boolean running = false;
    private volatile boolean stopped = false;
    private long bytesSent = 0;
    /**
     * The clock starts at construction, so the first takeBitrate covers the time since then;
     * calling it just before start measures only the sending.
     */
    private long lastTake = System.currentTimeMillis();

    public UdpSendThread(InetAddress address, int port, int packetSize) {
        this.address = address;
        this.port = port;
        setPacketSize(packetSize);
    }

    @Override
    public synchronized void start() {
        running = true;
        super.start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[0];
        try (DatagramSocket socket = new DatagramSocket()) {
            while (!stopped) {
                // Read once per packet, so a size change takes effect on the next send, and only
                // then is the buffer reallocated.
                int size = packetSize;
                if (buffer.length != size) {
                    buffer = new byte[size];
                }
                socket.send(new DatagramPacket(buffer, size, address, port));
                synchronized (this) {
                    // Counted under the lock that takeBitrate holds, so a read-and-reset cannot
                    // lose a packet's bytes.
                    bytesSent += size;
                }
            }
        } catch (IOException e) {
        } finally {
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Kilobytes per second sent since the previous call (or since construction); 0 when no time
     * has passed.
     */
    public synchronized long takeBitrate() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTake;
        long rate = elapsed > 0 ? bytesSent / elapsed : 0;
        bytesSent = 0;
        lastTake = now;
        return rate;
    }

    public void setPacketSize(int packetSize) {
        // Clamped to the range 1 to 65507: 0 becomes 1 and 100000 becomes 65507.
        this.packetSize = Math.max(1, Math.min(packetSize, MAX_PACKET));
    }

    public void stopSending() {
        stopped = true;
    }
}
