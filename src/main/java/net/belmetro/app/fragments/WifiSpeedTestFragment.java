/*
 * Shows live Wi-Fi throughput. A switch calls setRunning, which creates a UdpSendThread for the
 * gateway address with the values 80 and 8192 and starts a Timer that, every 500 ms, posts
 * updateSpeed to the main thread. updateSpeed takes the tester's bitrate and the current RSSI and
 * feeds them to WifiSpeedTestView. refreshWifi reads the DHCP gateway and keeps it only when it is
 * a private IPv4 address; an empty gatewayIp means no Wi-Fi, and updateUi then switches to the
 * no-Wi-Fi layout and stops the test. A separate Handler loop, also every 500 ms, runs refreshWifi
 * on every tenth tick or when AppState reports a network-type change while the fragment is
 * visible. onPause stops the sender and timer, and onResume passes the last appRunning to
 * setRunning so they restart.
 */
package net.belmetro.app.fragments;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

import net.belmetro.app.DebugLog;
import net.belmetro.app.R;
import net.belmetro.app.core.UdpSendThread;
import net.belmetro.app.view.WifiSpeedTestView;

public class WifiSpeedTestFragment extends BaseFragment {
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;
    private DhcpInfo dhcpInfo;

    private SwitchCompat speedSwitch;
    private WifiSpeedTestView speedView;
    private UdpSendThread speedTester;
    private LinearLayout noteLayout;
    private LinearLayout noWifiLayout;
    private TextView overSpeedNote;
    private RelativeLayout appLayout;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; it
     * drives periodicTask.
     */
    Handler handler = new Handler();
    /**
     * Counts periodicRun calls; every tenth (about every 5 s) triggers refreshWifi.
     */
    private int periodicCount = 0;
    private boolean appRunning = false;
    private String gatewayIp = "";
    /**
     * A cancelled Timer cannot be scheduled again, so setRunning makes a new one for each start.
     */
    private Timer timer = new Timer();
    /**
     * Consecutive updateSpeed ticks in which no tester reports running; updateSpeed resets it to 0
     * once a tester runs.
     */
    private int idleTicks = 0;
    /**
     * The last bitrate taken from the tester; -1 until the first non-negative sample.
     */
    private long currentSpeed = -1;
    /**
     * The link speed from WifiInfo in Mbps; -1 until refreshWifi finds a private gateway.
     */
    private int maxSpeed = -1;
    private int rssi = -1;
    private boolean wifiConnected = false;

    private void updateSpeed() {

        // Ticks still queued on the main thread after a stop find appRunning false and do nothing.
        if (!appRunning) {
            return;
        }
        if ((speedTester != null) && (speedTester.isRunning())) {
            idleTicks = 0;
        } else {
            idleTicks++;
            // At 500 ms per tick, 11 idle ticks are about 5.5 s. The test is then stopped, and
            // setRunning(appRunning) builds a new tester and timer if appRunning is still true.
            if (idleTicks > 10) {
                idleTicks = 0;
                stopTest();
                setRunning(appRunning);
                return;
            }
        }

        try {
            // Any failure here leaves rssi at its previous value.
            wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();
            rssi = wifiInfo.getRssi();
        } catch (Exception e) {
        }

        long speed = -1;
        try {
            if (speedTester != null) {
                // The tester is null before the first start, so speed stays -1 and no sample is
                // added.
                speed = speedTester.takeBitrate();
            }
        } catch (Exception e) {
        }
        if (maxSpeed > 0) {
            // maxSpeed * 1000 / 8 turns Mbps into kB/s with integer division: 100 gives 12500 and
            // 54 gives 6750. The same number is passed on as the packet size.
            speedView.setSpeedMaxForced(maxSpeed * 1000 / 8);
            try {
                speedTester.setPacketSize(maxSpeed * 1000 / 8);
            } catch (Exception e) {
            }
        }
        // A negative value means no sample this tick, so currentSpeed and the view are left
        // unchanged.
        if (speed >= 0) {
            currentSpeed = speed;
            speedView.addSample(currentSpeed, rssi);
        }
    }

