/*
 * Measures download throughput by fetching the same file path over HTTP or HTTPS in a loop on one
 * worker thread, until the deadline passes or the test is stopped. Bytes read are accumulated and
 * handed to the listener as a download sample about every 200 ms. start creates and starts the
 * worker, and forceStop sets stopped and interrupts it. Any exception ends the run with stopped,
 * failed and done all set, while a normal end sets only done.
 */
package net.belmetro.app.test2;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import net.belmetro.app.DebugLog;
import net.belmetro.app.test.MeterTestResult;
import net.belmetro.app.test.MeterTestServer;
import net.belmetro.app.test.TestWork;

public class MeterTestDown extends MeterTestBase {

    /**
     * Bytes read since the last sample; it is reset to zero after each report, so every sample
     * carries only the new bytes.
     */
    private long bytesSinceReport = 0;

    public MeterTestDown(TestWork testWork, int testId, MeterTestResult listener, MeterTestServer meterTestServer, boolean testUseSSL, int timeout, boolean reportBackground) {
        super(testWork, testId, listener, meterTestServer, testUseSSL, timeout, reportBackground);
        DebugLog.log("MeterTestDown: " + toString());
    }

    private void abortWithError() {
        stopped = true;
        setFailed(true);
        setDone(true);
    }

    private void finish() {
        setDone(true);
    }


    private void reportProgress(long time, long bytesSinceReport) {
        if (listener != null) listener.addDownloadSample(time, bytesSinceReport);
    }

    private class DownloadTask implements Runnable {

        public DownloadTask() {
        }

        @Override
        public void run() {

            // One 256 KiB array, reused for every read and also used as the BufferedInputStream
            // buffer size.
            int codeLength = 256 * 1024;
            byte[] codeBytes = new byte[codeLength];
            long now = SystemClock.elapsedRealtime();
            // Set only once, so the deadline below counts from task start, not from each new
            // request, and a report can span several short requests.
            long lastSent = now;
            long sinceReport = now;
            InputStream is = null;

            while (!stopped) {
                try {
                    // The random s value, from 0 to 999999, gives each request a different query
                    // string; the port follows useSsl.
                    String urlString = "http" + ((useSsl) ? "s" : "") + "://" + server.getHost() + ":"
                            + ((useSsl) ? server.getSslPort() : server.getPort())
                            + "/f-50000.png?i=" + testId + "&s=" + Long.toString(Math.round(Math.random() * 999999));

                    DebugLog.log("down: forceStop " + stopped + " urlString " + urlString);
                    if (urlString.length() > 0) {
                        URL url = new URL(urlString);
                        URLConnection urlc = url.openConnection();
                        // Connect and read timeouts are 1.5 times the test timeout, so 10000 ms
                        // gives 15000 ms.
                        urlc.setConnectTimeout((int) (timeout * 1.5f));
                        urlc.setReadTimeout((int) (timeout * 1.5f));
                        urlc.setRequestProperty("Accept-Encoding", "identity");
                        urlc.setUseCaches(false);
                        urlc.setDoOutput(false);
                        urlc.setDoInput(true);
                        is = new BufferedInputStream(urlc.getInputStream(), codeLength);
                        boolean keepRunning = true;
                        while (keepRunning) {
                            long readBytes = 0;
                            {
                                int bytesRead = is.read(codeBytes);
                                // At end of body this pass still falls through to the report check
                                // with zero bytes. The inner loop then ends, and the outer loop
                                // opens a new request unless stopped is set.
                                if (bytesRead == -1) {
                                    keepRunning = false;
                                } else {
                                    readBytes += bytesRead;
                                }
                            }
                            bytesSinceReport += readBytes;
                            now = SystemClock.elapsedRealtime();
                            long lastOfReport = now - sinceReport;
                            // Samples go out at most about every 200 ms, or at once when stopped
                            // is set. For example, with the last report at 1000 ms, reads ending
                            // at 1150 and 1210 ms give one sample at 1210 holding the bytes of
                            // both reads.
                            boolean doReport = lastOfReport >= 200;
                            if (doReport || stopped) {
                                reportProgress(now, bytesSinceReport);
                                bytesSinceReport = 0;
                                // end the test once its time is up
                                if (now >= lastSent + timeout || stopped) {
                                    stopped = true;
                                    keepRunning = false;
                                }
                                sinceReport = now;
                            }
                        }
                        is.close();

                        DebugLog.log("downloaded: urlString " + urlString + " closed");
                    }


                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    abortWithError();
                    return;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    abortWithError();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // is may still be null if the failure came before the stream was opened; the
                    // empty catch absorbs that.
                    try {
                        is.close();
                    } catch (Exception e2) {
                    }
                    abortWithError();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    abortWithError();
                    return;
                }
            }

            // Reached only when the loop finds stopped set at its top, so a timed or forced end
            // counts as success.
            finish();
        }
    }


    @Override
    public void forceStop() {
        DebugLog.log("MeterTestDown doForceStop " + server.getHost());
        super.forceStop();
        try {
            // The catch also absorbs the case where start has not yet created worker.
            worker.interrupt();
        } catch(Exception e) {
        }
    }


    public void start() {

        DebugLog.log("MeterTestDown start " + server.getHost());
        DownloadTask downloadTask = new DownloadTask();
        worker = new Thread(downloadTask);
        worker.start();
    }


    @Override
    public String toString() {
        return "MeterTestDown{" +
                "meterTestServer=" + server +
                ", testUseSSL=" + useSsl +
                '}';
    }
}
