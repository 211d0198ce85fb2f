/*
 * Holds the state of one queued phase for MeterTest: its type (1 ping, 2 download, 3 upload), how
 * many workers it launches, and flags that move from started to finished to reported as the tick
 * advances. passed lets MeterTest reset the item for an SSL rerun.
 */
package net.belmetro.app.test;

public class TestWork {
    private int type = 0;
    private int count = 1;
    private boolean started = false;
    private boolean reported = false;
    private boolean finished = false;
    private boolean passed = false;

    /**
     * count is used as given; 0 launches no workers, so the item finishes on the next tick.
     */
    public TestWork(int type, int count, MeterTestResult result) {
        this.type = type;
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }

    public int getType() {
        return this.type;
    }

    public boolean isPassed() {
        return this.passed;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isStarted() {
        return this.started;
    }

    public boolean isReported() {
        return this.reported;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }
}
