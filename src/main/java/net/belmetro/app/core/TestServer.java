/*
 * Describes one test server and measures its round-trip delay over a secure WebSocket. startTest
 * arms a main-thread watchdog and runs a fresh PingTask on the AsyncTask thread pool. The task
 * sends numbered text messages, and after each reply the running average travels through
 * publishProgress to onProgressUpdate and updatePing, which keeps the lowest value. onPostExecute
 * then sets finished on the main thread. Servers built with secure true skip the ping and are
 * marked finished at once.
 */
package net.belmetro.app.core;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import net.belmetro.app.DebugLog;

/**
 * Test server with a WebSocket ping measurement.
 */
public class TestServer  {

    private boolean secure = false;
    private String hostname = "";
    private String ip = "";
    private int port = 8080;
    private int securePort = 8443;
    private String testServer = "";
    private int dist = -1;

    private String testCountry = "";
    private String testCity = "";
    private String testTitle = "";


    private float ping = -1;
    private double lat = 0;
    private double lon = 0;
    private transient PingTask pingTask = new PingTask();
    private boolean  testing = false;

    private boolean finished = false;
    /**
     * Delay for the outer watchdog. PingTask has its own timeoutMs of 3000, which shadows this
     * field inside the task.
     */
    private int timeoutMs = 5000;





    /**
     * lock guards sentTime, sentCount and totalDelay, which are shared between the sending loop
     * and the listener thread that handles replies.
     */
    class PingTask extends AsyncTask<Void, Long, Boolean> {

        private final Object lock = new Object();
        private int sentCount = 0;
        private long sentTime;
        private long totalDelay = 0;
        private boolean stopped = false;
        private WebSocket socket;
        private int timeoutMs = 3000;


        public PingTask() {
        }

        /**
         * May run before the socket exists; the resulting exception is swallowed, and the stopped
         * flag still halts the loop before its next send.
         */
        public void stop () {
            stopped = true;
            try {
                socket.disconnect();
            } catch (Exception e) {

            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            Boolean result = true;
            String loc = "";

            try {

                loc = "wss://" + hostname + ":" + securePort + "/wsping";
                DebugLog.log("testserver ping " + loc);

                socket = new WebSocketFactory().createSocket(loc);

                socket.addHeader("Origin", "http://www.origin.example");

                socket.addListener(new WebSocketAdapter() {
                    @Override
                    public void onTextMessage(WebSocket websocket, String message) {
                        // Runs on the socket's reading thread. The delay is measured from the last
                        // send and folded into a running mean over sentCount, then published times
                        // ten as a long to keep one decimal. For example, replies after 20 ms and
                        // then 30 ms publish 200 and then 250. Setting sentTime to -1 tells the
                        // waiting loop that a reply came.
                        synchronized (lock) {
                            long now = System.currentTimeMillis();
                            long delay = now - sentTime;
                            totalDelay = totalDelay + delay;
                            float middleLatency = 1.0f * totalDelay / sentCount;
                            publishProgress((long) sentCount, (long) (middleLatency * 10));
                            sentTime = -1;
                            lock.notifyAll();
                        }
                    }


                });


                // connect
                socket.connect();

                // The loop sends again only after a reply, so sentCount equals the number of
                // delays summed into totalDelay and the mean stays exact.
                totalDelay = 0;


                // At most five pings are sent. stopped is checked under the lock before each send,
                // so stop takes effect at the next round.
                for (int i = 0; i < 5; i++) {
                    synchronized (lock) {
                        if (stopped) {
                            break;
                        }
                        sentTime = System.currentTimeMillis();
                        sentCount++;
                        socket.sendText("" + sentCount);
                        try {
                            lock.wait(timeoutMs);
                            // a reply resets sentTime; without one the test ends here
                            if (sentTime <= 0) {
                                continue;
                            }
                            socket.disconnect();
                            return result;
                        } catch (InterruptedException e) {
                        }
                    }
                }

                socket.disconnect();

            } catch (WebSocketException e) {
                // Connection and I/O failures are only logged. The task still returns true, so
                // onPostExecute marks the server finished and ping keeps its previous value, which
                // is -1 if it was never measured.
                StringWriter s = new StringWriter();
                e.printStackTrace(new PrintWriter(s));
                DebugLog.log("testserver (WebSocketException " + loc + "): " + s.toString());
            } catch (IOException e) {
                StringWriter s = new StringWriter();
                e.printStackTrace(new PrintWriter(s));
                DebugLog.log("testserver (IOException " + loc + "): " + s.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean finished) {
            DebugLog.log("onPostExecute " + getHostname() + ": " + finished);

            markFinished();
        }

        @Override
        protected void onProgressUpdate(Long... values) {

            // Undoes the tenfold scaling: 250 becomes 25.0 ms.
            updatePing(values[1] / 10f);

        }


    }


    public void startTest() {

        // Secure servers get no measurement: they are flagged as testing and finished immediately,
        // and ping stays as it was.
        if (secure) {
            testing = true;
            finished = true;
        } else {
            testing = true;
            Handler handler = new Handler(Looper.getMainLooper());
            // After timeoutMs (5000 ms) on the main looper, this stops a ping that is still
            // running, so no further messages are sent. Delays already averaged stay in ping.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (finished == false) {
                        stopPing();
                    }

                }
            }, timeoutMs);

