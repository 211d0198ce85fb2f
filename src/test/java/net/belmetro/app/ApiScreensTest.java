/*
 * Robolectric tests that launch MainActivity and check each screen's visible state together with
 * its side effects: shared preferences, AppState fields and the entries TestSupport.records()
 * returns. Every test starts from setUp's Wi-Fi state at 49.2, 16.6, and most first wait up to 15
 * s for the start button to enable, which marks a finished init; the unreachable-API test shows it
 * stays disabled otherwise. Entries in records() are tied to this run through their "mob" field,
 * which must equal AppState's generated id.
 */
package net.belmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import net.belmetro.app.core.AppState;
import net.belmetro.app.core.SpeedTestResult;

@RunWith(RobolectricTestRunner.class)
public class ApiScreensTest {
    /**
     * Shared with the app under test: assertions read selection, user id, readiness and location
     * straight from it, and one test changes the location before launching.
     */
    private AppState appState;

    @Before
    public void setUp() throws Exception {
        // The latitude 49.2 is checked again in the init entry, and this position puts Brno first
        // among the nearest servers and results.
        appState = TestSupport.onWifiAt(49.2, 16.6);
    }

    // Init reaches the API; IP, nearest server title, server overlay, kept pick, help dialog.
    @Test
    public void homeShowsServersFromApi() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        assertTrue(TestSupport.until(activity.findViewById(R.id.button_test_start)::isEnabled, 15000));
        // Fails with an AssertionError if no init entry carries this device's id.
        JSONObject init = find(TestSupport.records().getJSONArray("inits"), "mob", appState.getGeneratedId());
        assertEquals(49.2, init.getDouble("lat"), 1e-9);
        assertEquals("127.0.0.1", text(activity, R.id.home_ip));
        // Only the prefix up to the opening parenthesis is fixed, so whatever the title adds after
        // it is not checked.
        assertTrue(text(activity, R.id.server_title).startsWith("CZ - Brno - Brno - MUNI ("));

