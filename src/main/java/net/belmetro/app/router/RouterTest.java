/*
 * Measures the gateway link. start reads the gateway address and link speed on the caller's
 * thread, then a worker thread runs measure (UDP for measureMs, then TCP) and reports. speed,
 * tcpSpeed and netSpeed stay 0 for any step that fails, and they hold their final values once the
 * finished message has been sent. forceStop sets stopped, which cuts pause and the TCP loop short.
 */
package net.belmetro.app.router;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.belmetro.app.DebugLog;
import net.belmetro.app.core.AppState;
import net.belmetro.app.core.SubnetUtils;
import net.belmetro.app.core.UdpSendThread;

/**
 * Measures the link to the Wi-Fi gateway (from DhcpInfo): UDP packets with UdpSendThread, then a
 * TCP transfer, each for measureMs. Speeds are kilobytes per second; the link speed the Wi-Fi
 * reports is kept as the net speed (Mbps). Reports "router"/"finished" to its handler once.
 */
public class RouterTest {
    private final Context context;
    private Handler handler;
    /**
     * Port of the gateway the packets and the TCP transfer go to.
     */
    int port = 80;
    private int measureMs = 3000;
    /**
     * Written by forceStop on another thread and polled by pause and the TCP loop, hence volatile.
     */
    private volatile boolean stopped = false;
    private boolean reported = false;
    private UdpSendThread sender;
    private String targetIp = "";
    private long speed = 0;
    private long tcpSpeed = 0;
    private float netSpeed = 0;

    public RouterTest(AppState appState, Context context) {
        this.context = context;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void start() {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            // A gateway of 0 ends the test at once, with every speed left at 0.
            if (dhcpInfo.gateway == 0) {
                reportFinished();
                return;
            }
            // DhcpInfo holds the address with its lowest byte first.
            targetIp = SubnetUtils.longToIpReversed(dhcpInfo.gateway & 0xFFFFFFFFL);
            netSpeed = wifiManager.getConnectionInfo().getLinkSpeed();
        } catch (Exception e) {
            reportFinished();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                measure();
                reportFinished();
            }
        }).start();
    }

    private void measure() {
        try {
            InetAddress address = InetAddress.getByName(targetIp);
            sender = new UdpSendThread(address, port, 8192);
            // Resets the sender's clock so the rate spans only the pause: 24,000,000 bytes over
            // 3000 ms gives 8000.
            sender.takeBitrate();
            sender.start();
            pause();
            speed = sender.takeBitrate();
            sender.stopSending();
            // A stop during the UDP phase skips TCP, leaving tcpSpeed at 0.
            if (stopped) return;
            tcpSpeed = measureTcp(address);
        } catch (Exception e) {
            DebugLog.warn("router test " + targetIp + ": " + e);
        }
    }

    private long measureTcp(InetAddress address) {
        byte[] data = new byte[8192];
        long sent = 0;
        long startTime = System.currentTimeMillis();
        long now = startTime;
        try (Socket socket = new Socket()) {
            // The connect uses measureMs as its timeout; a failed connect leaves sent at 0, so the
            // result is 0.
            socket.connect(new InetSocketAddress(address, port), measureMs);
            OutputStream out = socket.getOutputStream();
            while (!stopped && (now = System.currentTimeMillis()) - startTime < measureMs) {
                out.write(data);
                sent += data.length;
            }
        } catch (Exception e) {
            // On a write error, the bytes sent so far are divided by the time up to the error.
            now = System.currentTimeMillis();
        }
        return now > startTime ? sent / (now - startTime) : 0;
    }

    private void pause() throws InterruptedException {
        long end = System.currentTimeMillis() + measureMs;
        while (!stopped && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * Sends "router"/"finished" to the handler, only the first time it is called.
     */
    public void reportFinished() {
        synchronized (this) {
            // Both the early exits in start and the worker may call this; the flag, checked under
            // the lock, lets only one message through.
            if (reported) return;
            reported = true;
        }
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("type", "router");
        b.putString("value", "finished");
        msg.setData(b);
        handler.sendMessage(msg);
    }

    public void forceStop() {
        stopped = true;
        try {
            // Before measure has created the sender, this call throws and the exception is
            // ignored.
            sender.stopSending();
        } catch (Exception e) {
        }
    }

    public long getSpeed() {
        return speed;
    }

    public long getTcpSpeed() {
        return tcpSpeed;
    }

    public float getNetSpeed() {
        return netSpeed;
    }

    public String getTargetIp() {
        return targetIp;
    }
}
