/*
 * Shows one speed test result. On view creation it either loads a stored test by the id that
 * appState hands over, or starts a run. A run creates a new ConnectionAnalyzer that starts all
 * chosen subtests, while refreshTask polls every 250 ms and moves the needle from the internet
 * test's byte counts. When every chosen subtest has finished, finishRun stops the analyzer, stores
 * the results and shows them through showResult. onDestroy stops the polling and tears down an
 * unfinished run without storing it.
 */
package net.belmetro.app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.belmetro.app.ConnectionAnalyzer;
import net.belmetro.app.HistoryDatabase;
import net.belmetro.app.R;
import net.belmetro.app.adapter.WorldPingAdapter;
import net.belmetro.app.core.SubTestState;
import net.belmetro.app.core.TestResult;
import net.belmetro.app.core.TestSettings;
import net.belmetro.app.core.WifiInfo2;
import net.belmetro.app.test.MeterTest;
import net.belmetro.app.test.MeterTestResult;
import net.belmetro.app.view.SignalListView;
import net.belmetro.app.view.SpeedoMeterView;

/**
 * Runs the subtests home chose through a ConnectionAnalyzer and shows the result; with a test
 * picked in history (selectTest) it shows that stored test instead and runs nothing.
 */
public class ResultFragment extends BaseFragment {

    private ConnectionAnalyzer analyzer;
    private SpeedoMeterView speedoMeter;
    /**
     * True from startRun until finishRun or onDestroy; it ends refreshTask's reposting and decides
     * whether onDestroy stops the analyzer.
     */
    private boolean running = false;
    /**
     * Byte count and time of the previous refresh; a lastTime of 0 makes the first refresh skip
     * the needle.
     */
    private long lastBytes = 0;
    private long lastTime = 0;
    Handler handler = new Handler();

    /**
     * While a run lasts, the speedometer follows the internet test every 250 ms.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            refresh();
            handler.postDelayed(this, 250);
        }
    };

    private void startRun() {
        // A run fills a new result, which takes the public IP already known.
        appState.resetTestResult();
        appState.updatePublicIp();
        running = true;
        ((TextView) view.findViewById(R.id.result_status)).setText(R.string.result_testing);
        analyzer = new ConnectionAnalyzer(appState, getContext());
        // The analyzer's messages need no answer here: refresh polls the subtests' states.
        analyzer.setHandler(handler);
        analyzer.setActivity(getActivity());
        analyzer.readNetworkInfo();
        analyzer.startAll();
        // Posted rather than called, so the first refresh runs after the current message has
        // finished.
        handler.post(refreshTask);
    }

    /**
     * Moves the needle to the current download or upload rate (kbit/s from the bytes counted
     * since the last refresh) and shows the ping as it comes in.
     */
    private void refresh() {
        MeterTest meterTest = analyzer.internetTest;
        if (meterTest != null) {
            MeterTestResult r = meterTest.getResult();
            long now = System.currentTimeMillis();
            long bytes = -1;
            if (meterTest.isDownloading()) {
                speedoMeter.setType("down");
                bytes = r.downloadValues.getTotalBytes();
            } else if (meterTest.isUploading()) {
                speedoMeter.setType("up");
                bytes = r.uploadValues.getTotalBytes();
            }
            // Needs a previous refresh, elapsed time and a count that did not drop; when the
            // upload begins, its total is below the last download total, so that one step is
            // skipped.
            if (bytes >= 0 && bytes >= lastBytes && now > lastTime && lastTime > 0) {
                // Bytes times 8 per millisecond gives kbit/s: 125,000 bytes in 250 ms gives
                // 1,000,000 / 250 = 4000.
                speedoMeter.setValue((int) ((bytes - lastBytes) * 8 / (now - lastTime)));
                speedoMeter.requestRedraw();
            }
            // With neither phase active the baseline falls to 0, ready for the next counter.
            lastBytes = bytes < 0 ? 0 : bytes;
            lastTime = now;
            // A negative minimum means no ping has arrived yet, so the label stays as it was.
            if (r.pingValues.getMin() >= 0) {
                ((TextView) view.findViewById(R.id.result_ping)).setText(getString(R.string.result_ping, String.valueOf(r.pingValues.getMin())));
            }
        }
        if (allFinished()) finishRun();
    }

