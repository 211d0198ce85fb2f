/*
 * Downloads one file over HTTP or HTTPS on a background thread, reports each chunk read, then
 * makes one success or failure callback. The caller sets host, ports, sequence, secure flag and
 * listener before execute. doInBackground builds the URL and streams the body in 4096-byte reads,
 * publishing the size of each read, which AsyncTask passes through onProgressUpdate to
 * Listener.onProgress. Its boolean result picks onSuccess or onFailure in onPostExecute.
 */
package net.belmetro.app.speedtest;

import android.os.AsyncTask;

import net.belmetro.app.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloadTask extends AsyncTask<Void, Long, Boolean> {
    private String host = "";
    private int port = 80;
    private int sslPort = 443;
    private int sequence = 0;
    /**
     * Set in the constructor; doInBackground measures the task's age from it against timeout.
     */
    public long startTime = 0;
    public long endTime = 0;
    private int timeout = 3000;
    private Listener listener;
    /**
     * Set by cancel() and checked before the request and after each read; a cancelled download
     * still ends as a success.
     */
    private boolean cancelled = false;
    private boolean secure = false;

    public HttpDownloadTask() {
        startTime = System.currentTimeMillis();
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * AsyncTask runs these on the UI thread; onProgress gets 0 as done and the byte count of one
     * read as total, not a running sum.
     */
    public interface Listener {
        void onSuccess();

        void onProgress(long done, long total);

        void onFailure();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        URL url;
        String u = "";
        if (this.cancelled) {
            return true;
        }
        endTime = System.currentTimeMillis();
        // With the default timeout of 3000, a task executed 3001 ms after construction returns
        // true without any network traffic.
        if (endTime - startTime > timeout) {
            return true;
        }
        try {
            u = "http" + (isSecure() ? "s" : "") + "://" + this.host + ":" + (isSecure() ? this.sslPort : this.port) + "/f-50000.png?i=" + this.sequence + "&s=" + Long.toString(Math.round(Math.random() * 999999));
            DebugLog.log("--- started down ---- " + u);
            if (u.length() > 0) {
                HttpURLConnection connection = null;
                try {
                    url = new URL(u);
                    connection = (HttpURLConnection) url.openConnection();
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[4096];
                    int counter;
                    while ((counter = in.read(buffer)) != -1) {
                        // Both AsyncTask's own cancel flag and this class's flag stop the read,
                        // and the stream and connection are closed before returning true.
                        if (this.isCancelled() || this.cancelled) {
                            in.close();
                            connection.disconnect();
                            return true;
                        }
                        // One progress event per read, such as 4096 for a full buffer and fewer
                        // for the last read.
                        publishProgress(0L, (long) counter); //Number of bytes downloaded
                    }
                    in.close();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    StringWriter sw2 = new StringWriter();
                    PrintWriter pw2 = new PrintWriter(sw2);
                    e.printStackTrace(pw2);
                    String sStackTrace2 = sw2.toString(); // stack trace as a string
                    DebugLog.warn("down (MalformedURLException " + u + "): " + sStackTrace2);
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    StringWriter sw2 = new StringWriter();
                    PrintWriter pw2 = new PrintWriter(sw2);
                    e.printStackTrace(pw2);
                    String sStackTrace2 = sw2.toString(); // stack trace as a string
                    DebugLog.warn("down (IOException " + u + "): " + sStackTrace2);
                    // connection is still null when openConnection itself threw, so the check
                    // avoids a call on null.
                    if (connection != null) connection.disconnect();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    StringWriter sw2 = new StringWriter();
                    PrintWriter pw2 = new PrintWriter(sw2);
                    e.printStackTrace(pw2);
                    String sStackTrace2 = sw2.toString(); // stack trace as a string
                    DebugLog.warn("down (Exception " + u + "): " + sStackTrace2);
                    return false;
                }
                connection.disconnect();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StringWriter sw2 = new StringWriter();
            PrintWriter pw2 = new PrintWriter(sw2);
            e.printStackTrace(pw2);
            String sStackTrace2 = sw2.toString(); // stack trace as a string
            DebugLog.warn("down (Exception " + u + "): " + sStackTrace2);
            return false;
        }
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
            // doInBackground always passes 0 as the first value, so done carries no count here.
            long done = progress[0], total = progress[1];
            listener.onProgress(done, total);
        }
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTimeout(int timeout) {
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
