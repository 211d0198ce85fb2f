/*
 * Runs the start screen. It finds the network kind and local addresses, can wait for a GPS fix,
 * starts the app's init request, and enables the start and server buttons once the app state
 * reports ready. A 200 ms poll drives this: onResume posts it and onPause removes it. The poll
 * watches for network changes, decides when initRequest runs and fills the UI once. Subtest switch
 * choices are saved per network kind and read back on resume, and the chosen server's hostname is
 * kept in preferences. Starting a test writes the chosen subtests into the shared test settings
 * and opens the result screen.
 */
package net.belmetro.app.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import net.belmetro.app.DebugLog;
import net.belmetro.app.R;
import net.belmetro.app.adapter.ServerListAdapter;
import net.belmetro.app.core.KeyValue;

public class HomeFragment extends BaseFragment {

    /**
     * Distance unit passed to the server list and to server titles; always "km" here.
     */
    private String unit = "km";
    Handler handler = new Handler();
    private int tickCount = 0;
    /**
     * Multiplier for the init wait, where the threshold is stage * 25 ticks. It is 0 at first, and
     * 50 ticks (about 10 s) once the settings report done without the state being ready.
     */
    private int stage = 0;
    private Button startButton;
    private FusedLocationProviderClient locationProvider;
    private LocationCallback locationListener;
    private LocationRequest locationRequest;
    private ServerListAdapter serverAdapter;
    private View serversOverlay;
    /**
     * Set once the UI has been filled as ready, so the poll fills it only once per resume.
     */
    private boolean initRequested = false;
    private boolean locationRequested = false;
    private boolean locationFound = false;
    /**
     * Guards initRequest so it runs once, until the poll or onResume clears it.
     */
    private boolean initStarted = false;
    /**
     * Whether the server overlay is open; while it is, the back button closes the overlay instead
     * of finishing.
     */
    private boolean serversShown = false;
    /**
     * Reposts itself every 200 ms while resumed, so tickCount counts 200 ms ticks: 25 ticks is
     * about 5 s.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            poll();
            handler.postDelayed(this, 200);
        }
    };


    /**
     * The test starts on Wi-Fi, or on mobile data the state accepts; otherwise the mobile-data
     * warning is shown instead.
     */
    private void startTest() {
        if (appState.isWifi()) {
            startTestWithSettings();
        } else if (appState.isMobileAccepted()) {
            startTestWithSettings();
        } else {
            showMobileWarning();
        }

    }

    private void startTestWithSettings() {
        // Clears every subtest first, so only the ones set below will run.
        appState.testSettings.setAllChecked(false);
        // The internet subtest runs whenever the settings have a selection.
        if (appState.testSettings.hasSelection()) appState.testSettings.testInternet.reset(true);
        // Router and Wi-Fi subtests follow their switches only on Wi-Fi; elsewhere they are off
        // whatever the switches show.
        if (appState.isWifi()) {
            appState.testSettings.testRouter.reset(((SwitchCompat) view.findViewById(R.id.switch_router)).isChecked());
            appState.testSettings.testWifi.reset(((SwitchCompat) view.findViewById(R.id.switch_wifi)).isChecked());
        } else {
            appState.testSettings.testRouter.reset(false);
            appState.testSettings.testWifi.reset(false);
        }
        appState.testSettings.testWorldping.reset(((SwitchCompat) view.findViewById(R.id.switch_worldping)).isChecked());
        // Keys take a "wifi_" or "rest_" prefix, so each network kind keeps its own switch
        // choices; onResume reads back the same keys.
        String netType = "rest_";
        if (appState.isWifi()) netType = "wifi_";
        SharedPreferences settings = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // Saves what will actually run, so off Wi-Fi the router and wifi keys are stored as false
        // under "rest_".
        settings.edit()
                .putBoolean(netType + "worldpipng", appState.testSettings.testWorldping.isToRun())
                .putBoolean(netType + "router", appState.testSettings.testRouter.isToRun())
                .putBoolean(netType + "wifi", appState.testSettings.testWifi.isToRun())
                .apply();
        navigateTo(R.id.nav_result);
    }