    /**
     * Every subtest that was chosen has finished.
     */
    private boolean allFinished() {
        TestSettings s = appState.testSettings;
        for (SubTestState state : new SubTestState[]{s.testIsp, s.testInternet, s.testRouter, s.testWorldping, s.testWifi}) {
            // Subtests that were not chosen count as finished, so with none chosen the first
            // refresh ends the run.
            if (state.isToRun() && !state.isFinished()) return false;
        }
        return true;
    }

    private void finishRun() {
        running = false;
        // Order: stop the analyzer, store the results and the report, mark the settings done, save
        // the state, then show testResult.
        analyzer.forceStop();
        analyzer.storeResults();
        analyzer.storeReport("", "", "");
        appState.testSettings.markDone(null);
        appState.saveState();
        ((TextView) view.findViewById(R.id.result_status)).setText(R.string.result_done);
        showResult(appState.testResult);
    }

    private static String format(float value) {
        // Negative values mean no measurement and show as a dash; other values get one decimal, so
        // 12.345 becomes "12.3".
        return value < 0 ? "–" : String.format("%.1f", value);
    }

    private void showResult(TestResult result) {
        MeterTestResult r = result.internetResult;
        ((TextView) view.findViewById(R.id.result_ping)).setText(getString(R.string.result_ping, r.pingValues.getPing() < 0 ? "–" : String.valueOf(r.pingValues.getPing())));
        ((TextView) view.findViewById(R.id.result_jitter)).setText(getString(R.string.result_jitter, format(r.pingValues.getJitter())));
        ((TextView) view.findViewById(R.id.result_down)).setText(getString(R.string.result_down, format(r.downloadValues.getSpeed() / 1000f)));
        ((TextView) view.findViewById(R.id.result_up)).setText(getString(R.string.result_up, format(r.uploadValues.getSpeed() / 1000f)));
        speedoMeter.setType("down");
        speedoMeter.setValue(r.downloadValues.getSpeed());
        speedoMeter.requestRedraw();
        if (result.isTestRouter()) {
            TextView router = view.findViewById(R.id.result_router);
            // The router speed is in kilobytes per second.
            router.setText(getString(R.string.result_router, format(result.routerRealSpeed * 8 / 1000f)));
            router.setVisibility(View.VISIBLE);
        }
        if (result.isTestWorldPing()) {
            ListView list = view.findViewById(R.id.result_worldping);
            list.setAdapter(new WorldPingAdapter(getContext(), result.worldPingList));
            list.setVisibility(View.VISIBLE);
        }
        // Shown only when the Wi-Fi subtest was chosen and a list exists; the list is copied into
        // a new one for the view.
        if (result.isTestWifi() && result.wifiList != null) {
            SignalListView wifi = view.findViewById(R.id.result_wifi);
            wifi.setSignalList(new ArrayList<WifiInfo2>(result.wifiList));
            wifi.setVisibility(View.VISIBLE);
            wifi.invalidate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFragmentType("ResultFragment");
        view = inflater.inflate(R.layout.fragment_result, container, false);
        speedoMeter = view.findViewById(R.id.result_speedometer);
        // A positive id means a test chosen in history; if loading it returns null, the screen
        // stays empty and no run starts.
        long selected = appState.takeSelectedTest();
        if (selected > 0) {
            TestResult stored = new HistoryDatabase(getContext()).loadTest(selected);
            if (stored != null) {
                showResult(stored);
            }
        } else {
            startRun();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling stops first, so refresh cannot touch the destroyed view; an unfinished run is
        // ended through the analyzer's onDestroy and is not stored.
        handler.removeCallbacks(refreshTask);
        if (running) {
            running = false;
            analyzer.onDestroy();
        }
    }

}
