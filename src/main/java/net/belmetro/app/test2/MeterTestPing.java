/*
 * Measures round-trip time over a WebSocket. The worker thread connects, then sends up to
 * packetCount numbered text messages one at a time. After each send it waits on lock until the
 * listener's reply callback records the elapsed time, reports it and wakes the sender. If no reply
 * comes within the full timeout, the socket is disconnected and the test fails; finishing the
 * loop, even early because stopped was set, counts as success.
 */
package net.belmetro.app.test2;

import android.os.SystemClock;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;

import net.belmetro.app.DebugLog;
import net.belmetro.app.test.MeterTestResult;
import net.belmetro.app.test.MeterTestServer;
import net.belmetro.app.test.TestWork;

public class MeterTestPing extends MeterTestBase {

    public MeterTestPing(TestWork testWork, int testId, MeterTestResult listener, MeterTestServer meterTestServer, boolean testUseSSL, int timeout) {
        super(testWork, testId, listener, meterTestServer, testUseSSL, timeout, false);
        DebugLog.log("MeterTestPing: " + toString());
    }

    private int count = 0;
    /**
     * Send time of the outstanding message. The listener sets it to -1 once the reply arrives, and
     * the sender tests it after waiting to tell a reply from a timeout.
     */
    private long sentTime;
    private long totalRtt = 0;

    private int packetCount = 20;


    private void fail() {
        setFailed(true);
        setDone(true);
    }

    private void succeed() {
        setDone(true);
    }


    private void reportRtt(int count, long rttMs) {
        if (listener != null) listener.addPing((int) rttMs);
    }

    private class PingTask implements Runnable {

        /**
         * WebSocket Ping via ACKs
         */
        private void doWSping() {

            try {
                // STEP 1 PING SERVER
                String urlString = "ws" + ((useSsl) ? "s" : "") + "://" + server.getHost() + ":"
                        + ((useSsl) ? server.getSslPort() : server.getPort())
                        + "/wsping";

                DebugLog.log("ping: urlString " + urlString);

                WebSocketFactory factory = new WebSocketFactory();

                WebSocket socket = factory.createSocket(urlString);
                socket.addHeader("Origin", "https://www.speedcheck.example");
                socket.addListener(new WebSocketAdapter() {
                    @Override
                    public void onTextMessage(WebSocket socket, String text) {
                        synchronized (lock) {
                            // Any text message counts as the reply to the current send; a message
                            // sent at 5000 ms and answered at 5042 ms reports 42 ms.
                            long rtt = SystemClock.elapsedRealtime() - sentTime;
                            totalRtt += rtt;
                            // The sender sets count to i + 1 before each send, so for replies to
                            // those sends the divisor is at least 1.
                            long average = totalRtt / count;
                            // report this
                            reportRtt(count, rtt);

                            sentTime = -1;
                            lock.notifyAll();
                        }
                    }
                });
                socket.connect();

                totalRtt = 0;
                for (int i = 0; i < packetCount && !stopped; i++) {
                    // The sender holds lock from the send until wait releases it, so the reply
                    // callback cannot update sentTime before the wait starts.
                    synchronized (lock) {
                        sentTime = SystemClock.elapsedRealtime();
                        count = i + 1;
                        socket.sendText("" + count);
                        try {
                            // Returns early on the listener's notifyAll. If the thread is
                            // interrupted, the exception is swallowed and the loop moves on to the
                            // next message.
                            lock.wait(timeout);
                            // no answer within the timeout
                            if (sentTime > 0) {
                                socket.disconnect();
                                fail();
                                return;
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }

                socket.disconnect();

            } catch (WebSocketException e) {
                e.printStackTrace();
                fail();
                return;

            } catch (IOException e) {
                e.printStackTrace();
                fail();
                return;
            }

            succeed();
        }

        public PingTask() {
        }

        @Override
        public void run() {

            doWSping();

        }


    }


    public void start() {

        // The thread is not stored in worker, so the base forceStop only sets stopped, which the
        // loop checks before each send.
        PingTask pingTask = new PingTask();
        new Thread(pingTask).start();
    }


    @Override
    public String toString() {
        return "MeterTestPing{" +
                "meterTestServer=" + server +
                ", testUseSSL=" + useSsl +
                '}';
    }
}