    private void postUpdate()
    {
        // Timer callbacks run on the Timer's own thread, which must not touch views, so each tick
        // posts its work to the main looper through a new Handler.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateSpeed();
            }
        });
    }

    // The address is stored with its lowest byte first
    public static String ipToString(long ip) {
        StringBuilder sb = new StringBuilder();
        sb.append(ip & 0xFF);
        sb.append(".");
        sb.append((ip >> 8) & 0xFF);
        sb.append(".");
        sb.append((ip >> 16) & 0xFF);
        sb.append(".");
        sb.append((ip >> 24) & 0xFF);
        return sb.toString();
    }

    private void periodicRun() {

        periodicCount++;
        DebugLog.log("runPeriodic --");
        // visible is tested first, so while the fragment is hidden a network-type change is not
        // consumed and still counts on the next visible tick.
        if ((visible && appState.takeNetworkTypeChanged()) || (periodicCount % 10 == 0)) {
            try {
                // getActivity is null after detach, and the resulting exception is swallowed, so
                // that refresh is skipped.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        refreshWifi();
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    public void updateUi() {

        // refreshWifi leaves gatewayIp empty whenever it finds no private gateway, so this is the
        // only Wi-Fi test here.
        if (gatewayIp.equals("")) {
            wifiConnected = false;
        } else {
            wifiConnected = true;
        }

        if (wifiConnected) {
            noWifiLayout.setVisibility(View.GONE);
            appLayout.setVisibility(View.VISIBLE);
            if (appRunning) {
                // The note shows when currentSpeed (kB/s) is over 1.2 × maxSpeed (Mbps) in kB/s.
                // For example, with maxSpeed 100 it shows above 15000.
                if (maxSpeed > 0 && currentSpeed > maxSpeed * 1000 / 8 * 1.2F) {
                    overSpeedNote.setVisibility(View.VISIBLE);
                } else {
                    overSpeedNote.setVisibility(View.GONE);
                }
            } else {
                overSpeedNote.setVisibility(View.GONE);
            }
        } else {
            appLayout.setVisibility(View.GONE);
            noWifiLayout.setVisibility(View.VISIBLE);
            appRunning = false;
            noteLayout.setVisibility(View.VISIBLE);
            overSpeedNote.setVisibility(View.GONE);
            try {
                // If the switch was on, unchecking it fires the listener, which calls
                // setRunning(false); a switch already off fires nothing.
                speedSwitch.setChecked(false);
            } catch (Exception e) {
            }
            try {
                speedTester.stopSending();
            } catch (Exception e) {
            }
            try {
                timer.cancel();
            } catch (Exception e) {
            }
        }
    }

    public void stopTest() {
        // The try blocks cover a tester that is still null before the first start; cancelling an
        // already cancelled Timer has no effect.
        try {
            speedTester.stopSending();
        } catch (Exception e) {
        }
        try {
            timer.cancel();
        } catch (Exception e) {
        }
    }


    public boolean isPrivateIp(String ip) {
        if (ip.matches("^(192\\.168)\\.(.*?)$"))
            return true;
        if (ip.matches("^(10)\\.(.*?)$"))
            return true;
        for (int i = 16; i <= 31; i++) {
            if (ip.matches("^(172\\." + i + ")\\.(.*?)$"))
                return true;
        }
        return false;
    }

    public void setRunning(boolean running) {

        Log.d("mojx","setAppRunning: " + running);
        // Refresh first so gatewayIp is current; without a gateway it turns appRunning off again.
        // Then stopTest so the old tester and timer end before new ones replace them.
        appRunning = running;
        refreshWifi();
        stopTest();
        if(appRunning) {
            noteLayout.setVisibility(View.GONE);
            if (gatewayIp.length() > 0) {
                try {
                    // For a dotted numeric literal, getByName parses the address without a DNS
                    // lookup.
                    InetAddress myaddr = InetAddress.getByName(gatewayIp);
                    Log.d("mojx", "start: " + gatewayIp);
                    speedTester = new UdpSendThread(myaddr, 80, 8192);
                    // If building or starting the thread throws, speedTester keeps the previous,
                    // stopped instance; the timer still starts, and updateSpeed's idle count
                    // handles a tester that does not report running.
                    speedTester.start();
                } catch (Exception e) {
                }
            }
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    postUpdate();
                }
            };
            // The first update runs at once, then every 500 ms at a fixed rate.
            timer.scheduleAtFixedRate(timerTask, 0, 500);
        }
        else {
            overSpeedNote.setVisibility(View.GONE);
            noteLayout.setVisibility(View.VISIBLE);
            try {
                speedTester.stopSending();
            } catch (Exception e) {
            }
            try {
                timer.cancel();
            } catch (Exception e) {
            }
        }
        speedView.setAppRunning(appRunning);
        speedView.invalidate();
    }



    public void refreshWifi() {

        try {
            wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();
            dhcpInfo = wifiManager.getDhcpInfo();
            // The int gateway widened to long may be negative, but ipToString masks each byte, so
            // the sign bits do not matter.
            long gw = dhcpInfo.gateway;
            // A zero gateway is treated as no Wi-Fi connection.
            if (gw != 0) {
                gatewayIp = ipToString(gw);
                if (isPrivateIp(gatewayIp)) {
                    // maxSpeed and rssi change only for a private gateway; otherwise they keep
                    // their last values.
                    maxSpeed = wifiInfo.getLinkSpeed();
                    rssi = wifiInfo.getRssi();
                } else {
                    gatewayIp = "";
                }
            } else {
                gatewayIp = "";
            }
        } catch (Exception e) {
            // Any failure, such as requireActivity throwing on a detached fragment, counts as no
            // Wi-Fi.
            gatewayIp = "";
        }
        updateUi();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);
        // setFragmentType relies on appState, which BaseFragment.onCreate has already set by this
        // point in the lifecycle.
        setFragmentType("WifiSpeedTestFragment");
        view = inflater.inflate(R.layout.fragment_wifispeedtest, container, false);

        speedView = view.findViewById(R.id.myProgressView);
        noteLayout = view.findViewById(R.id.wstNote);
        noWifiLayout = view.findViewById(R.id.wstNoWifi);
        appLayout = view.findViewById(R.id.rlApp);
        overSpeedNote = view.findViewById(R.id.wstNoteOverSpeed);

        speedSwitch = view.findViewById(R.id.mySwitch);
        // Fires for user taps and also when updateUi unchecks the switch after Wi-Fi is lost.
        speedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setRunning(b);
            }
        });

        // periodicTask posts itself again every 500 ms on this handler, until the view is
        // destroyed.
        handler.post(periodicTask);
        // The first refresh picks between the app layout and the no-Wi-Fi layout before the view
        // is shown.
        refreshWifi();
        return view;
    }

    private Runnable periodicTask = new Runnable() {
        public void run() {
            periodicRun();
            handler.postDelayed(this, 500);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, periodicTask would keep posting itself and calling refreshWifi on views
        // that no longer exist.
        handler.removeCallbacks(periodicTask);
    }

    @Override
    public void onPause() {
        super.onPause();
        // appRunning is left as it is, so onResume can restart the test.
        stopTest();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Also runs on the first resume with appRunning false; that refreshes the Wi-Fi state and
        // shows the note layout.
        setRunning(appRunning);
    }

}
