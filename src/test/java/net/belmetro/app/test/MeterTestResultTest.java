/*
 * Checks that MeterTestResult routes each kind of sample to its own series and that each finish
 * call computes only that series. Samples are (time in ms, bytes), so N bytes over 1000 ms give
 * N/1000*8.
 */
package net.belmetro.app.test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric: MeterTestResult holds a TestServer, whose PingTask is an AsyncTask.
@RunWith(RobolectricTestRunner.class)
public class MeterTestResultTest {

    // MeterTestResult feeds and finishes each series separately
    @Test
    public void meterTestResultReachesEachSeries() {
        MeterTestResult r = new MeterTestResult();
        r.addPing(20);
        r.addPing(30);
        // 1000 bytes over 1000 ms give 8, and the alt download, upload and alt upload give 16, 24
        // and 32.
        r.addDownloadSample(1000, 0);
        r.addDownloadSample(2000, 1000);
        r.addAltDownloadSample(1000, 0);
        r.addAltDownloadSample(2000, 2000);
        r.addUploadSample(1000, 0);
        r.addUploadSample(2000, 3000);
        r.addAltUploadSample(1000, 0);
        r.addAltUploadSample(2000, 4000);

        r.finishPing();
        // Pings of 20 and 30 give 25.
        assertEquals(25, r.pingValues.getPing());
        // Series not yet finished still read 0, so no finish call computes another series.
        assertEquals(0, r.downloadValues.getSpeed());
        r.finishAltDownloadPhase();
        assertEquals(16, r.altDownloadValues.getSpeed());
        assertEquals(0, r.downloadValues.getSpeed());
        r.finishDownloadPhase();
        assertEquals(8, r.downloadValues.getSpeed());
        assertEquals(0, r.uploadValues.getSpeed());
        r.finishUpload();
        assertEquals(24, r.uploadValues.getSpeed());
        assertEquals(0, r.altUploadValues.getSpeed());
        r.finishAltUpload();
        assertEquals(32, r.altUploadValues.getSpeed());
    }
}
