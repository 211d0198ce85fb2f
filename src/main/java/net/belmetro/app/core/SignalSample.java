/*
 * Passes one scan entry's fields unchanged to WifiInfo2 and adds the scan time as timestamp; it
 * has no behaviour beyond storing that value.
 */
package net.belmetro.app.core;

/**
 * One Wi-Fi scan result: a WifiInfo2 (channel width as mode, centre frequencies as frequency1
 * and frequency2) with the time the scan saw it.
 */
public class SignalSample extends WifiInfo2 {
    private long timestamp;

    public SignalSample(String ssid, String bssid, String capabilities, int level, int frequency, int channelWidth, int centerFreq0, int centerFreq1, long timestamp) {
        super(ssid, bssid, capabilities, level, frequency, channelWidth, centerFreq0, centerFreq1);
        this.timestamp = timestamp;
    }
}
