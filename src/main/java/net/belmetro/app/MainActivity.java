/*
 * Sets up the main screen's toolbar, navigation drawer and navigation graph. It copies persisted
 * preferences from the "PREFERENCE" file into the shared AppState singleton, counts launches and
 * records the first launch time. It then sends a stats report, requests ad consent and may
 * initialize Mobile Ads. A review dialog may be shown once when the launch and test counters allow
 * it. A connectivity receiver, registered in onResume and unregistered in onPause, writes the
 * current network type into the same AppState. In onCreate, appContext must be set before
 * reportStats runs, and reportStats must run before signatureHash is handed to the API client.
 */
package net.belmetro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;

import net.belmetro.app.core.AppState;
import net.belmetro.app.dialog.ReviewDialog;

import stats.audit.client.StatsReporter;

/**
 * UI
 */
public class MainActivity extends AppCompatActivity {

    // menu / fragments
    public NavigationView navView;
    /**
     * Set in onCreate, looked up again in onResume after the activity has been stopped, and passed
     * to the review dialog.
     */
    public NavController navController;
    private AppBarConfiguration appBarConfig;

    /**
     * Application context stored in onCreate; reportStats reads it, so the assignment must come
     * first.
     */
    private static Context appContext;
    public MessageHandler handler;
    /**
     * Reference to the AppState singleton; the connectivity receiver and onSaveInstanceState read
     * it.
     */
    AppState settings;
    PowerManager.WakeLock wakeLock;
    /**
     * Stays 0 when the signature lookup fails; it goes into the stats version string and is passed
     * to the API client.
     */
    private int signatureHash = 0;
    ConnectivityReceiver connectivityReceiver;
    IntentFilter connectivityFilter;