    /**
     * Uses serverAdapter, which exists only after showServerReady has run; tapping the overlay
     * closes it.
     */
    private void showServers() {
        serversShown = true;
        setupServerList();
        serversOverlay.setVisibility(View.VISIBLE);
        serversOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideServers();

            }
        });
    }


    /**
     * Maps the active network to "MOBILE" or "WIFI". Any other type, no active network, no manager
     * or any exception gives "NONE".
     */
    private void updateNetworkType(){
        try {
            ConnectivityManager connMgr = (ConnectivityManager) view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE); // Get a reference to the System's Connectivity Manager
            if(connMgr != null){
                if (connMgr.getActiveNetworkInfo() != null) {
                    if (connMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
                        appState.setNetworkType("MOBILE");
                    } else if (connMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI){
                        appState.setNetworkType("WIFI");
                    } else {
                        appState.setNetworkType("NONE");
                    }
                 }  else appState.setNetworkType("NONE");
            } else appState.setNetworkType("NONE");
        } catch (Exception e) {
            appState.setNetworkType("NONE");

        }

    }

    /**
     * Runs only on Wi-Fi. Each non-loopback address of each interface is added as a pair of
     * interface name and address text. A SocketException ends the scan quietly and keeps the pairs
     * already added.
     */
    private void collectLocalAddresses() {
        updateNetworkType();
        if (appState.getNetworkType().equals("WIFI")) {

            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            appState.addKeyValue(new KeyValue(intf.getName().toString(), inetAddress.getHostAddress().toString()));
                        }
                    }
                }
            } catch (SocketException ex) {

            }

        }
    }

    private void initRequest() {
        DebugLog.log("doInitRequest " + initStarted);
        if (initStarted) return;
        initStarted = true;
        // A stale state goes to the API client. Otherwise the existing data is shown at once, and
        // initRequested is set so the poll does not fill the UI again.
        if (appState.isStale()) {
            appState.apiClient.initRequest(appState);
        } else {
            initRequested = true;
            showServerReady();
            setIpText();
            setServerTitle(appState.getServerDisplayName(unit));
        }
    }


    /**
     * Row positions are passed straight to onServerSelected as server indexes.
     */
    private void setupServerList() {
        ListView mListView = view.findViewById(R.id.startTestServer);
        mListView.setAdapter(serverAdapter);
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                onServerSelected(position);
                hideServers();
            }
        });

    }


    /**
     * Runs on the main thread through the handler; each call counts one tick.
     */
    private void poll() {
        tickCount++;
        // When visible and the state reports a network type change, this marks the connection
        // changed and reopens the home screen; onResume then shows the connection-changed dialog
        // and clears the mark.
        if (visible && appState.takeNetworkTypeChanged()) {
            try {
                appState.setConnectionChanged(true);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        navigateTo(R.id.nav_home);
                    }
                });
            } catch (Exception e) {

            }

        }
        // Start the init request once a location is known or the wait has run out
        if (!initStarted) {
            if (locationRequested) {
                if (locationFound) {
                    initRequest();
                } else {
                    // At stage 0 the threshold is 0, so tick 1 already passes and the request
                    // starts without waiting for a fix. At stage 2 it waits past 50 ticks.
                    if (tickCount > stage * 25) initRequest();
                }
            } else {
                if (tickCount > stage * 25) initRequest();
            }
        }

        // Fills the UI once, on the first tick where the state is ready.
        if (!initRequested) {
            if (appState.isReady()) {
                initRequested = true;
                showServerReady();
                setIpText();
                setServerTitle(appState.getServerDisplayName(unit));
            }
            // If the settings report done before the state is ready, the init is retried. Stage 2
            // and tickCount 0 mean the next initRequest waits past 50 ticks, about 10 s.
            if (appState.testSettings.isDone()) {
                stage = 2;
                tickCount = 0;
                initStarted = false;
            }
        }

    }

    /**
     * The same index is looked up in testSettings.testServers; if that lookup fails, an empty
     * hostname is stored.
     */
    private void onServerSelected(int index) {
        appState.setSelectedServer(index);
        String name = "";
        try {
            name = appState.testSettings.testServers.get(index).getHostname();
        } catch (Exception e) {}
        SharedPreferences settings = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // onResume reads this key back into setServerHost, using "" when it is absent.
        settings.edit().putString("selectedServer", name).apply();
    }


    private void setServerTitle(String title) {
        ((TextView) view.findViewById(R.id.server_title)).setText(title);
    }


    private void showHelpDialog(String s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom);
        builder.setMessage(s);

        builder.setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Any failure leaves the IP text as it was.
     */
    private void setIpText() {
        try {
            ((TextView) view.findViewById(R.id.home_ip)).setText(appState.getPublicIp());
        } catch (Exception e) {

        }

    }

    /**
     * Builds the server adapter and enables the start and server buttons; any exception leaves
     * them as they were.
     */
    private void showServerReady() {
        try {
            serverAdapter = new ServerListAdapter(getContext(), appState);
            serverAdapter.setUnit(unit);
            view.findViewById(R.id.button_test_start_wait).setVisibility(View.GONE);
            view.findViewById(R.id.server_button).setEnabled(true);
            startButton.setEnabled(true);
            startButton.setAlpha(1.0f);
        } catch (Exception e) {

        }
    }

    /**
     * Updates are requested only when the GPS option is on and fine location is granted.
     */
    private void startLocationUpdates() {
        if (appState.isFormGps())
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationProvider.requestLocationUpdates(locationRequest, locationListener, Looper.getMainLooper());
            }
    }

    /**
     * Exceptions are ignored, so this can run from onPause even when updates never started.
     */
    private void stopLocationUpdates() {
        try {
            locationProvider.removeLocationUpdates(locationListener);
        } catch (Exception e) {
        }

    }

    /**
     * The warning-closed flag is written with commit, which stores it before returning, and is set
     * in the state before the dialog appears.
     */
    private void showMobileWarning() {
        SharedPreferences settings = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        settings.edit().putBoolean("pref_mobile_warn_closed", true).commit();
        appState.setMobileWarnClosed(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom);
        builder.setMessage(R.string.warn_mobile);

        builder.setPositiveButton(R.string.button_start_test, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Calls startTest again, which repeats the Wi-Fi and mobile checks.
                startTest();
            }
        });
        builder.setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Also refreshes the server title, so it reflects any server picked in the list.
     */
    public void hideServers() {
        serversShown = false;
        setServerTitle(appState.getServerDisplayName(unit));
        serversOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Request code 1 counts as granted only when there is exactly one result and it is
                // granted; other codes go to the superclass.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    appState.setLocationGranted(true);
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Only ever sets granted; onResume clears it when the permission is missing.
     */
    public void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            appState.setLocationGranted(true);
        }
    }


    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFragmentType("HomeFragment");
        appState.setAdProvidersShown(false);
        view = inflater.inflate(R.layout.fragment_home, container, false);

        // Tied to the view's lifecycle owner, so it is removed along with the view. Back closes
        // the server overlay first and finishes the activity only when the overlay is already
        // closed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (serversShown) hideServers();
                else
                requireActivity().finish();
            }
        };

