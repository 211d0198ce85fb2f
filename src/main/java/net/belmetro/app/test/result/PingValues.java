/*
 * Collects ping times, tracks min and max as samples arrive, and on calculate derives average, the
 * stored ping, jitter, median and quartiles. Both public methods are synchronized on the instance,
 * and samples are never cleared, so calculate can rerun over the full list. No edge samples are
 * dropped here, unlike the throughput sets.
 */
package net.belmetro.app.test.result;

import java.util.ArrayList;
import java.util.Collections;

public class PingValues {
    private float average = -1;
    private int min = -1;
    private int max = -1;
    private float jitter = -1;
    private float median = -1;
    private float q1 = -1;
    private float q3 = -1;
    private boolean calculating = false;
    private long elapsed = 0L;
    /**
     * The stored figure in ms (ping_val): the average, rounded, as calculate last set it.
     */
    private int ping = -1;
    private ArrayList<Integer> samples = new ArrayList<>();

    public synchronized void addSample(int pingTime) {
        // Adds 50 per sample, counted even while calculate runs.
        this.elapsed += 50L;
        if (this.calculating) {
            return;
        }
        try {
            this.samples.add(Integer.valueOf(pingTime));
        } catch (Exception e) {
        }
        // min and max follow each added sample, and calculate doesn't reset them, so they are set
        // even when calculate returns early.
        if (pingTime < this.min || this.min == -1) {
            this.min = pingTime;
        }
        if (pingTime > this.max || this.max == -1) {
            this.max = pingTime;
        }
    }

    public synchronized void calculate() {
        if (this.calculating) {
            return;
        }
        this.calculating = true;
        float total = 0f;
        ArrayList<Integer> sorted = new ArrayList<>();
        // Needs at least 2 samples; with one, average, ping, jitter and median stay -1 while min
        // and max already hold it.
        if (this.samples.size() > 1) {
            int tot = 0;
            int last = -1;
            int size = this.samples.size();
            int idx = 0;
            while (idx < size) {
                int v = -1;
                try {
                    v = this.samples.get(idx);
                } catch (Exception e) {
                }
                if (v != -1) {
                    total += v;
                    sorted.add(Integer.valueOf(v));
                    // Jitter is the sum of absolute steps between consecutive kept samples,
                    // divided by the sample count. For [20, 30, 25] that is (10 + 5) / 3 = 5, with
                    // average and ping 25 and median 25.
                    if (last >= 0) tot += Math.abs(v - last);
                    last = v;
                }
                ++idx;
            }
            this.average = total / this.samples.size();
            this.ping = Math.round(this.average);
            if (this.samples.size() >= 2) this.jitter = (float) tot / this.samples.size();
            if (sorted.size() >= 2) {
                Collections.sort(sorted);
                if (sorted.size() % 2 == 0) {
                    this.median = (sorted.get(sorted.size() / 2) + sorted.get(sorted.size() / 2 - 1)) / 2.0f;
                } else {
                    this.median = sorted.get(sorted.size() / 2);
                }
                // Quartiles need 4 values. Odd sizes average two neighbours: [10, 20, 30, 40, 50]
                // gives q1 15 and q3 35. Even sizes take one value, so 4 values give q1 at index 0
                // and q3 at index 2.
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

    public long getElapsed() {
        return this.elapsed;
    }

    public float getJitter() {
        return this.jitter;
    }

    public int getMax() {
        return this.max;
    }

    public float getMedian() {
        return this.median;
    }

    public int getMin() {
        return this.min;
    }

    public int getPing() {
        return this.ping;
    }

    /**
     * These setters overwrite figures that the next calculate over 2 or more samples sets again;
     * min and max change again only through addSample.
     */
    public void setPing(int ping) {
        this.ping = ping;
    }

    public void setAverage(float average) {
        this.average = average;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMedian(float median) {
        this.median = median;
    }

    public void setMin(int min) {
        this.min = min;
    }

    @Override
    public String toString() {
        return "MeterTestResultValues{average=" + this.average + ", min=" + this.min + ", max=" + this.max + ", jitter=" + this.jitter + ", median=" + this.median + ", q1=" + this.q1 + ", q3=" + this.q3 + '}';
    }
}
