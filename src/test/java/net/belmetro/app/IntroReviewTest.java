/*
 * Robolectric tests of the first-run intro pages and of the rating prompt. Intro tests start from
 * a fresh state and click through the pages, checking each answer in preferences and AppState and
 * which page shows next. The rating tests mark the intro done and seed start and test counters
 * before launching, because the prompt appears at launch depending on those counters. Steps the
 * intro reports show up in TestSupport.records() under this device's "mob" id.
 */
package net.belmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.belmetro.app.core.AppState;
import net.belmetro.app.dialog.ReviewDialog;

@RunWith(RobolectricTestRunner.class)
public class IntroReviewTest {
    private AppState appState;

    @Before
    public void setUp() throws Exception {
        appState = TestSupport.freshState();
    }

    /**
     * Each click is followed by 600 ms so page changes and dialogs settle before the next check.
     */
    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        TestSupport.pump(600);
    }

    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the message view of the newest dialog, which both the provider and the generic-page
     * dialogs fill.
     */
    private static String latestMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    // Answering yes with the permission granted: answers stored, providers listed, steps reported, home at the end.
    @Test
    public void introYesWithPermission() throws Exception {
        // Granted before launch, so answering yes stores the answer without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = TestSupport.launch().get();
        // Set after launch but before page 3, so the provider list is built from these two; the
        // second has an empty URL.
        appState.adProviders = Arrays.asList(new AdProvider("Ads One", "https://one.example/privacy"), new AdProvider("Ads Two", ""));
        click(activity, R.id.button_0_continue);
        assertTrue(visible(activity, R.id.content_intro_1));
        click(activity, R.id.button_1_yes);
        assertTrue(visible(activity, R.id.content_intro_2));
        assertTrue(TestSupport.prefs().getBoolean("pref_form_gps", false));
        assertTrue(appState.isFormGps());
        click(activity, R.id.button_2_yes);
        assertTrue(visible(activity, R.id.content_intro_3));
        assertTrue(TestSupport.prefs().getBoolean("pref_form_networkscanning", false));
        click(activity, R.id.intro_adproviders_link);
        ListView providers = activity.findViewById(R.id.intro_adproviders);
        assertTrue(visible(activity, R.id.intro_adproviders));
        assertEquals(2, providers.getAdapter().getCount());
        shadowOf(providers).performItemClick(0);
        // Tapping the first provider opens a dialog whose message carries its privacy URL.
        assertTrue(latestMessage().contains("one.example"));
        click(activity, R.id.button_3_yes);
        assertTrue(TestSupport.prefs().getBoolean("pref_form_interestbased", false));
        // Yes on page 3 also sets the consent status.
        assertEquals(ConsentStatus.PERSONALIZED, appState.consentStatus);
        click(activity, R.id.button_4_continue);
        assertTrue(TestSupport.prefs().getBoolean("pref_form_done", false));
        assertEquals(R.id.nav_home, TestSupport.nav(activity).getCurrentDestination().getId());
        // Step numbers for this id are joined in recorded order, so "01234" means steps 0 to 4
        // were each reported once and in sequence.
        JSONArray steps = TestSupport.records().getJSONArray("steps");
        String reported = "";
        for (int i = 0; i < steps.length(); i++) {
            if (steps.getJSONObject(i).getString("mob").equals(appState.getGeneratedId())) reported += steps.getJSONObject(i).getInt("step");
        }
        assertEquals("01234", reported);
    }

    // Answering yes with the permission denied, then no: stored as no; without providers the link opens the generic page.
    @Test
    public void introPermissionDeniedAndNo() {
        MainActivity activity = TestSupport.launch().get();
        click(activity, R.id.button_0_continue);
        click(activity, R.id.button_1_yes);
        // Without the grant, yes asks for fine location instead of storing an answer.
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, requested[0]);
        // The denial is passed straight to the current fragment with request code 1; it stores no
        // and still moves on to page 2.
        TestSupport.current(activity).onRequestPermissionsResult(1, requested, new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.pump(600);
        assertFalse(TestSupport.prefs().getBoolean("pref_form_gps", true));
        assertFalse(appState.isFormGps());
        assertTrue(visible(activity, R.id.content_intro_2));
        click(activity, R.id.button_2_no);
        assertFalse(TestSupport.prefs().getBoolean("pref_form_networkscanning", true));
        assertTrue(visible(activity, R.id.content_intro_3));
        click(activity, R.id.intro_adproviders_link);
        // With no providers set, the link's dialog points to the generic page, whose message
        // mentions admob.
        assertTrue(latestMessage().contains("admob"));
        click(activity, R.id.button_3_no);
        assertFalse(TestSupport.prefs().getBoolean("pref_form_interestbased", true));
        assertEquals(ConsentStatus.NON_PERSONALIZED, appState.consentStatus);
        // After page 3 the stored pref_form_lp is 4, and the default 0 rules out a missing key.
        assertEquals(4, TestSupport.prefs().getInt("pref_form_lp", 0));
    }

    /**
     * Marks the intro done and seeds one start, five tests and a first start the given number of
     * days back in seconds: 4 days gives now minus 345600.
     */
    private MainActivity launchWithCounts(long daysSinceFirstStart) {
        TestSupport.introDone();
        TestSupport.prefs().edit().putLong("gl_start_count", 1).putLong("gl_test_count", 5)
                .putLong("gl_first_time", System.currentTimeMillis() / 1000 - daysSinceFirstStart * 86400).commit();
        return TestSupport.launch().get();
    }

    // Shown once when the counts allow it.
    @Test
    public void reviewPromptAfterThreeDays() {
        launchWithCounts(4);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ReviewDialog);
        // The flag records that the prompt has been shown.
        assertTrue(TestSupport.prefs().getBoolean("review_displayed", false));
    }

    // Not before three days.
    @Test
    public void noReviewPromptBeforeThreeDays() {
        launchWithCounts(1);
        // One day is too early even with the same start and test counts.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // The rating dialog's buttons: rate sends the store intent, feedback opens feedback, close dismisses.
    @Test
    public void reviewDialogButtons() {
        MainActivity activity = launchWithCounts(4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Close only dismisses the dialog.
        dialog.findViewById(R.id.review_close).performClick();
        assertFalse(dialog.isShowing());
        // showReviewDialog opens the dialog again on demand, once for each remaining button.
        activity.showReviewDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.review_feedback).performClick();
        TestSupport.pump(100);
        assertEquals(R.id.nav_feedback, TestSupport.nav(activity).getCurrentDestination().getId());
        activity.showReviewDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.review_rate).performClick();
        // Rate starts an activity for the com.android.vending package with a URI naming this app's
        // package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(store.getData().toString().contains("net.belmetro.app"));
    }

    // About's store button; the rating dialog on the sixth logo tap, not before.
    @Test
    public void aboutStoreAndLogoTaps() {
        // Intro marked done before launch so the drawer can open about.
        TestSupport.introDone();
        MainActivity activity = TestSupport.launch().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        TestSupport.pump(100);
        activity.findViewById(R.id.about_gp).performClick();
        assertEquals("com.android.vending", shadowOf(activity).getNextStartedActivity().getPackage());
        View logo = activity.findViewById(R.id.about_logo);
        // Five taps show nothing; the sixth opens the rating dialog.
        for (int i = 0; i < 5; i++) logo.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        logo.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ReviewDialog);
    }
}
