/*
 * Talks to the app's server. Each public method builds a Call whose fill adds request fields and
 * whose done or failed handles the outcome, then hands it to request. request adds the common
 * fields and posts the JSON on a new thread through post. It then calls done with the parsed
 * reply, or failed on any error, so results reach AppState from that worker thread. setContext
 * must come before any request, because baseUrl reads the URL through the context.
 */
package net.belmetro.app;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.belmetro.app.core.AppState;
import net.belmetro.app.core.SpeedTestResult;
import net.belmetro.app.core.TestServer;
import net.belmetro.app.core.Utils;

/**
 * Client of the app's API: JSON over HTTP POST to the base URL in the "api_url" preference
 * (default R.string.api_url). Every request runs on its own thread and carries the device id, the
 * app key and the app hash; results go into AppState, and feedback is answered through the
 * handler.
 */
public class ApiClient {
    /**
     * Receives the feedback reply messages; when it is null those messages are dropped.
     */
    private Handler handler;
    private Context context;
    /**
     * Sent as the "hash" field of every request; it stays 0 until setAppHash is called.
     */
    private int appHash = 0;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setAppHash(int appHash) {
        this.appHash = appHash;
    }

    /**
     * Test servers (distances from the location when one is known), the ISP server and the
     * public IP. A failed request leaves the ready flag and the staleness clock as they were.
     */
    public void initRequest(final AppState appState) {
        // Read once on the calling thread, so a later location change does not alter this request.
        final Location location = appState.getLocation();
        request("init", appState, new Call() {
            @Override
            public void fill(JSONObject body) throws JSONException {
                body.put("lat", location != null ? location.getLatitude() : JSONObject.NULL);
                body.put("lon", location != null ? location.getLongitude() : JSONObject.NULL);
                body.put("net", appState.getNetworkType());
            }

            @Override
            public void done(JSONObject reply) throws JSONException {
                ArrayList<TestServer> servers = new ArrayList<>();
                ArrayList<TestServer> multiServers = new ArrayList<>();
                // A reply without "servers" throws here, so failed runs (a no-op for this call)
                // and nothing in AppState changes.
                JSONArray list = reply.getJSONArray("servers");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject entry = list.getJSONObject(i);
                    TestServer server = toServer(entry);
                    servers.add(server);
                    JSONArray hosts = entry.optJSONArray("hosts");
                    // An entry named "multiserver" stays in servers, and each of its hosts is also
                    // added to multiServers; hosts listed under any other entry are ignored.
                    if (server.getHostname().equals("multiserver") && hosts != null) {
                        for (int j = 0; j < hosts.length(); j++) {
                            multiServers.add(toServer(hosts.getJSONObject(j)));
                        }
                    }
                }
                ArrayList<TestServer> isps = new ArrayList<>();
                // The ISP server is optional: without it testIsps becomes an empty list.
                if (reply.has("isp")) {
                    isps.add(toServer(reply.getJSONObject("isp")));
                }
                // If "ip" turns out to be missing below, these lists have already been replaced,
                // but the ready flag and the clock stay unchanged.
                appState.testSettings.testServers = servers;
                appState.testSettings.multiServers = multiServers;
                appState.testSettings.testIsps = isps;
                // A separate list, so adding to or removing from the ping list does not change
                // testServers.
                appState.testResult.worldPingList = new ArrayList<>(servers);
                appState.setPublicIp(reply.getString("ip"));
                appState.markTime();
                // Set last, so the flag turns true only after the lists, the IP and the clock have
                // been stored.
                appState.setReady(true);
            }
        });
    }

    /**
     * Stored results nearest to the location into nearServers, then the loaded flag.
     */
    public void loadNearServers(final AppState appState) {
        final Location location = appState.getLocation();
        request("near", appState, new Call() {
            @Override
            public void fill(JSONObject body) throws JSONException {
                body.put("lat", location.getLatitude());
                body.put("lon", location.getLongitude());
            }

            @Override
            public void done(JSONObject reply) throws JSONException {
                ArrayList<SpeedTestResult> results = new ArrayList<>();
                JSONArray list = reply.getJSONArray("results");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject r = list.getJSONObject(i);
                    // Missing numbers default to -1 (lat and lon to -1000) and missing text to an
                    // empty string; the new list replaces nearServers even when it is empty.
                    results.add(new SpeedTestResult(r.optString("isp"), r.optString("tariff"), r.optString("period"),
                            r.optString("town"), r.optString("connection"), r.optString("connectionEnd"),
                            r.optInt("version"), r.optInt("down", -1), r.optInt("up", -1), r.optInt("ping", -1),
                            r.optInt("jitter", -1), r.optInt("serverId", -1), r.optInt("testId", -1),
                            r.optInt("attempts", -1), 0, r.optInt("qualityLevel"),
                            (float) r.optDouble("lat", -1000), (float) r.optDouble("lon", -1000), (float) r.optDouble("dist", -1)));
                }
                appState.nearServers = results;
                appState.setNearServersLoaded(true);
            }
        });
    }

    /**
     * On success the handler gets type "sendFeedback"; on failure type "error" with value
     * "sendFeedback".
     */
    public void sendFeedback(AppState appState, final String text, final String email) {
        request("feedback", appState, new Call() {
            @Override
            public void fill(JSONObject body) throws JSONException {
                body.put("text", text);
                body.put("email", email);
            }

            @Override
            public void done(JSONObject reply) {
                reply("sendFeedback", "ok");
            }

            @Override
            public void failed() {
                reply("error", "sendFeedback");
            }
        });
    }

    /**
     * Returns the password as it is sent and should be kept: its MD5 when hash is true. The answer
     * sets the user id (0 for an unknown user or a failed request), then the check-done flag.
     */
    public String checkUser(final AppState appState, final String login, String password, boolean hash) {
        // If MD5 throws, an empty password is sent and also returned.
        String sent = password;
        if (hash) {
            try {
                sent = Utils.md5(password);
            } catch (Exception e) {
                sent = "";
            }
        }
        final String passwordSent = sent;
        request("user", appState, new Call() {
            @Override
            public void fill(JSONObject body) throws JSONException {
                body.put("login", login);
                body.put("password", passwordSent);
            }

            @Override
            public void done(JSONObject reply) {
                // A reply without userId counts as an unknown user (0).
                appState.setUserId(reply.optInt("userId", 0));
                appState.setUserCheckDone(true);
            }

            @Override
            public void failed() {
                appState.setUserId(0);
                appState.setUserCheckDone(true);
            }
        });
        // Returns at once, before the server answers; the user id is set later on the request
        // thread and is marked by the check-done flag.
        return passwordSent;
    }

    /**
     * Reports an intro step; the reply and any failure are ignored.
     */
    public void sendIntroStep(AppState appState, final int step) {
        request("step", appState, new Call() {
            @Override
            public void fill(JSONObject body) throws JSONException {
                body.put("step", step);
            }
        });
    }

    /**
     * host fills both host arguments and must be present, or the whole reply fails; dist defaults
     * to -1 and the coordinates to 0.
     */
    private static TestServer toServer(JSONObject o) throws JSONException {
        return new TestServer(o.getString("host"), o.optInt("port"), o.optInt("sslPort"), o.getString("host"), o.optInt("dist", -1),
                o.optString("country"), o.optString("city"), o.optString("title"), o.optDouble("lat", 0), o.optDouble("lon", 0));
    }

    /**
     * Sends a Bundle with "type" and "value" to the handler, which processes it on the handler's
     * own thread.
     */
    private void reply(String type, String value) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putString("value", value);
        msg.setData(b);
        if (handler != null) handler.sendMessage(msg);
    }

    /**
     * The parts of one request: the body beyond the common fields, and what its reply does.
     */
    private abstract static class Call {
        /**
         * The defaults do nothing, so a call overrides only the hooks it needs.
         */
        public void fill(JSONObject body) throws JSONException {
        }

        public void done(JSONObject reply) throws JSONException {
        }

        public void failed() {
        }
    }

    /**
     * failed runs when the body cannot be built, when the post fails, or when done throws
     * JSONException.
     */
    private void request(final String path, AppState appState, final Call call) {
        final JSONObject body = new JSONObject();
        try {
            body.put("mob", appState.getGeneratedId());
            body.put("key", appState.getAppKey());
            body.put("hash", appHash);
            call.fill(body);
        } catch (JSONException e) {
            // A body that cannot be built fails synchronously on the caller's thread, and no
            // thread is started.
            call.failed();
            return;
        }
        final String url = baseUrl() + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject reply;
                try {
                    // Network errors, non-2xx codes and unparsable replies all land here and are
                    // logged with the path.
                    reply = post(url, body);
                } catch (Exception e) {
                    DebugLog.warn("api " + path + ": " + e);
                    call.failed();
                    return;
                }
                try {
                    // done runs on this worker thread, not on the main thread.
                    call.done(reply);
                } catch (JSONException e) {
                    DebugLog.warn("api " + path + " reply: " + e);
                    call.failed();
                }
            }
        }).start();
    }

    private String baseUrl() {
        String url = context.getString(R.string.api_url);
        // A saved "api_url" preference overrides the built-in value.
        url = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("api_url", url);
        // Guarantees exactly one slash before the path: "base/api" and "base/api/" both give
        // "base/api/init" for the path "init".
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Throws on any answer but 2xx.
     */
    private static JSONObject post(String url, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect and read each time out after 10 s, so a stalled server ends in failed
            // instead of a hung thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = connection.getResponseCode();
            // Integer division groups codes by hundreds: 200 to 299 pass, while 301 or 404 throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                data.write(buffer, 0, n);
            }
            in.close();
            // The whole body is buffered and decoded as UTF-8; an empty body or one that is not a
            // JSON object throws JSONException.
            return new JSONObject(data.toString("UTF-8"));
        } finally {
            // Runs on success and on every throw, releasing the connection.
            connection.disconnect();
        }
    }
}
