/*
 * Measures download throughput over a WebSocket by asking the server, in a text message, for a
 * batch of binary messages and counting the bytes that arrive. The send loop in doInBackground and
 * the listener callback share the counters under one lock: the loop sends a request and waits, and
 * the callback runs recordBytes for each binary message and wakes the loop when the batch is
 * nearly complete. recordBytes reports each window's bytes through publishProgress and keeps a
 * running speed that sizes the next request. The run ends after readTimeout ms, after more than
 * maxWindowMs since the start, or on a connection error.
 */
package net.belmetro.app.speedtest;

import android.os.AsyncTask;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

import net.belmetro.app.DebugLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class WebSocketDownloadTask extends AsyncTask<Void, Long, Boolean> {
    public long startTime = 0;
    public long checkedAt = 0;
    public long lastReportTime;
    /**
     * Start of the measurement, set once in doInBackground; speed is totalBytes divided by the
     * milliseconds since it.
     */
    public long windowStart;
    public long windowElapsed;
    /**
     * Bytes since the last progress report; it is published and cleared in recordBytes.
     */
    public long bytesInWindow;                //This value needs to be reset regularly
    public long totalBytes;
    private String host = "";
    private int port = 80;
    private int sslPort = 443;
    private int readTimeout = 5000;
    private Listener listener;
    private int connectTimeout = 3000;
    private final Object lock = new Object();

    private int requests = 0;

    private int sends = 0;
    private long[] samples = new long[5];

    /**
     * Private and set only by recordBytes once maxWindowMs has passed; the send loop stops on it.
     */
    private boolean cancelled = false;
    /**
     * True by default, so the task connects with wss to sslPort unless setSecure(false) is called.
     */
    private boolean secure = true;
    /**
     * Size asked for in the first request; later requests derive it from speed.
     */
    private int chunkSize = 8196;
    /**
     * Sent to the server with each request; recordBytes wakes the loop after windowSize - 1
     * messages, that is after 9.
     */
    private int windowSize = 10;
    private long speed = 0;
    private long now, startedAt;
    private long packetsInWindow = 0, totalPackets = 0;
    private int reportIntervalMs = 250;
    private int maxWindowMs = 5000;
    int adjustFactor = 5;
    private int chunkIndex = 0;

    public WebSocketDownloadTask() {
        startTime = System.currentTimeMillis();
    }

    public boolean isSecure() {
        return secure;
    }

    public interface Listener {
        void onSuccess();

        void onProgress(long done, long total);

        void onFailure();
    }

    /**
     * Runs on the WebSocket thread while the caller holds lock, and returns true when the send
     * loop should issue the next request.
     */
    private boolean recordBytes(int length) {
        bytesInWindow += length;
        totalBytes += length;
        packetsInWindow += 1;
        totalPackets += 1;

        // With adjustFactor set to 1 on every call, the modulo test below passes for every
        // message.
        adjustFactor = 1;

        if (packetsInWindow % adjustFactor == 0) {
            long cnt = System.currentTimeMillis();
            windowElapsed = cnt - lastReportTime;
            // A message in the same millisecond as the last report keeps its bytes in the window
            // for the next report.
            if (windowElapsed > 0) {
                publishProgress(0L, bytesInWindow); //Number of bytes downloaded
                // The window's share of the 250 ms report interval: 300 ms gives 1.2, 150 ms gives
                // 0.6.
                float used = ((float) windowElapsed) / reportIntervalMs;
                if (cnt - windowStart > 0) {
                    // Bytes per millisecond over the whole run: 2500000 bytes in 1000 ms gives
                    // 2500.
                    this.speed = totalBytes / (cnt - windowStart);
                }
                if (used > 1.2) {
                    if (used > 1.4) used = 1.4f;
                    adjustFactor = (int) (adjustFactor / used);
                } else if (used < 0.8) {
                    if (used < 0.6) used = 0.6f;
                    adjustFactor = (int) (adjustFactor / used);
                }
                packetsInWindow = 0;
                bytesInWindow = 0;
                lastReportTime = cnt;
                // Once more than 5000 ms have passed since windowStart, the cancelled flag stops
                // the send loop at its next check, and doInBackground still returns true.
                if (cnt - windowStart > maxWindowMs) {
                    this.cancelled = true;
                }
            }
        }
        chunkIndex++;
        // chunkIndex is reset to 0 at each request, so with windowSize 10 the ninth message of a
        // batch returns true.
        if (chunkIndex >= (windowSize - 1)) {
            chunkIndex = 0;
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String u = "";
        if (this.cancelled) {
            return true;
        }
        checkedAt = System.currentTimeMillis();
        // A task executed more than connectTimeout ms after construction returns true without
        // connecting.
        if (checkedAt - startTime > this.connectTimeout) {
            return true;
        }
        for (int i = 0; i < 5; i++) {
            samples[i] = 0;
        }
        long nowMs = System.currentTimeMillis();
        this.lastReportTime = nowMs;
        this.startedAt = nowMs;
        // All three marks share one instant, so the first report window and the speed both begin
        // at the same time.
        this.windowStart = nowMs;
        try {
            u = "ws" + (isSecure() ? "s" : "") + "://" + this.host + ":" + (isSecure() ? this.sslPort : this.port) + "/wsdown2";
            DebugLog.log("--- started down ---- " + u);

            //Create WebSocket client with Origin header
            WebSocket client = new WebSocketFactory().createSocket(u);
            client.addHeader("Origin", "http://www.speedcheck.example");

            //add WebSocket listener
            client.addListener(new WebSocketAdapter() {
                @Override
                public void onBinaryMessage(WebSocket websocket, byte[] data) {
                    // The lock orders this callback with the send loop, which holds the lock
                    // except while it waits.
                    synchronized (lock) {
                        if (recordBytes(data.length)) {
                            lock.notifyAll();
                        }
                    }
                }

                @Override
                public void onTextMessage(WebSocket websocket, String string) {
                    synchronized (lock) {
                    }
                }
            });
            client.connect();

            // now takes the current time on each pass; the loop stops readTimeout ms after
            // startedAt, 5000 by default, or once cancelled.
            while ((now = System.currentTimeMillis()) <= (startedAt + this.readTimeout) && !this.cancelled) {
                synchronized (this.lock) {
                    if (this.cancelled == true) {
                        break;
                    }
                    this.requests++;
                    this.sends++;
                    this.chunkIndex = 0;
                    if(speed > 0){
                        // The next request scales with speed: 500 bytes/ms gives 500 * 1024 / 10 =
                        // 51200 bytes, kept between 8196 and 10 * 1024 * 1024.
                        chunkSize = (int)(speed * 1024 / 10);
                        if(chunkSize < 8196){
                            chunkSize = 8196;
                        }else if(chunkSize > 10 * 1024 * 1024){
                            chunkSize = 10 * 1024 * 1024;
                        }
                    }
                    // The request text is the size and the message count, such as "51200-10".
                    client.sendText(chunkSize + "-" + windowSize);
                    try {
                        // Waiting releases lock so the callback can run. The wait ends when
                        // recordBytes returns true or after readTimeout ms. An interrupt ends the
                        // loop.
                        this.lock.wait(this.readTimeout);
                    } catch (InterruptedException e) {
                        StringWriter sw2 = new StringWriter();
                        PrintWriter pw2 = new PrintWriter(sw2);
                        e.printStackTrace(pw2);
                        break;
                    }
                }
            }
            client.disconnect();
        } catch (WebSocketException e) {
            StringWriter sw2 = new StringWriter();
            PrintWriter pw2 = new PrintWriter(sw2);
            e.printStackTrace(pw2);
            return false;
        } catch (IOException e) {
            StringWriter sw2 = new StringWriter();
            PrintWriter pw2 = new PrintWriter(sw2);
            e.printStackTrace(pw2);
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean passed) {
        if (listener != null) {
            if (passed) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
            listener = null;       // prevent from future invocations happen
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        if (listener != null) {
            long done = progress[0], total = progress[1];
            listener.onProgress(done, total);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setConnectTimeout(int connectTimeout) {
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSslPort(int sslPort) {
        this.sslPort = sslPort;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
