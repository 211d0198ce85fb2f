/*
 * Helpers shared by the Robolectric tests. servers() starts the node server process once per JVM
 * and records its ports in the system property "stub.ports". It also makes the server's
 * self-signed certificate the default TLS trust. freshState and onWifiAt rebuild AppState against
 * that server. launch, pump and until move the main looper in 20 ms steps of real time, while
 * SilentWebSocket and records serve single tests. Tests call freshState or onWifiAt first, so the
 * server runs and the preferences are set before any launch.
 */
package net.belmetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import net.belmetro.app.core.AppState;

/**
 * What the tests share: the stub servers of stubs/server (started once per JVM, their test
 * certificate trusted), a fresh AppState, the app started as a user starts it, and the main
 * looper driven in step with real time, so that background threads and delayed posts both run.
 */
public final class TestSupport {
    /**
     * Password for both the PKCS12 store and its key, given to keytool, to the node server and to
     * every KeyStore load here.
     */
    public static final String PASS = "changeit";

    private TestSupport() {
    }

    /** Ports of the stub servers: api, plain speed test, TLS speed test. */
    public static int[] servers() throws Exception {
        // Locking on System.class serializes the start across threads. The system property, not a
        // field, marks the server as started, so later calls only reinstall trust.
        synchronized (System.class) {
            File base = new File(System.getProperty("user.dir"));
            File p12 = new File(base, "target/stub-cert.p12");
            if (System.getProperty("stub.ports") == null) {
                if (!p12.exists()) {
                    // waitFor() makes sure the file exists before node is started with it.
                    new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
                            "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                            "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                            "-storepass", PASS, "-keypass", PASS).inheritIO().start().waitFor();
                }
                final Process node = new ProcessBuilder("node", "stubs/server/server.js", "--pfx", p12.getPath(), "--passphrase", PASS)
                        .directory(base).redirectError(ProcessBuilder.Redirect.INHERIT).start();
                // Blocks until the server prints its first line, which must be "ports " followed
                // by three numbers; null means the process ended first.
                String line = new BufferedReader(new InputStreamReader(node.getInputStream())).readLine();
                if (line == null || !line.startsWith("ports ")) throw new IllegalStateException("stub servers: " + line);
                // The node process is killed when the JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
                // Drops the six-character "ports " prefix, keeping for example "41000 41001
                // 41002".
                System.setProperty("stub.ports", line.substring(6));
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(p12)) {
                keys.load(in, PASS.toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust comes only from this key store, so connections made through the defaults set
            // below accept the stub certificate and no other.
            tmf.init(keys);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            // Both the JVM's default context and HttpsURLConnection's default factory are
            // replaced, covering clients that use either one.
            SSLContext.setDefault(ssl);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            // For example, "41000 41001 41002" gives {41000, 41001, 41002}, in the order api,
            // plain speed test, TLS speed test.
            String[] p = System.getProperty("stub.ports").split(" ");
            return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
        }
    }

    /** A new AppState, as in a new process, and the API setting pointed at the stub server. */
    public static AppState freshState() throws Exception {
        // Clears the private static "instance" field by reflection, so getInstance() below builds
        // a new AppState.
        Field instance = AppState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        prefs().edit().putString("api_url", "http://127.0.0.1:" + servers()[0] + "/").commit();
        return AppState.getInstance();
    }

    /** A fresh AppState, intro done, on Wi-Fi, at a location (as the location callbacks would set it). */
    public static AppState onWifiAt(double latitude, double longitude) throws Exception {
        AppState appState = freshState();
        introDone();
        network(ConnectivityManager.TYPE_WIFI);
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        appState.setLocation(location);
        return appState;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    }

    /** The intro answered, so the app starts on home. */
    public static void introDone() {
        // commit() writes synchronously, so a launch right after this reads the flag.
        prefs().edit().putBoolean("pref_form_done", true).commit();
    }

    /** The active network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available network of the given type with subtype 0, returned by the
        // shadowed ConnectivityManager as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start and resume; the 200 ms pump then runs
        // the work it posted at startup.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        pump(200);
        return controller;
    }

    public static NavController nav(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    /** The screen the nav host shows. */
    public static Fragment current(MainActivity activity) {
        // The nav host's child fragment manager tracks the shown destination as its primary
        // navigation fragment; it is null before any destination is shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Runs the main looper for ms of real time, its clock moving with it. */
    public static void pump(long ms) {
        // The condition never holds, so the loop always runs for the full time.
        until(() -> false, ms);
    }

    /** Runs the main looper until the condition holds (checked on the main thread) or maxMs pass. */
    public static boolean until(BooleanSupplier condition, long maxMs) {
        // Works in steps of 20 ms, so a maxMs of 100 gives five rounds. The condition is checked
        // once more after the loop, so a maxMs of 0 still checks it once.
        for (long waited = 0; waited < maxMs; waited += 20) {
            // idle() runs every task due now and the sleep lets background threads progress.
            // idleFor() then advances the looper clock by the same 20 ms, so delayed posts fall
            // due in step with real time.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return condition.getAsBoolean();
    }

    /** Whether a screen's own handler still holds a posted task (its field "handler"). */
    public static boolean polling(Object fragment) throws Exception {
        // getDeclaredField looks only at the runtime class, so a handler field inherited from a
        // superclass is not found and this throws.
        Field field = fragment.getClass().getDeclaredField("handler");
        field.setAccessible(true);
        // Handler.post() sends messages with what 0, so this sees any posted Runnable.
        return ((Handler) field.get(fragment)).hasMessages(0);
    }

    /**
     * A WebSocket server on loopback for one client: it completes the opening handshake and then
     * never answers. closed opens when the client closes the connection.
     */
    public static final class SilentWebSocket implements AutoCloseable {
        public final CountDownLatch closed = new CountDownLatch(1);
        private final ServerSocket server;

        /** tls: with the stub servers' test certificate. */
        public SilentWebSocket(boolean tls) throws Exception {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            if (tls) {
                // Makes sure the certificate file exists before it is read.
                servers();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(new File(System.getProperty("user.dir"), "target/stub-cert.p12"))) {
                    keys.load(in, PASS.toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, PASS.toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                // Key managers only: this side presents the certificate and checks none.
                ssl.init(kmf.getKeyManagers(), null, null);
                // Bound to loopback on a free port, with a backlog of 1.
                server = ssl.getServerSocketFactory().createServerSocket(0, 1, loopback);
            } else {
                server = new ServerSocket(0, 1, loopback);
            }
            Thread thread = new Thread(this::serve);
            // A daemon thread, so one still blocked in accept() does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        public int port() {
            return server.getLocalPort();
        }

        private void serve() {
            // Serves exactly one client. Closing the server while accept() waits throws, which
            // ends the thread without closed ever being counted down.
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                String key = "";
                // Reads header lines up to the blank line; end of stream also yields "" and ends
                // the loop.
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    // Matched case-insensitively; substring(18) drops the 18-character header name
                    // and its colon.
                    if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
                }
                // The accept value is the Base64 SHA-1 of the client's key joined with the fixed
                // GUID that the WebSocket handshake defines.
                byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8"));
                socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n").getBytes("UTF-8"));
                // Skips the client's small masked frames until a close frame (opcode 8) or the end.
                for (int head = in.read(); head >= 0 && (head & 0x0f) != 8; head = in.read()) {
                    // The second byte's low 7 bits give the payload length, and 4 mask bytes
                    // follow it; a frame starting 0x81 0x85 skips 5 + 4 = 9 bytes.
                    in.readNBytes((in.read() & 0x7f) + 4);
                }
                // Reached on a close frame or at end of stream.
                closed.countDown();
            } catch (Exception e) {
            }
        }

        private static String readLine(InputStream in) throws Exception {
            StringBuilder line = new StringBuilder();
            // Reads up to '\n' or end of stream, dropping '\r' and taking each byte as one char.
            for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
                if (c != '\r') line.append((char) c);
            }
            return line.toString();
        }

        @Override
        public void close() throws Exception {
            // Closing the listening socket also unblocks a pending accept(); serve() closes any
            // accepted client itself.
            server.close();
        }
    }

    /** What the stub API server recorded since it started (GET /records). */
    public static JSONObject records() throws Exception {
        // Sends GET /records to the API port, which it looks up through servers().
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + servers()[0] + "/records").openConnection();
        try (InputStream in = c.getInputStream()) {
            // The whole body, decoded as UTF-8, must be one JSON object.
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
