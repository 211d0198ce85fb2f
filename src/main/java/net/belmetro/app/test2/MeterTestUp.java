/*
 * Measures upload throughput over a WebSocket whose path carries the test id. The worker thread
 * sends binary chunks of zeroes until the timeout passes or stopped is set. The message listener
 * reads the server's running byte total from JSON acknowledgements, reports each increase as an
 * upload sample and resizes later chunks to match the observed rate. Both sides meet on lock: the
 * sender waits after a send whenever chunks sent outnumber acknowledgements, and the listener
 * wakes it on each message. Connection or I/O errors end the run as failed.
 */
package net.belmetro.app.test2;

import android.os.SystemClock;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;

import org.json.JSONObject;

import net.belmetro.app.DebugLog;
import net.belmetro.app.test.MeterTestResult;
import net.belmetro.app.test.MeterTestServer;
import net.belmetro.app.test.TestWork;

public class MeterTestUp extends MeterTestBase {


    /**
     * Starts at 10000 bytes; the listener keeps it between 1000 and 1000000.
     */
    private int chunkSize = 10000;
    /**
     * Size of the current codeBytes array, so a new array is built only when chunkSize changes.
     */
    private int lastChunkSize = 0;
    private long lastTime = 0;
    /**
     * Last datasize value reported, used to turn the server's running total into the increase
     * since the previous sample.
     */
    private long lastBytes = 0;

    private int sentCount = 0;
    private int sentChunks = 0;
    private int ackCount = 0;

    private long now = 0;
    private long startTime = 0;


    public MeterTestUp(TestWork testWork, int testId, MeterTestResult listener, MeterTestServer meterTestServer, boolean testUseSSL, int timeout, boolean reportBackground) {
        super(testWork, testId, listener, meterTestServer, testUseSSL, timeout, reportBackground);
        DebugLog.log("MeterTestUp: " + toString());

    }

    private void finishSuccess() {
        DebugLog.log("up finished");
        setDone(true);
    }


    private void reportProgress(long time, long bytesSinceReport) {
        if (listener != null) listener.addUploadSample(time, bytesSinceReport);
    }

    private void finishFailure() {
        DebugLog.log("up failed");
        setFailed(true);
        setDone(true);
    }


    private class WsUploadTask implements Runnable {

        public WsUploadTask() {
        }

        @Override
        public void run() {

            byte[] codeBytes = new byte[1000];

            now = SystemClock.elapsedRealtime();
            lastTime = now;
            startTime = now;

            try {
                String urlString = "ws" + ((useSsl) ? "s" : "") + "://" + server.getHost() + ":"
                        + ((useSsl) ? server.getSslPort() : server.getPort())
                        + "/wsup-" + testId;

                DebugLog.log("up: urlString " + urlString);

                WebSocketFactory factory = new WebSocketFactory();
                WebSocket socket = factory.createSocket(urlString);
                socket.addHeader("Origin", "https://www.speedcheck.example");
                socket.addListener(new WebSocketAdapter() {
                    @Override
                    public void onTextMessage(WebSocket socket, String text) {

                        synchronized (lock) {


                            sentCount++;

                            int datasize = 0;
                            try {
                                JSONObject json = new JSONObject(text);
                                // A missing or unparsable datasize leaves this at 0, so nothing is
                                // reported, but the message still counts as an acknowledgement
                                // below.
                                datasize = Integer.parseInt(json.getString("datasize"));
                            } catch (Exception e) {
                            }


                            // For example, totals of 50000 and then 120000 report 70000 bytes. A
                            // total not above lastBytes reports nothing and leaves lastTime
                            // unchanged.
                            long unreportedBytes = datasize - lastBytes;
                            if (unreportedBytes > 0) {
                                now = SystemClock.elapsedRealtime();
                                // report bytes transfered
                                reportProgress(now, unreportedBytes);

                                // calculate the optimum chunk size for the current uplink speed.
                                long interval = now - lastTime;
                                // Only intervals under 10 ms or over 100 ms resize the chunk; the
                                // interval > 0 test rules out a zero divisor.
                                if (interval > 0 && (interval < 10 || interval > 100)) {
                                    // Integer division gives whole bytes per millisecond before
                                    // the conversion to float, and dividing by 0.055 then scales
                                    // that up. For example, 70000 bytes over 140 ms is 500 per ms,
                                    // which gives a chunk of 9090 bytes.
                                    float rate = unreportedBytes / interval;
                                    chunkSize = (int) (rate / 0.055f);
                                    if (chunkSize < 1000)
                                        chunkSize = 1000;
                                    else if (chunkSize > 1000000)
                                        chunkSize = 1000000;
                                }
                                lastTime = now;
                                lastBytes = datasize;
                            }


                            ackCount++;

                            lock.notifyAll();


                        }
                    }
                });
                socket.connect();

                while (true) {
                    now = SystemClock.elapsedRealtime();
                    // The deadline counts from the start of the task, and reaching it is a
                    // success, not a failure.
                    if (now > startTime + timeout || stopped) {
                        // max uplink test timeout
                        stopped = true;
                        finishSuccess();
                        break;
                    }
                    synchronized (lock) {
                        // Checked again under the lock, because stopped may have changed while the
                        // deadline check ran without it.
                        if (stopped) {
                            break;
                        }
                        sentCount++;
                        sentChunks++;
                        if (chunkSize != lastChunkSize) {
                            codeBytes = new byte[chunkSize];
                            lastChunkSize = chunkSize;
                        }
                        socket.sendBinary(codeBytes);
                        // do not flood the network
                        if (sentChunks > ackCount) {
                            try {
                                lock.wait(timeout);
                                if (stopped) {
                                    socket.disconnect();
                                    finishSuccess();
                                    return;
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }

                socket.disconnect();
            } catch (WebSocketException e) {
                e.printStackTrace();
                finishFailure();
                return;

            } catch (IOException e) {
                e.printStackTrace();
                finishFailure();
                return;
            }

            finishSuccess();
        }
    }


    @Override
    public void forceStop() {
        super.forceStop();
        try {
            // The catch covers a forceStop call made before start has created worker.
            worker.interrupt();
        } catch(Exception e) {
        }
    }



    public void start() {

        WsUploadTask uploadTask = new WsUploadTask();
        worker = new Thread(uploadTask);
        worker.start();
    }

    @Override
    public String toString() {
        return "MeterTestUp{" +
                "meterTestServer=" + server +
                ", testUseSSL=" + useSsl +
                '}';
    }
}
