/*
 * Collects the measurements of one run in five value sets: ping, primary download and upload, and
 * alt download and upload. Each add method forwards a sample to one set, and each finish method
 * runs that set's calculate. MeterTest feeds only the alt sets, from TrafficStats, and calls the
 * finish methods when it reports a phase.
 */
package net.belmetro.app.test;

import net.belmetro.app.DebugLog;
import net.belmetro.app.core.TestServer;
import net.belmetro.app.test.result.DownloadValues;
import net.belmetro.app.test.result.PingValues;
import net.belmetro.app.test.result.UploadValues;

public class MeterTestResult {
    public PingValues pingValues = new PingValues();
    public DownloadValues downloadValues = new DownloadValues();
    public UploadValues uploadValues = new UploadValues();
    public DownloadValues altDownloadValues = new DownloadValues();
    public UploadValues altUploadValues = new UploadValues();
    public TestServer counter = new TestServer();

    public void finishDownloadPhase() {
        this.downloadValues.calculate();
        this.altDownloadValues.calculate();
    }

    public void finishAltDownloadPhase() {
        this.altDownloadValues.calculate();
    }

    public void finishPing() {
        this.pingValues.calculate();
    }

    public void finishUpload() {
        DebugLog.log("calcup");
        this.uploadValues.calculate();
    }

    public void finishAltUpload() {
        DebugLog.log("calcUpNetwork");
        this.altUploadValues.calculate();
    }

    /**
     * delta is a byte count for the interval ending at now; for the alt sets MeterTest passes
     * SystemClock.elapsedRealtime as now.
     */
    public void addDownloadSample(long now, long delta) {
        this.downloadValues.addSample(now, delta);
    }

    public void addAltDownloadSample(long now, long delta) {
        this.altDownloadValues.addSample(now, delta);
    }

    public void addPing(int ping) {
        this.pingValues.addSample(ping);
    }

    public void addUploadSample(long now, long delta) {
        this.uploadValues.addSample(now, delta);
    }

    public void addAltUploadSample(long now, long delta) {
        this.altUploadValues.addSample(now, delta);
    }

    @Override
    public String toString() {
        // Leaves out the alt sets and counter.
        return "MeterTestResult{pingValues=" + this.pingValues.toString() + ", downValues=" + this.downloadValues.toString() + ", upValues=" + this.uploadValues.toString() + '}';
    }
}
