/*
 * Pins the statistics of DownloadValues, UploadValues and PingValues: sample windows, trimming of
 * the first and last sample, median and quartiles, and ping figures. Helpers feed a start sample
 * and then one per value; each calls calculate before the getters, which otherwise give unset
 * values.
 */
package net.belmetro.app.test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import net.belmetro.app.test.result.DownloadValues;
import net.belmetro.app.test.result.PingValues;
import net.belmetro.app.test.result.UploadValues;

public class StatisticsTest {

    /** One sample per value (multiples of 8 kbit/s): value * 125 bytes over 1000 ms each. */
    private static DownloadValues down(int... kbps) {
        DownloadValues d = new DownloadValues();
        // The zero-byte start sample opens the first window.
        long t = 1000;
        d.addSample(t, 0);
        // Each value v adds v*125 bytes after 1000 ms: 80 gives 10000/1000 = 10, times 8 is 80.
        for (int v : kbps) d.addSample(t += 1000, v * 125L);
        d.calculate();
        return d;
    }

    private static UploadValues up(int... kbps) {
        UploadValues u = new UploadValues();
        long t = 1000;
        u.addSample(t, 0);
        for (int v : kbps) u.addSample(t += 1000, v * 125L);
        u.calculate();
        return u;
    }

    private static PingValues ping(int... ms) {
        PingValues p = new PingValues();
        for (int v : ms) p.addSample(v);
        p.calculate();
        return p;
    }

    // Download samples close after more than 250 ms, upload after more than 500 ms; bytes/ms*8, integer division
    @Test
    public void sampleWindows() {
        DownloadValues d = new DownloadValues();
        d.addSample(1000, 500);
        d.addSample(1250, 500);
        // 250 ms is not more than 250, so no window closes: the average is -1 and the speed 0.
        d.calculate();
        assertEquals(-1f, d.getAverage(), 0);
        assertEquals(0, d.getSpeed());
        d.addSample(1300, 0);
        d.addSample(1551, 4000);
        d.calculate();
        // 1000 bytes over 300 ms give 3*8 = 24, and 4000 over 251 ms give 15*8 = 120.
        assertEquals((24 + 120) / 2f, d.getAverage(), 0);
        assertEquals(5000, d.getTotalBytes());

        UploadValues u = new UploadValues();
        u.addSample(1000, 3000);
        u.addSample(1500, 0);
        // 500 ms does not close an upload window.
        u.calculate();
        assertEquals(-1f, u.getAverage(), 0);
        u.addSample(1700, 0);
        u.addSample(2201, 1000);
        u.calculate();
        // 3000 bytes over 700 ms give 4*8 = 32, and 1000 over 501 ms give 1*8 = 8.
        assertEquals((32 + 8) / 2f, u.getAverage(), 0);
        assertEquals(4000, u.getTotalBytes());
    }

    // Up to four samples all count; beyond four the first and last are left out of the sum and the count
    @Test
    public void firstAndLastExcludedBeyondFour() {
        // Five samples drop 8000 and 800, leaving 80, 160, 240 with sum 480 over 3. The max
        // ignores them too.
        DownloadValues d = down(8000, 80, 160, 240, 800);
        assertEquals(240, d.getMax());
        assertEquals(480 / 3f, d.getAverage(), 0);
        assertEquals(160, d.getSpeed());
        d = down(8000, 80, 160, 240);
        assertEquals(8000, d.getMax());
        // With four samples all count: 8480/4 = 2120.
        assertEquals(2120f, d.getAverage(), 0);

        UploadValues u = up(8000, 80, 160, 240, 800);
        assertEquals(240, u.getMax());
        assertEquals(160, u.getSpeed());
        u = up(8, 8000, 16, 24);
        assertEquals(8000, u.getMax());
        // 8 + 8000 + 16 + 24 = 8048, and 8048/4 = 2012.
        assertEquals(2012, u.getSpeed());
    }

    // Odd count: the middle entry is the median, quartiles average two neighbours; even count: the median averages the middle two, q1/q3 single entries
    @Test
    public void medianAndQuartiles() {
        // Trimming leaves 8, 16, 24, 32, 40: median 24, Q1 = (8+16)/2 = 12, Q3 = (24+32)/2 = 28.
        DownloadValues d = down(999 * 8, 40, 8, 32, 16, 24, 999 * 8);
        assertEquals(24f, d.getMedian(), 0);
        assertEquals(12f, d.getQ1(), 0);
        assertEquals(28f, d.getQ3(), 0);
        d = down(32, 8, 24, 16);
        // From 8, 16, 24, 32: median (16+24)/2 = 20, with Q1 the first entry and Q3 the third.
        assertEquals(20f, d.getMedian(), 0);
        assertEquals(8f, d.getQ1(), 0);
        assertEquals(24f, d.getQ3(), 0);
        d = down(16, 8, 24);
        assertEquals(16f, d.getMedian(), 0);
        // Three samples give a median but no quartile.
        assertEquals(-1f, d.getQ1(), 0);

        UploadValues u = up(999 * 8, 40, 8, 32, 16, 24, 999 * 8);
        assertEquals(24f, u.getMedian(), 0);
        assertEquals(12f, u.getQ1(), 0);
        assertEquals(28f, u.getQ3(), 0);
        u = up(32, 8, 24, 16);
        assertEquals(20f, u.getMedian(), 0);
        assertEquals(8f, u.getQ1(), 0);
        assertEquals(24f, u.getQ3(), 0);
    }

    // Ping min/max live, nothing derived from one sample, jitter, median, the stored ping figure
    @Test
    public void pingStatistics() {
        PingValues one = ping(7);
        assertEquals(7, one.getMin());
        assertEquals(7, one.getMax());
        assertEquals(-1f, one.getAverage(), 0);
        assertEquals(-1f, one.getJitter(), 0);
        // One sample sets min and max, but the derived figures stay -1.
        assertEquals(-1, one.getPing());

        PingValues p = ping(10, 14, 12);
        assertEquals(10, p.getMin());
        assertEquals(14, p.getMax());
        // The absolute steps 4 + 2 are divided by the sample count, 3.
        assertEquals(2f, p.getJitter(), 0);
        assertEquals(12f, p.getAverage(), 0);
        assertEquals(12, p.getPing());
        assertEquals(12f, p.getMedian(), 0);
        assertEquals(150, p.getElapsed());

        p = ping(3, 0, 0, 8);
        // A 0 ms ping counts as a sample and becomes the min.
        assertEquals(0, p.getMin());
        assertEquals(8, p.getMax());
        assertEquals(11 / 4f, p.getAverage(), 0);
        // The average 2.75 is stored as a ping of 3.
        assertEquals(3, p.getPing());
        assertEquals((3 + 0 + 8) / 4f, p.getJitter(), 0);
        // Sorted 0, 0, 3, 8 gives (0+3)/2.
        assertEquals(1.5f, p.getMedian(), 0);
    }
}