        activity.findViewById(R.id.server_button).performClick();
        View overlay = activity.findViewById(R.id.overcontent_servers);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ListView list = activity.findViewById(R.id.startTestServer);
        Set<String> shown = new HashSet<>();
        // Each row is built with a null convertView, so every position gets its own inflated view;
        // titles go into a set, so order and repeats are ignored.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.device_item_title)).getText().toString());
        }
        // Paths.get resolves against the working directory, so this only finds the fixture when
        // tests run from the directory holding stubs/.
        JSONArray servers = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/servers.json")), "UTF-8")).getJSONArray("servers");
        Set<String> expected = new HashSet<>();
        for (int i = 0; i < servers.length(); i++) expected.add(servers.getJSONObject(i).getString("title"));
        // Set equality means every listed server is shown and nothing extra appears.
        assertEquals(expected, shown);

        // Position 2 is clicked with id 2; afterwards AppState keeps the index 2 while preferences
        // keep the host name, here "localhost".
        View row = list.getAdapter().getView(2, null, list);
        String picked = ((TextView) row.findViewById(R.id.device_item_title)).getText().toString();
        list.performItemClick(row, 2, 2);
        assertEquals(2, appState.getSelectedServer());
        assertEquals("localhost", TestSupport.prefs().getString("selectedServer", null));
        // Picking a server also closes the overlay and puts the chosen title into the home header.
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(text(activity, R.id.server_title).contains(picked));

        activity.findViewById(R.id.helper_button_internet).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // Switches kept per network type; on mobile the warning comes before the test screen.
    @Test
    public void startKeepsSwitchesPerNetworkAndWarnsOnMobile() {
        ActivityController<MainActivity> wifi = TestSupport.launch();
        MainActivity activity = wifi.get();
        View start = activity.findViewById(R.id.button_test_start);
        assertTrue(TestSupport.until(start::isEnabled, 15000));
        ((SwitchCompat) activity.findViewById(R.id.switch_worldping)).setChecked(true);
        start.performClick();
        TestSupport.pump(300);
        assertEquals(R.id.nav_result, TestSupport.nav(activity).getCurrentDestination().getId());
        // The switch is saved under a "wifi_" key when the test starts, and no "rest_" copy is
        // written.
        assertTrue(TestSupport.prefs().getBoolean("wifi_worldpipng", false));
        assertFalse(TestSupport.prefs().contains("rest_worldpipng"));
        // The first activity is torn down so the next launch reads preferences afresh under the
        // new network type.
        wifi.pause().stop().destroy();

        // Seeded before the mobile launch so the router switch state must come from the "rest_"
        // key.
        TestSupport.prefs().edit().putBoolean("rest_router", true).commit();
        TestSupport.network(ConnectivityManager.TYPE_MOBILE);
        activity = TestSupport.launch().get();
        // The Wi-Fi value of true is not carried over to mobile.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_worldping)).isChecked());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_router)).isChecked());
        View mobileStart = activity.findViewById(R.id.button_test_start);
        assertTrue(TestSupport.until(mobileStart::isEnabled, 15000));
        mobileStart.performClick();
        // On mobile the click only opens a warning; navigation waits for its positive button.
        TestSupport.pump(100);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(R.id.nav_home, TestSupport.nav(activity).getCurrentDestination().getId());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.pump(300);
        assertEquals(R.id.nav_result, TestSupport.nav(activity).getCurrentDestination().getId());
        // With a default of true this passes only if false was actually written, not if the key is
        // missing.
        assertFalse(TestSupport.prefs().getBoolean("rest_router", true));
        // The mobile run leaves the Wi-Fi key as it was.
        assertTrue(TestSupport.prefs().getBoolean("wifi_worldpipng", false));
    }

    // Error path: API unreachable, the start button stays disabled.
    @Test
    public void homeWithApiUnreachableKeepsStartDisabled() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; the socket closes at the end of the try, so
        // nothing listens there and requests to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Written before launch so the app's first request already goes to the dead port.
        TestSupport.prefs().edit().putString("api_url", "http://127.0.0.1:" + port + "/").commit();
        MainActivity activity = TestSupport.launch().get();
        // Gives the failing request time to finish before the checks run.
        TestSupport.pump(3000);
        assertFalse(activity.findViewById(R.id.button_test_start).isEnabled());
        assertFalse(appState.isReady());
        // A failed init leaves the activity running rather than closing it.
        assertFalse(activity.isFinishing());
    }

    // Near lists the nearest stored results only when a location is known.
    @Test
    public void nearListsResultsOnlyWithLocation() {
        // Kept so the same location can be restored for the second half.
        Location location = appState.getLocation();
        appState.setLocation(null);
        MainActivity activity = TestSupport.launch().get();
        TestSupport.nav(activity).navigate(R.id.nav_near);
        TestSupport.pump(1500);
        // Without a location the list gets no adapter and the near-servers flag stays false.
        assertNull(((ListView) activity.findViewById(R.id.near_list_lv)).getAdapter());
        assertFalse(appState.isNearServersLoaded());

        appState.setLocation(location);
        // Navigating again reopens near, which now has a location to list from.
        TestSupport.nav(activity).navigate(R.id.nav_near);
        assertTrue(TestSupport.until(() -> ((ListView) activity.findViewById(R.id.near_list_lv)).getAdapter() != null, 15000));
        ListView list = activity.findViewById(R.id.near_list_lv);
        assertTrue(list.getAdapter().getCount() > 0);
        SpeedTestResult first = (SpeedTestResult) list.getAdapter().getItem(0);
        assertEquals("Brno", first.getTown());
        // Each later item is compared only with the first, so this proves the first is the
        // nearest, not that the whole list is sorted.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            assertTrue(first.getDistance() <= ((SpeedTestResult) list.getAdapter().getItem(i)).getDistance());
        }
    }

    // Home polls only while shown, near and settings while their view lives; near lists again when shown again.
    @Test
    public void screensPollOnlyWhileShown() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        NavController nav = TestSupport.nav(activity);
        Fragment home = TestSupport.current(activity);
        assertTrue(TestSupport.polling(home));
        // Covering home with near stops its polling within the 200 ms pump.
        nav.navigate(R.id.nav_near);
        TestSupport.pump(200);
        assertFalse(TestSupport.polling(home));
        Fragment near = TestSupport.current(activity);
        assertTrue(TestSupport.until(() -> ((ListView) activity.findViewById(R.id.near_list_lv)).getAdapter() != null, 15000));
        // Near stops once settings replaces it, even though it stays on the back stack.
        nav.navigate(R.id.nav_settings);
        TestSupport.pump(200);
        assertFalse(TestSupport.polling(near));
        Fragment settings = TestSupport.current(activity);
        // Popping back rebuilds near's view, which sets its list again within 5 s, while settings
        // stops because it has left.
        nav.popBackStack();
        assertTrue(TestSupport.until(() -> ((ListView) activity.findViewById(R.id.near_list_lv)).getAdapter() != null, 5000));
        assertFalse(TestSupport.polling(settings));
        // Home starts polling again once it is back on top.
        nav.popBackStack();
        TestSupport.pump(200);
        assertTrue(TestSupport.polling(home));
    }

    // Empty text is refused (no sent block); text and e-mail reach the API, sent block shows.
    @Test
    public void feedbackReachesApi() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        TestSupport.nav(activity).navigate(R.id.nav_feedback);
        TestSupport.pump(100);
        activity.findViewById(R.id.feedback_button).performClick();
        // until returning false means the sent block stayed hidden for the full 3 s, so the empty
        // form was refused.
        assertFalse(TestSupport.until(() -> activity.findViewById(R.id.feedback_blk_sent).getVisibility() == View.VISIBLE, 3000));

        // Opened again so the second attempt starts from a new feedback destination.
        TestSupport.nav(activity).navigate(R.id.nav_feedback);
        TestSupport.pump(100);
        ((TextView) activity.findViewById(R.id.feedback_text)).setText("Slow upload");
        ((TextView) activity.findViewById(R.id.feedback_email)).setText("user@example.com");
        activity.findViewById(R.id.feedback_button).performClick();
        assertTrue(TestSupport.until(() -> activity.findViewById(R.id.feedback_blk_sent).getVisibility() == View.VISIBLE, 15000));
        JSONArray sent = TestSupport.records().getJSONArray("feedback");
        JSONObject mine = find(sent, "mob", appState.getGeneratedId());
        assertEquals("Slow upload", mine.getString("text"));
        assertEquals("user@example.com", mine.getString("email"));
        // Exactly one entry for this id proves the empty attempt sent nothing and the filled one
        // was sent once.
        int count = 0;
        for (int i = 0; i < sent.length(); i++) {
            if (sent.getJSONObject(i).getString("mob").equals(appState.getGeneratedId())) count++;
        }
        assertEquals(1, count);
    }

    // Unknown user stays logged out; demo logs in (md5 kept, id 42); logout clears.
    @Test
    public void loginAndLogout() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        TestSupport.nav(activity).navigate(R.id.nav_settings);
        TestSupport.pump(100);
        View check = activity.findViewById(R.id.user_check);
        View logout = activity.findViewById(R.id.user_logout);
        // An unknown login leaves the check button visible, no logout button and user id 0.
        login(activity, "nobody", "demo123");
        assertTrue(TestSupport.until(() -> check.getVisibility() == View.VISIBLE, 15000));
        assertEquals(View.GONE, logout.getVisibility());
        assertEquals(0, appState.getUserId());

        login(activity, "demo", "demo123");
        assertTrue(TestSupport.until(() -> logout.getVisibility() == View.VISIBLE, 15000));
        assertEquals(View.GONE, check.getVisibility());
        // BigInteger with signum 1 reads the digest as positive, and %032x pads to 32 hex digits,
        // restoring any leading zeros the number form drops.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("demo123".getBytes("UTF-8"))));
        assertEquals(md5, TestSupport.prefs().getString("user_passwd", ""));
        assertEquals("demo", TestSupport.prefs().getString("user_login", ""));
        assertEquals(42, appState.getUserId());

        // Logout acts at once: the checks follow without pumping, and both keys are removed rather
        // than blanked.
        logout.performClick();
        assertEquals(View.VISIBLE, check.getVisibility());
        assertFalse(TestSupport.prefs().contains("user_passwd"));
        assertFalse(TestSupport.prefs().contains("user_login"));
        assertEquals(0, appState.getUserId());
    }

    // Reset gives a new device id, clears the intro answers and opens the intro.
    @Test
    public void resetOpensIntroWithNewId() {
        MainActivity activity = TestSupport.launch().get();
        String before = appState.getGeneratedId();
        TestSupport.nav(activity).navigate(R.id.nav_settings);
        TestSupport.pump(100);
        activity.findViewById(R.id.reset_settings_button).performClick();
        TestSupport.pump(200);
        assertEquals(R.id.nav_intro, TestSupport.nav(activity).getCurrentDestination().getId());
        // The new id is 16 characters long and differs from the one read before the reset.
        assertEquals(16, appState.getGeneratedId().length());
        assertFalse(before.equals(appState.getGeneratedId()));
        assertFalse(TestSupport.prefs().contains("pref_form_done"));
    }

    /**
     * Fills the settings login fields and presses the same check button for both the unknown and
     * the demo user.
     */
    private static void login(MainActivity activity, String user, String password) {
        ((TextView) activity.findViewById(R.id.settings_userlogin)).setText(user);
        ((TextView) activity.findViewById(R.id.settings_userpassword)).setText(password);
        activity.findViewById(R.id.user_check).performClick();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * optString lets entries without the key be skipped instead of throwing; the first match is
     * returned, and a miss fails with the whole array in the message.
     */
    private static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.getJSONObject(i).optString(key))) return list.getJSONObject(i);
        }
        throw new AssertionError(key + " " + value + " not in " + list);
    }
}
