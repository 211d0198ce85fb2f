/*
 * Turns byte deltas into a series of kbit/s samples, one per window longer than 250 ms. On
 * calculate it derives average, speed, min, max, median and quartiles from that series, which it
 * never clears, so a later calculate recomputes from everything. Both public methods are
 * synchronized on the instance. Average, min, max and speed change only once calculate sees a
 * sample; the median needs two kept samples and the quartiles four.
 */
package net.belmetro.app.test.result;

import java.util.ArrayList;
import java.util.Collections;

public class DownloadValues {
    private float average = -1;
    private int min = -1;
    private int max = -1;
    private float median = -1;
    private float q1 = -1;
    private float q3 = -1;
    /**
     * Start of the current window; 0 means no window is open yet.
     */
    private long startTime = 0L;
    private long lastTime = 0L;
    private long elapsed = 0L;
    /**
     * Bytes in the current window.
     */
    private long bytesAccumulated = 0L;
    /**
     * True only while calculate runs.
     */
    private boolean calculating = false;
    private long totalBytes = 0L;
    /**
     * The stored figure in kbit/s: the average, rounded, as calculate last set it.
     */
    private int speed = 0;
    /**
     * One kbit/s value per closed window.
     */
    private ArrayList<Integer> samples = new ArrayList<>();

    /**
     * totalBytes counts every delta. A call from another thread waits while calculate runs.
     */
    public synchronized void addSample(long now, long delta) {
        this.totalBytes += delta;
        if (this.calculating) {
            return;
        }
        this.bytesAccumulated += delta;
        this.lastTime = now;
        if (this.startTime == 0L) {
            this.startTime = now;
        }
        this.elapsed = now - this.startTime;
        // Worked example with 250 ms ticks: samples at 1000, 1250 and 1500 ms close the window on
        // the third, at 500 ms. 50000 bytes give 50000 / 500 = 100 bytes per ms, times 8 = 800
        // kbit/s; the integer division drops any fraction before the multiply.
        if (this.elapsed > 250L) {
            int kbps = (int) (this.bytesAccumulated / (int) this.elapsed * 8L);
            try {
                this.samples.add(kbps);
            } catch (Exception e) {
            }
            this.bytesAccumulated = 0L;
            // The next window starts where this one ended; the bytes of this sample stay in the
            // closed window.
            this.startTime = this.lastTime;
        }
    }

    public synchronized void calculate() {
        if (this.calculating) {
            return;
        }
        this.calculating = true;
        float total = 0f;
        ArrayList<Integer> sorted = new ArrayList<>();
        if (this.samples.size() > 0) {
            // min and max are rebuilt from the kept samples on every calculate.
            this.min = -1;
            this.max = -1;
            int s = 0;
            int size = this.samples.size();
            int idx = 0;
            while (idx < size) {
                int v = -1;
                try {
                    v = this.samples.get(idx);
                } catch (Exception e) {
                }
                if (v != -1) {
                    // With more than 4 samples, the first and last are left out; with 4 or fewer
                    // all are kept. Entries of exactly -1 are skipped and don't count as first.
                    // For [100, 200, 300, 400, 500, 600] the kept values are 200 to 500, with
                    // average and speed 350.
                    if (this.samples.size() <= 4 || s > 0 && s < this.samples.size() - 1) {
                        total += v;
                        sorted.add(Integer.valueOf(v));
                        if (this.min == -1 || this.min > v) this.min = v;
                        if (this.max == -1 || this.max < v) this.max = v;
                    }
                    ++s;
                }
                ++idx;
            }
            this.average = total / sorted.size();
            this.speed = Math.round(this.average);
            if (sorted.size() >= 2) {
                Collections.sort(sorted);
                if (sorted.size() % 2 == 0) {
                    this.median = (sorted.get(sorted.size() / 2) + sorted.get(sorted.size() / 2 - 1)) / 2.0f;
                } else {
                    this.median = sorted.get(sorted.size() / 2);
                }
                // Examples: 4 sorted values [200, 300, 400, 500] take the even branch, giving q1
                // 200 (index 0) and q3 400 (index 2). 5 values [10, 20, 30, 40, 50] take the odd
                // branch and average neighbours: q1 15, q3 35, median 30.
                if (sorted.size() >= 4) {
                    if (sorted.size() % 2 == 1) {
                        this.q1 = (sorted.get(sorted.size() / 4) + sorted.get(sorted.size() / 4 - 1)) / 2.0f;
                        this.q3 = (sorted.get((int) ((float) sorted.size() * 0.75f)) + sorted.get((int) ((float) sorted.size() * 0.75f) - 1)) / 2.0f;
                    } else {
                        this.q1 = sorted.get(sorted.size() / 4 - 1);
                        this.q3 = sorted.get((int) ((float) sorted.size() * 0.75f) - 1);
                    }
                }
            }
        }
        this.calculating = false;
    }

    public float getAverage() {
        return this.average;
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    public int getMax() {
        return this.max;
    }

    public float getMedian() {
        return this.median;
    }

    public float getQ1() {
        return this.q1;
    }

    public float getQ3() {
        return this.q3;
    }

    public int getSpeed() {
        return this.speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setMedian(float median) {
        this.median = median;
    }

    @Override
    public String toString() {
        return "MeterTestResultValues{average=" + this.average + ", min=" + this.min + ", max=" + this.max + ", median=" + this.median + ", q1=" + this.q1 + ", q3=" + this.q3 + '}';
    }
}
