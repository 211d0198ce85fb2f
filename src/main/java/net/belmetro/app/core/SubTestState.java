/*
 * Tracks the lifecycle of one sub-test: reset arms or disarms it, setStarted marks the start and
 * stamps the time, and setFinished marks the end. isRunnable is true only for an armed sub-test
 * that has neither started nor finished.
 */
package net.belmetro.app.core;

public class SubTestState{

    private boolean toRun = false;
    private boolean started = false;
    private boolean finished = false;

    private long startTime = 0;

    public boolean isRunnable() {
        return !finished && !started && toRun;
    }

    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isToRun() {
        return toRun;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setStarted(boolean started) {
        this.started = started;
        // startTime is restamped on every call, even setStarted(false), and reset leaves it alone.
        // Before the first call it is 0, so getElapsedTime returns the full epoch milliseconds.
        startTime = System.currentTimeMillis();
    }

    public void reset(boolean toRun) {
        started = false;
        finished = false;
        this.toRun = toRun;
    }

    @Override
    public String toString() {
        return "SubTest{" +
                "toRun=" + toRun +
                ", started=" + started +
                ", finished=" + finished +
                '}';
    }
}
