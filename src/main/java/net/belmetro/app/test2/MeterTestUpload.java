/*
 * Measures upload throughput with one streaming HTTP POST to a path carrying the test id, written
 * in 8192-byte blocks on a worker thread. Written bytes are summed and sent to the listener as
 * upload samples about every 100 ms. Writing stops when stopped is set, either by forceStop or by
 * a main-thread timer that start schedules. An exception also sets stopped and marks the run
 * failed, and after the loop the run is marked done.
 */
package net.belmetro.app.test2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.belmetro.app.DebugLog;
import net.belmetro.app.test.MeterTestResult;
import net.belmetro.app.test.MeterTestServer;
import net.belmetro.app.test.TestWork;

public class MeterTestUpload extends MeterTestBase {


    private long now = 0;
    private long lastReport = 0;
    private long lastSent;
    private long packets;
    private long bytesSinceReport = 0;
    /**
     * Set to true in the constructor; when false, the task writes blocks without counting or
     * reporting them.
     */
    private boolean reportEnabled;


    public MeterTestUpload(TestWork testWork, int testId, MeterTestResult listener, MeterTestServer meterTestServer, boolean testUseSSL, int timeout, boolean reportBackground) {
        super(testWork, testId, listener, meterTestServer, testUseSSL, timeout, reportBackground);
        bytesSinceReport = 0;
        packets = 0;
        reportEnabled = true;
    }

    private void finishSuccess() {
        DebugLog.log("up finished");
        setDone(true);
    }


    private void reportProgress(long time, long bytesSinceReport) {
        if (listener != null) listener.addUploadSample(time, bytesSinceReport);
    }

    private class HttpUploadTask implements Runnable {

        public HttpUploadTask() {
        }

        @Override
        public void run() {

            now = SystemClock.elapsedRealtime();
            lastReport = now;
            lastSent = now;
            // The inner write loops and the catch all end only with stopped set, so this outer
            // loop runs its body once per task.
            while (!stopped) {
                HttpURLConnection urlc = null;
                try {
                    String urlString = "http" + ((useSsl) ? "s" : "") + "://" + server.getHost() + ":"
                            + ((useSsl) ? server.getSslPort() : server.getPort())
                            + "/upload-" + testId;


                    DebugLog.log("post up: urlString " + urlString);

                    byte[] postBytes = new byte[8192];
                    urlc = (HttpURLConnection) new URL(urlString).openConnection();
                    // Declaring a fixed 256 MiB body lets HttpURLConnection stream it without
                    // buffering. That is 32768 blocks of 8192 bytes, and writing past it throws,
                    // which the catch treats as a failure.
                    urlc.setFixedLengthStreamingMode(256 * 1024 * 1024);
                    urlc.setDoOutput(true);
                    urlc.setRequestMethod("POST");
                    urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    urlc.setRequestProperty("Cache-Control", "no-cache");
                    urlc.setRequestProperty("Origin", "https://www.speedcheck.example");
                    urlc.setUseCaches(false);
                    // Getting the output stream already opens the connection, so the connect call
                    // after it has no further effect.
                    OutputStream out = new DataOutputStream(urlc.getOutputStream());
                    urlc.connect();

                    if (reportEnabled) {
                        while (!stopped) {
                            out.write(postBytes, 0, postBytes.length);
                            out.flush();
                            packets++;
                            bytesSinceReport += postBytes.length;
                            now = SystemClock.elapsedRealtime();
                            long lastOfReport = now - lastReport;
                            // Fires only when strictly more than 100 ms have passed since the last
                            // sample. With the last sample at 2000 ms, a write ending at 2101 ms
                            // reports every byte counted since then.
                            if (lastOfReport > 100) {
                                reportProgress(now, bytesSinceReport);
                                lastReport = now;
                                bytesSinceReport = 0;
                            }
                        }
                    } else {
                        while (!stopped) {
                            out.write(postBytes, 0, postBytes.length);
                            out.flush();
                        }
                    }


                    DebugLog.log("packetCounter " + packets);
                    urlc.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception stops the loop and marks the run failed.
                    if (urlc != null) urlc.disconnect();
                    // failed is set here, yet finishSuccess still runs after the loop, so a failed
                    // run ends with both failed and done set.
                    setFailed(true);
                    stopped = true;
                }


            }

            finishSuccess();
        }
    }


    @Override
    public void forceStop() {
        super.forceStop();
        try {
            worker.interrupt();
        } catch(Exception e) {
        }
    }


    public void start() {

        HttpUploadTask uploadTask = new HttpUploadTask();
        worker = new Thread(uploadTask);
        worker.start();


        DebugLog.log("timeout " + timeout);
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main looper after 1.2 times timeout, so 10000 ms gives 12000 ms. It only
        // raises stopped, and the worker sees the flag after its current write.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DebugLog.log("ontimeout " + timeout);
                stopped = true;
            }
        }, (int) (timeout * 1.2));
    }

    @Override
    public String toString() {
        return "MeterTestUp{" +
                "meterTestServer=" + server +
                ", testUseSSL=" + useSsl +
                '}';
    }
}