            // A new task is needed each time because an AsyncTask instance can be executed only
            // once. THREAD_POOL_EXECUTOR lets it run alongside other servers' tasks instead of
            // queuing on the serial default executor.
            pingTask = new PingTask();
            try {
                pingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                ;
            }
        }
    }

    public float getDistance(String dUnit) {
        if (dUnit.equals("mi")) {
            // Converts kilometres to miles for "mi"; any other unit returns dist unchanged. For
            // example, dist 100 with "mi" gives 62.13712, which formatDistance rounds to "62 mi".
            return dist * 0.6213712f;
        } else {
            return dist;
        }
    }

    public String formatDistance(String dUnit) {
        String result = "";
        try {
            long distance = Math.round(getDistance(dUnit));
            result = distance + " " + dUnit;
        } catch (Exception e) {
            // Reached when dUnit is null, because equals in getDistance then throws
            // NullPointerException.
            result = "?";
        }
        return result;
    }


    public String getDisplayName(String dUnit) {
        String result = "";
        // The multiserver entry shows only its title. Other servers join country, city and title
        // with " - " and add the distance when dist is not negative: Country, City, Title and 12
        // km give "Country - City - Title (12 km)".
        if (hostname.equals("multiserver")) {
            result = testTitle;
        } else {
            if (testCountry.length() > 0) {
                result += testCountry;
            }
            if (testCity.length() > 0) {
                result += " - " + testCity;
            }
            if (testTitle.length() > 0) {
                result += " - " + testTitle;
            }
            if (dist >= 0) {
                result += " (" + formatDistance(dUnit) + ")";
            }
        }
        return result.trim();
    }


    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getHostname() {
        return hostname;
    }

    public float getPing() {
        return ping;
    }

    public int getPort() {
        return port;
    }

    public int getSecurePort() {
        return securePort;
    }

    public String getCity() {
        return testCity;
    }

    public String getCountry() {
        return testCountry;
    }

    public String getTitle() {
        return testTitle;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isTesting() {
        return testing;
    }

    public void resetState() {
        // Keeps ping, so in the next run updatePing only replaces it with a lower value.
        finished = false;
        testing = false;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public String toString() {
        return "TestServer{" +
                "hostname='" + hostname + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", testServer='" + testServer + '\'' +
                ", dist=" + dist +
                ", testCountry='" + testCountry + '\'' +
                ", testCity='" + testCity + '\'' +
                ", testTitle='" + testTitle + '\'' +
                ", ping=" + ping +
                '}';
    }

    public void markFinished() {
        finished = true;
    }

    public void updatePing(float newPing) {
        // Accepts the first non-negative value and after that only lower ones: after 20.0, a 25.0
        // is ignored and 18.5 replaces it.
        if (ping == -1 || ping > newPing) {
            if (newPing >= 0) {
                ping = newPing;
            }
        }
    }

    public void stopPing () {
        try {
            pingTask.stop();
        } catch (Exception e) {
            markFinished();
        }
    }




    public TestServer(String hostname, int port, int securePort, String testServer, int dist, String testCountry, String testCity, String testTitle, Double lat, Double lon){
        this.hostname = hostname;
        this.port = port;
        this.securePort = securePort;
        this.testServer = testServer;
        this.dist = dist;
        this.testCountry = testCountry;
        this.testCity = testCity;
        this.testTitle = testTitle;
        // lat and lon are boxed Doubles, so passing null throws NullPointerException on unboxing.
        this.lat = lat;
        this.lon = lon;

    }

    public TestServer(String hostname, int port, int securePort, String testServer, int dist, String testCountry, String testCity, String testTitle, Double lat, Double lon, boolean secure){
        this.hostname = hostname;
        this.port = port;
        this.securePort = securePort;
        this.testServer = testServer;
        this.dist = dist;
        this.testCountry = testCountry;
        this.testCity = testCity;
        this.testTitle = testTitle;
        this.lat = lat;
        this.lon = lon;
        this.secure= secure;

    }

    /**
     * port and dist become 0, while securePort keeps 8443 and secure stays false.
     */
    public TestServer() {
        hostname = "";
        port = 0;

        testServer = "";
        dist = 0;

    }
}