    /**
     * Raised in onStop and cleared in onResume, so the NavController is looked up again only after
     * a stop.
     */
    private boolean navNeedsRefresh = false;


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isLargeScreen(getApplicationContext())) {
        }
    }

    /**
     * Handed to the API client in onCreate through setHandler.
     */
    private static class MessageHandler extends Handler {
        public void handleMessage(Message msg) {
        }

        public MessageHandler(MainActivity activity) {
        }
    }

    // Stats
    private void reportStats() {
        DebugLog.log("waudit doStats !!! ");

        // Any failure while building or sending the report is swallowed, so onCreate always goes
        // on.
        try {
            // Stays empty when there is no referrer or it has no host, because the resulting
            // exception is caught just below.
            String pack = "";
            try {
                pack = getReferrer().getHost().toString();
            } catch (final Exception ex) {
            }

            try {
                PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] signatures = pInfo.signatures;
                // Each pass overwrites the field, so only the hashCode of the last signature in
                // the array is kept.
                for (Signature signature : signatures) {
                    signatureHash = signature.hashCode();
                }

            } catch (Exception ex) {
            }
            // The version is "14.3-" plus the hash, e.g. "14.3-12345", or "14.3-0" if the
            // signature lookup failed.
            new StatsReporter(this, 15).report(appContext, 27841, "", "net.belmetro.app", "14.3" + "-" + String.valueOf(signatureHash), pack);

        } catch (Exception ex) {
        }
    }

    /**
     * Keeps only the size bits of screenLayout; since XLARGE is the largest size constant, only
     * xlarge screens return true and large ones do not.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Shows the review at most once: after the flag is stored, later calls do nothing.
     */
    public void maybeShowReview() {
        boolean reviewDisplayed = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("review_displayed", false);
        if (reviewDisplayed == false) {
            long longUnixTime = System.currentTimeMillis() / 1000L;
            // The flag and time in seconds are saved before the dialog opens, so a failure in the
            // dialog still prevents it from showing again.
            settings.setReviewDisplayed(true);
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("review_displayed", true).putLong("review_displayed_time", longUnixTime).apply();
            showReviewDialog();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Anything smaller than xlarge is locked to portrait; errors here are ignored.
            if (!isLargeScreen(getApplicationContext())) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (final Exception ex) {
        }

        appContext = getApplicationContext();
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        navView = findViewById(R.id.nav_view);

        // Passing each menu ID as a set of Ids
        // because each    menu should be considered as top level destinations.
        appBarConfig = new AppBarConfiguration.Builder( R.id.nav_home, R.id.nav_hist, R.id.nav_feedback, R.id.nav_settings, R.id.nav_about).setDrawerLayout(drawer)
                .build();
        // Drawer items listed above are treated as top-level, so the toolbar shows the drawer
        // toggle instead of an up arrow on them.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfig);
        NavigationUI.setupWithNavController(navView, navController);

        // Runs before setAppHash below, so the API client receives the already computed hash.
        reportStats();

        // Prepare persistent state
        settings = AppState.getInstance();

        // Restore persisted preferences
        settings.setLastFragment(getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("lastFragment", ""));
        // Each missing key falls back to its default: 0, false or an empty string.
        settings.setFormLayout(appContext.getSharedPreferences("PREFERENCE", MODE_PRIVATE).getInt("pref_form_lp", 0));
        settings.setFormGps(appContext.getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("pref_form_gps", false));
        settings.setFormNetworkScanning(appContext.getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("pref_form_networkscanning", false));
        settings.setFormInterestBased(appContext.getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("pref_form_interestbased", false));
        settings.setFormDone(appContext.getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("pref_form_done", false));
        settings.setMobileWarnClosed(appContext.getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("pref_mobile_warn_closed", false));
        settings.setUserLogin(appContext.getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("user_login", ""));
        settings.setUserPassword(appContext.getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("user_passwd", ""));
        // Initial consent status; the consent callback further down may replace it later.
        if (settings.isPersonalized()) {
            settings.consentStatus = ConsentStatus.PERSONALIZED;
        } else {
            settings.consentStatus = ConsentStatus.NON_PERSONALIZED;
        }

        // mob
        settings.setGeneratedId(getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("mob", ""));
        // On the first launch an id is generated and saved under "mob", so later launches reuse
        // the same id.
        if (settings.getGeneratedId().equals("")) {
            settings.generateId();
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putString("mob", settings.getGeneratedId()).apply();
        }

        // handler passed to the API client
        handler = new MessageHandler(this);

        settings = AppState.getInstance();
        settings.setAppKey("YOUR_APP_KEY" + "net.belmetro.app");
        // The API client gets the message handler, the application context and the signature hash.
        settings.apiClient.setHandler(handler);
        settings.apiClient.setContext(appContext);
        settings.apiClient.setAppHash(signatureHash);

        // Screen metrics
        try {
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Pixels divided by dots per inch give inches. For example, 1080 px at 400 dpi is 2.7
            // in and 1920 px at 400 dpi is 4.8 in, so the diagonal is sqrt(7.29 + 23.04) ≈ 5.5.
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            double screenInches = Math.sqrt(x + y); // Screen size
            settings.setScreenWidth(dm.widthPixels);
            settings.setScreenHeight(dm.heightPixels);
            // The diagonal in inches is what gets stored through setScreenDensity.
            settings.setScreenDensity((float) screenInches);
        } catch (Exception ex) {
        }

        // Only built here; the receiver is registered in onResume and unregistered in onPause.
        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();

        // Unix time in seconds, the same unit used for the stored times.
        long now = System.currentTimeMillis() / 1000L;
        long irLastTime = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getLong("ir_last_time", 0);
        long firstTime = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getLong("gl_first_time", 0);
        // Stored count plus one, so the first launch gives 1 and the second gives 2.
        long startCount = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getLong("gl_start_count", 0) + 1;
        settings.setTestCount(getSharedPreferences("PREFERENCE", MODE_PRIVATE).getLong("gl_test_count", 0));
        // A first time of 0 means no launch has been recorded, so now becomes the first time; both
        // branches save the new start count.
        if (firstTime == 0) {
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putLong("gl_start_count", startCount).putLong("gl_first_time", now).apply();
            firstTime = now;
        } else {
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putLong("gl_start_count", startCount).apply();
        }

        settings.setFirstTime(firstTime);
        settings.setStartCount(startCount);
        settings.setIrLastTime(irLastTime);

        // Ad consent
        ConsentInformation consentInformation = ConsentInformation.getInstance(appContext);
        String[] publisherIds = {"YOUR_PUBLISHER_ID"};
        // The listener runs later; on success it replaces the ad provider list and the consent
        // status in AppState.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                settings.adProviders = consentInformation.getAdProviders();
                settings.consentStatus = consentStatus;
                DebugLog.log("adProviders size: " + settings.adProviders.size());
                DebugLog.log("adProviders consentStatus: " + settings.consentStatus.toString());

            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                DebugLog.log("adProviders onFailedToUpdateConsentInfo: " + errorDescription);
            }
        });
        // The status set above is never UNKNOWN, so unless the callback has already replaced it,
        // this only checks the singleton's flag, which stops repeat initialization when the
        // activity is recreated.
        if (settings.consentStatus != ConsentStatus.UNKNOWN && !settings.isMobileAdsInitialized()) {
            // Initialize Mobile Ads SDK
            settings.setMobileAdsInitialized(true);
            MobileAds.initialize(this,
                    new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });
        }
        DebugLog.log("review irLastTime " + irLastTime);
        DebugLog.log("review getStartCount() " + settings.getStartCount());
        DebugLog.log("review getTestCount() " + settings.getTestCount());
        DebugLog.log("review longUnixTime1 " + now);
        DebugLog.log("review longUnixTime2 " + (settings.getFirstTime() + 259200));
        // For example, a second launch with a test count of 5 passes the counter check;
        // maybeShowReview then also checks the stored flag.
        if (settings.isReviewable()) {
            // Review needs at least a second start and getTestCount of 5 or more.
            if (settings.getStartCount() > 1 && settings.getTestCount() >= 5) {
                maybeShowReview();
            }
        }
    }

    /**
     * Inner class so it can reach the activity's settings field.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            boolean isWiFi = false;
            boolean isMobile = false;
            boolean isConnected = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network all three flags stay false and the type becomes "NONE".
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                isConnected = networkInfo.isConnected();
                isWiFi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                isMobile = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            }
            DebugLog.log("receiver isConnected: " + isConnected + " | isWiFi " + isWiFi + " | isMobile " + isMobile + " isConnectionTypeChanged");

            // A connection that is neither Wi-Fi nor mobile leaves the stored network type
            // unchanged.
            if (isConnected) {
                if (settings != null) {
                    if (isWiFi) {
                        settings.setNetworkType("WIFI");
                    } else {
                        if (isMobile) {
                            settings.setNetworkType("MOBILE");
                        }
                    }
                }
            } else {
                settings.setNetworkType("NONE");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from the release is swallowed, so saveState below still runs.
        try {
            wakeLock.release();
        } catch (Exception ex) {
        }
        // Persists the singleton's state when the activity is destroyed.
        AppState.getInstance().saveState();
        DebugLog.log("activty onDestroy (MyFragment)");
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.log("activty onPause (MyFragment)");
        // Pairs with registerReceiver in onResume.
        unregisterReceiver(connectivityReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("activty onResume (MyFragment)");

        // Only after onStop has set the flag is the controller looked up again.
        if (navNeedsRefresh) {
            navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        }

        registerReceiver(connectivityReceiver, connectivityFilter);
        navNeedsRefresh = false;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.log("savedinstancex: XXX onSaveInstanceState save activty");
        // lastFragment is written to the bundle only when AppState exists and holds a non-null
        // value.
        outState.putString("test", "SAVED");
        if (settings != null) {
            if (settings.getLastFragment() != null) {
                outState.putString("lastFragment", settings.getLastFragment());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.log("activty onStart (MyFragment)");
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.log("activty onStop (MyFragment)");

        // The NavController is looked up again in onResume.
        navNeedsRefresh = true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Looks the controller up again here instead of using the field.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // On top-level destinations this opens the drawer; otherwise it pops the back stack, and
        // if neither applies it falls back to the default behaviour.
        return NavigationUI.navigateUp(navController, appBarConfig) || super.onSupportNavigateUp();
    }

    public void showReviewDialog() {
        // The dialog receives the nav controller and this activity before it is shown.
        ReviewDialog dialog = new ReviewDialog(this);
        dialog.setNavController(navController);
        dialog.attachActivity(this);
        dialog.show();

        Window window = dialog.getWindow();
        // Sized after show(), so the dialog spans the screen width and its height fits the
        // content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
