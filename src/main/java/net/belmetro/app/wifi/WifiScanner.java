/*
 * Runs one Wi-Fi scan and stores the results in the app state's test result. start registers a
 * receiver for scan results and then starts the scan. When results arrive, the scan handler reads
 * them, unregisters, rebuilds wifiList and passes the same message on to the caller's handler.
 * setContext and setHandler must be called before start, since both are used from there.
 */
package net.belmetro.app.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import net.belmetro.app.DebugLog;
import net.belmetro.app.core.AppState;
import net.belmetro.app.core.SignalSample;

public class WifiScanner {

    private Handler handler;
    private boolean stopped = false;
    private WifiManager wifiManager;
    private ScanHandler scanHandler;
    private WifiResultReceiver resultReceiver;
    private AppState dataRepository;
    Context context;

    public WifiScanner(AppState dataRepository) {
        this.dataRepository = dataRepository;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setHandler(Handler handler) {
        // Once forceStop has run, a new handler is ignored.
        if (stopped) return;
        this.handler = handler;
    }

    public void start() {
        DebugLog.log("ClassWifiScan: start");
        scanHandler = new ScanHandler();
        scanHandler.setScanner(this);
        try {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        } catch (Exception e) {
            // Without a Wi-Fi manager the caller still gets its finished message, with no scan
            // done.
            notifyFinished();
            return;
        }
        resultReceiver = new WifiResultReceiver();
        resultReceiver.setHandler(scanHandler);
        context.registerReceiver(resultReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    public void forceStop() {
        DebugLog.log("ClassWifiScan forceStop");
        unregister();
        // stopped only blocks later setHandler calls; the handler already set stays in place.
        stopped = true;
    }

    /**
     * Builds the same message the receiver sends, so callers see one "finished" signal on either
     * path.
     */
    public void notifyFinished() {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("type", "wifireceiver");
        b.putString("value", "finished");
        msg.setData(b);
        handler.handleMessage(msg);
    }

    /**
     * Errors are ignored, because unregisterReceiver throws for a receiver that is not registered;
     * this lets both the handler and forceStop call it.
     */
    public void unregister() {
        try {
            context.unregisterReceiver(resultReceiver);
        } catch (Exception e) {

        }
    }

    private static class ScanHandler extends Handler {
        WifiScanner scanner;
        public void setScanner(WifiScanner scanner) {
            this.scanner=scanner;
        }
        @Override
        public void handleMessage(Message msg) {
            DebugLog.log("ClassWifiScanHandler: finished");
            // Results are read before the receiver is unregistered, and stored before the caller
            // hears of them.
            List<ScanResult> results = scanner.wifiManager.getScanResults();
            scanner.unregister();
            try {
                // Empties the old list in place for anyone still holding it, and a new list then
                // replaces it; a null list is skipped by the catch.
                scanner.dataRepository.testResult.wifiList.clear();
            } catch (Exception e) {

            }
            scanner.dataRepository.testResult.wifiList = new ArrayList<>();

            // Adds one SignalSample per scan result, in the order the manager returned them.
            for (ScanResult wifi : results) {
                scanner.dataRepository.testResult.wifiList
                        .add(new SignalSample(wifi.SSID, wifi.BSSID, wifi.capabilities, wifi.level, wifi.frequency, wifi.channelWidth, wifi.centerFreq0, wifi.centerFreq1, wifi.timestamp));
            }
            scanner.handler.handleMessage(msg);
        }
    }


}
