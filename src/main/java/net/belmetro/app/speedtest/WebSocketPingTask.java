/*
 * Measures round-trip time over a WebSocket by sending up to 20 numbered text pings one at a time
 * and timing each text reply. The send loop and the reply callback share sendTime, pingCount and
 * totalPing under one lock: the loop stamps sendTime, sends and waits, and the callback computes
 * the elapsed time, publishes it with the ping number, clears sendTime and wakes the loop. A ping
 * with no reply within readTimeout ends the run as a failure, while cancel() stops it before the
 * next ping as a success.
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

public class WebSocketPingTask extends AsyncTask<Void, Long, Boolean> {
    private String host = "";
    private int port = 80;
    private int sslPort = 443;
    private int readTimeout = 5000;
    private Listener listener;
    private boolean cancelled = false;
    private final Object lock = new Object();

    /**
     * Send time of the pending ping; the reply callback sets it to -1.
     */
    private long sendTime;
    private int pingCount = 0;
    /**
     * Sum of all elapsed times, reset to 0 after connecting.
     */
    private long totalPing = 0;
    private boolean secure = true;

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isSecure() {
        return secure;
    }

    public interface Listener {
        void onSuccess();

        void onProgress(long done, long total);

        void onFailure();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String u = "";
        try {
            u = "ws" + (isSecure() ? "s" : "") + "://" + this.host + ":" + (isSecure() ? this.sslPort : this.port) + "/wsping";
            DebugLog.log("--- started ping ---- " + u);

            //Create WebSocket client with Origin header
            WebSocket client = new WebSocketFactory().createSocket(u);
            client.addHeader("Origin", "http://www.speedcheck.example");

            //add WebSocket listener
            client.addListener(new WebSocketAdapter() {
                @Override
                public void onTextMessage(WebSocket websocket, String string) {
                    synchronized (lock) {
                        // Elapsed time runs from the latest send, so a reply is matched to
                        // whichever ping is pending and its text is not read.
                        long elapsed = System.currentTimeMillis() - sendTime;
                        totalPing += elapsed;
                        long avg = totalPing / pingCount;
                        if (sendTime > 0) {
                            // done is the ping number from 1 to 20 and total is milliseconds: a
                            // ping sent at 1000 and answered at 1032 gives onProgress(n, 32).
                            publishProgress(0L + pingCount, elapsed);
                        }
                        sendTime = -1;
                        lock.notifyAll();
                    }
                }
            });

            client.connect();

            totalPing = 0;
            // pingCount advances in the body, so an interrupted wait goes on to the next ping
            // instead of repeating one.
            for (pingCount = 0; pingCount < 20; ) {
                synchronized (lock) {
                    if (this.cancelled == true) {
                        break;
                    }
                    sendTime = System.currentTimeMillis();
                    pingCount++;
                    // The payload is the ping number as text, "1" for the first and "20" for the
                    // last.
                    client.sendText("" + pingCount);
                    try {
                        // Waiting releases lock so the callback can run; it returns on a reply or
                        // after readTimeout ms, 5000 by default.
                        lock.wait(this.readTimeout);
                    } catch (InterruptedException e) {
                        continue;
                    }
                    // a reply resets sendTime, so a value still set means the ping timed out
                    if (sendTime > 0) {
                        client.disconnect();
                        return false;
                    }
                }
            }
            client.disconnect();

        } catch (WebSocketException e) {
            // Connection and send errors are logged with the URL and return false, so
            // onPostExecute calls onFailure.
            StringWriter sw2 = new StringWriter();
            PrintWriter pw2 = new PrintWriter(sw2);
            e.printStackTrace(pw2);
            String sStackTrace2 = sw2.toString(); // stack trace as a string
            DebugLog.warn("down (WebSocketException " + u + "): " + sStackTrace2);
            return false;
        } catch (IOException e) {
            StringWriter sw2 = new StringWriter();
            PrintWriter pw2 = new PrintWriter(sw2);
            e.printStackTrace(pw2);
            String sStackTrace2 = sw2.toString(); // stack trace as a string
            DebugLog.warn("down (IOException " + u + "): " + sStackTrace2);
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

    public void setPort(int port) {
        this.port = port;
    }

    public void setSslPort(int sslPort) {
        this.sslPort = sslPort;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
