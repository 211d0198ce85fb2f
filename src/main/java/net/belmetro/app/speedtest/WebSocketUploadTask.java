/*
 * Measures upload throughput over a WebSocket by sending binary payloads of random bytes and
 * reading the server's JSON replies, which carry the byte total received so far. The send loop and
 * the reply callback share counters, reply times and sizeIndex under one lock. The loop sends one
 * payload per pass and waits only when more than three sends have no reply. The callback reports
 * the new bytes through publishProgress, records the gap since the previous reply, and moves to a
 * larger payload when replies come faster than minInterval and to a smaller one when slower than
 * maxInterval. The run ends after waitTimeout ms, on cancel(), or as a failure when a wait gets no
 * reply or the connection fails.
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
import java.util.Random;

import org.json.JSONObject;

public class WebSocketUploadTask extends AsyncTask<Void, Long, Boolean> {
    private String host = "";
    private int port = 80;
    private int sslPort = 443;
    private int sequence = 0;
    private int waitTimeout = 5000;
    public long startTime = 0;
    public long checkTime = 0;
    private Listener listener;
    private int connectTimeout = 3000;
    private final Object lock = new Object();
    /**
     * previousReply stays 0 until the first reply with a datasize, so that reply records no
     * interval; averageInterval is the mean kept by recordInterval.
     */
    private long previousReply = 0, lastReplyTime, averageInterval;
    /**
     * Milliseconds between replies: an average below 10 grows the payload, one above 100 shrinks
     * it.
     */
    private long minInterval = 10, maxInterval = 100;
    private int sendCount = 0;
    /**
     * The server's last reported total; progress carries the increase over it.
     */
    private int lastReceived = 0;
    /**
     * sizeIndex stays between 0 and 12 through adjustSizeIndex. The send switch maps 1 to 12 onto
     * payload2k to payload8m, one buffer per entry of sizes; any other index sends payload1k.
     */
    private int[] sizes = {1, 2, 5, 10, 20, 50, 100, 500, 1000, 2000, 4000, 6000, 8000};
    private int sizeIndex = 0;
    private byte[] payload1k = new byte[1000];
    private byte[] payload2k = new byte[2000];
    private byte[] payload5k = new byte[5000];
    private byte[] payload10k = new byte[10000];
    private byte[] payload20k = new byte[20000];
    private byte[] payload50k = new byte[50000];
    private byte[] payload100k = new byte[100000];
    private byte[] payload500k = new byte[500000];
    private byte[] payload1m = new byte[1000000];
    private byte[] payload2m = new byte[2000000];
    private byte[] payload4m = new byte[4000000];
    private byte[] payload6m = new byte[6000000];
    private byte[] payload8m = new byte[8000000];
    /**
     * sendCounter minus replyCount is the number of sends still without a reply.
     */
    private int sendCounter = 0, replyCount = 0;
    private int intervalIndex = 0;
    /**
     * The five latest reply gaps, used as a ring buffer and zeroed at the start of each run.
     */
    private long[] intervals = new long[5];
    private long now, startedAt;
    private boolean cancelled = false;
    private boolean secure = true;

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isSecure() {
        return secure;
    }

    public WebSocketUploadTask() {
        startTime = System.currentTimeMillis();
    }

    public void cancel() {
        this.cancelled = true;
    }

    public interface Listener {
        void onSuccess();

        void onProgress(long done, long total);

        void onFailure();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String u = "";
        if (this.cancelled) {
            return true;
        }
        checkTime = System.currentTimeMillis();
        // A task executed more than connectTimeout ms after construction returns true without
        // connecting.
        if (checkTime - startTime > this.connectTimeout) {
            return true;
        }
        for (int i = 0; i < 5; i++) {
            intervals[i] = 0;
        }
        // The thirteen buffers, 21688000 bytes in all, get fresh random bytes before connecting.
        new Random().nextBytes(payload1k);
        new Random().nextBytes(payload2k);
        new Random().nextBytes(payload5k);
        new Random().nextBytes(payload10k);
        new Random().nextBytes(payload20k);
        new Random().nextBytes(payload50k);
        new Random().nextBytes(payload100k);
        new Random().nextBytes(payload500k);
        new Random().nextBytes(payload1m);
        new Random().nextBytes(payload2m);
        new Random().nextBytes(payload4m);
        new Random().nextBytes(payload6m);
        new Random().nextBytes(payload8m);
        // Set after filling the buffers, so the fill time does not count against waitTimeout.
        startedAt = System.currentTimeMillis();
        try {

            u = "ws" + (isSecure() ? "s" : "") + "://" + this.host + ":" + (isSecure() ? this.sslPort : this.port) + "/wsup-" + this.sequence;
            DebugLog.log("testserver up " + u);

            //Create WebSocket client with Origin header
            WebSocket client = new WebSocketFactory().createSocket(u);
            client.addHeader("Origin", "http://www.speedcheck.example");

            //add WebSocket listener
            client.addListener(new WebSocketAdapter() {
                @Override
                public void onTextMessage(WebSocket websocket, String string) {
                    synchronized (lock) {
                        int datasize = 0;
                        try {
                            JSONObject json = new JSONObject(string);
                            // datasize is read as a JSON string; a missing key or non-number
                            // leaves 0, which skips the report and the size change but still
                            // counts the reply and wakes the loop.
                            datasize = Integer.parseInt(json.getString("datasize"));
                        } catch (Exception e) {
                        }
                        if (datasize > 0) {
                            // The reply carries a running total, so progress reports the increase:
                            // 70000 after 50000 gives 20000.
                            publishProgress(0L, (long) (datasize - lastReceived)); //Number of bytes uploaded
                            lastReplyTime = System.currentTimeMillis();
                            if (previousReply > 0) {
                                recordInterval(lastReplyTime - previousReply);
                            }
                            // Early averages are 0, so the first replies step the size up; an
                            // average of 150 steps it down, and 10 to 100 leaves it.
                            if (averageInterval < minInterval) {
                                adjustSizeIndex(1);
                            } else if (averageInterval > maxInterval) {
                                adjustSizeIndex(-1);
                            }

                            lastReceived = datasize;
                            previousReply = lastReplyTime;
                        }
                        // -1 tells the waiting loop that a reply came; the while condition sets
                        // now to the current time again on the next pass.
                        now = -1L;
                        ++replyCount;
                        lock.notifyAll();
                    }
                }
            });
            client.connect();

            // The loop stops waitTimeout ms after startedAt, 5000 by default, or after cancel().
            while ((now = System.currentTimeMillis()) <= (startedAt + this.waitTimeout) && !this.cancelled) {
                synchronized (this.lock) {
                    if (this.cancelled == true) {
                        break;
                    }

                    ++this.sendCount;
                    ++this.sendCounter;
                    // Index 0 falls to the default and sends the 1000-byte payload.
                    switch (sizeIndex) {
                        case 1:
                            client.sendBinary(payload2k);
                            break;
                        case 2:
                            client.sendBinary(payload5k);
                            break;
                        case 3:
                            client.sendBinary(payload10k);
                            break;
                        case 4:
                            client.sendBinary(payload20k);
                            break;
                        case 5:
                            client.sendBinary(payload50k);
                            break;
                        case 6:
                            client.sendBinary(payload100k);
                            break;
                        case 7:
                            client.sendBinary(payload500k);
                            break;
                        case 8:
                            client.sendBinary(payload1m);
                            break;
                        case 9:
                            client.sendBinary(payload2m);
                            break;
                        case 10:
                            client.sendBinary(payload4m);
                            break;
                        case 11:
                            client.sendBinary(payload6m);
                            break;
                        case 12:
                            client.sendBinary(payload8m);
                            break;
                        default:
                            client.sendBinary(payload1k);
                            break;
                    }

                    // Waits once more than three sends have no reply: with replyCount 0 the fourth
                    // send, sendCounter 4, triggers the wait.
                    if (this.sendCounter > this.replyCount + 3) {
                        try {
                            // Waiting releases lock so the callback can run; it returns on a reply
                            // or after waitTimeout ms.
                            lock.wait(this.waitTimeout);
                            // a reply sets now to -1; otherwise the wait timed out
                            if (now <= 0) {

                            } else {
                                client.disconnect();
                                return false;
                            }
                        } catch (InterruptedException e) {

                        }
                    }

                }
            }
            client.disconnect();
        } catch (WebSocketException e) {
            StringWriter sw2 = new StringWriter();
            PrintWriter pw2 = new PrintWriter(sw2);
            e.printStackTrace(pw2);
            String sStackTrace2 = sw2.toString(); // stack trace as a string
            DebugLog.warn("up (WebSocketException " + u + "): " + sStackTrace2);
            return false;
        } catch (IOException e) {
            StringWriter sw2 = new StringWriter();
            PrintWriter pw2 = new PrintWriter(sw2);
            e.printStackTrace(pw2);
            String sStackTrace2 = sw2.toString(); // stack trace as a string
            DebugLog.warn("up (IOException " + u + "): " + sStackTrace2);
            return false;
        }

        return true;
    }

    /**
     * Divides by 5 over all slots, including zeros from the reset, so early averages run low: a
     * single gap of 40 ms gives 40 / 5 = 8, below minInterval, and the division truncates.
     */
    public void recordInterval(long newInterval) {
        intervals[intervalIndex] = newInterval;
        intervalIndex++;
        if (intervalIndex >= 5) intervalIndex = 0;
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            sum += intervals[i];
        }
        averageInterval = sum / 5;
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

    /**
     * Only 1 and -1 move the index, one step each, clamped to the ends of sizes; any other value
     * leaves it.
     */
    public void adjustSizeIndex(int value) {
        if (value == 1) {
            sizeIndex++;
            if (sizeIndex >= sizes.length) sizeIndex = sizes.length - 1;
        } else if (value == -1) {
            sizeIndex--;
            if (sizeIndex < 0) sizeIndex = 0;
        }
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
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

    /**
     * Caps both the length of the send loop and each wait for a reply.
     */
    public void setWaitTimeout(int waitTimeout) {
        this.waitTimeout = waitTimeout;
    }
}