// Attach the callback to the activity's onBackPressedDispatcher
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLocationUpdates();
        // onResume posts the poll again.
        handler.removeCallbacks(pollTask);
    }

    /**
     * Rebinds views and listeners, reloads saved choices and restarts the poll each time the
     * fragment resumes; tickCount and stage are not reset here.
     */
    @Override
    public void onResume() {
        super.onResume();

        checkLocationPermission();
        appState.setActive(true);
        serversOverlay = view.findViewById(R.id.overcontent_servers);


        startButton = view.findViewById(R.id.button_test_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });

        String version = getString(R.string.home_text_version, "14.3", getString(R.string.version_production));
        ((TextView) view.findViewById(R.id.home_text_version)).setText(version);

        view.findViewById(R.id.helper_button_router).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog(getString(R.string.subtest_item_router_help));
            }
        });
        view.findViewById(R.id.helper_button_internet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog(getString(R.string.subtest_item_internet_help));
            }
        });
        view.findViewById(R.id.helper_button_worldping).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog(getString(R.string.subtest_item_worldping_help));
            }
        });
        view.findViewById(R.id.helper_button_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog(getString(R.string.subtest_item_wifi_help));
            }
        });
        view.findViewById(R.id.server_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServers();
            }

        });

        // Clears the granted flag when the permission is missing, the opposite case to
        // checkLocationPermission.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            appState.setLocationGranted(false);
        }
        DebugLog.log("dataRepository.isPrefFormGPS(): " + appState.isFormGps());
        // With the GPS option on and permission granted, locationRequested makes the poll consult
        // locationFound. That flag is set by the last known location or by the first update,
        // whichever arrives.
        if (appState.isFormGps()) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationFound = false;
                locationRequested = true;
                locationProvider = LocationServices.getFusedLocationProviderClient(requireContext());
                locationProvider.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // A null last location leaves locationFound false.
                        if (location != null) {
                            locationFound = true;
                            appState.setLocation(location);
                        }
                    }

                });
                locationRequest = LocationRequest.create();

                locationListener = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {

                        if (locationResult == null) {
                            DebugLog.log("onLocationResult NULL");
                            return;
                        }
                        // Only the first location in a result is used, because the loop breaks
                        // after it; locationFound is set even when that entry is null.
                        for (Location location : locationResult.getLocations()) {
                            {
                                locationFound = true;
                                if (location != null) {
                                    DebugLog.log("location addOnSuccessListener location " + location.toString());
                                    appState.setLocation(location);
                                } else {
                                    DebugLog.log("location addOnSuccessListener location: null");
                                    appState.setLocation(location);
                                }

                            }

                            break;

                        }
                    }

                };
                startLocationUpdates();
                locationRequest.setNumUpdates(1);
                locationRequest.setInterval(200);
                locationRequest.setFastestInterval(100);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            }
        }

        // Refreshes the network type and, on Wi-Fi, the local address pairs before the switches
        // are restored.
        collectLocalAddresses();
        // Uses the same prefix as startTestWithSettings; a missing key leaves the switch as the
        // layout sets it.
        String netType = "rest_";
        if (appState.isWifi()) netType = "wifi_";
        if (getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean(netType + "worldpipng", false)) {
            ((SwitchCompat) view.findViewById(R.id.switch_worldping)).setChecked(true);
        }
        if (getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean(netType + "router", false)) {
            ((SwitchCompat) view.findViewById(R.id.switch_router)).setChecked(true);
        }
        if (getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean(netType + "wifi", false)) {
            ((SwitchCompat) view.findViewById(R.id.switch_wifi)).setChecked(true);
        }
        appState.setServerHost(getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("selectedServer", ""));

        // Router rows show only on Wi-Fi, and the Wi-Fi rows also need the GPS option.
        if (appState.isWifi()) {
            view.findViewById(R.id.line_router).setVisibility(View.VISIBLE);
            view.findViewById(R.id.rl_router).setVisibility(View.VISIBLE);
            if (appState.isFormGps()) {
                view.findViewById(R.id.line_wifi).setVisibility(View.VISIBLE);
                view.findViewById(R.id.rl_wifi).setVisibility(View.VISIBLE);
            }
        }
        if (appState.isConnectionChanged()) {
            showHelpDialog(getString(R.string.connection_changed));
            appState.setConnectionChanged(false);
        }
        // onPause removes this task, so each resume starts a fresh poll chain.
        handler.post(pollTask);
        appState.setAdProvidersShown(false);
        // Cleared so the next poll runs initRequest again and refills the UI once the state is
        // ready.
        initRequested = false;
        initStarted = false;
        startLocationUpdates();


    }


}
