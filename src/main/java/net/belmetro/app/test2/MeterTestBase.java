/*
 * Holds the settings and status flags shared by the download, upload and ping tests. Each subclass
 * runs its work on a background thread, which polls stopped and records the outcome through
 * setDone and setFailed; callers read it back through isDone and isFailed.
 */
package net.belmetro.app.test2;

import net.belmetro.app.DebugLog;
import net.belmetro.app.test.MeterTestResult;
import net.belmetro.app.test.MeterTestServer;
import net.belmetro.app.test.TestWork;

public class MeterTestBase {

    public int testId = 0;

    public MeterTestResult listener;
    public MeterTestServer server;
    public boolean useSsl = false;
    /**
     * In milliseconds: subclasses add it to SystemClock.elapsedRealtime values and pass it to
     * socket timeouts and waits.
     */
    public int timeout = 0;

    public Thread worker;

    // if set to true, the test will be interrupted at the next possible occasion
    public volatile boolean stopped = false;

    private volatile boolean done = false;
    private volatile boolean failed = false;

    /**
     * Monitor that the WebSocket subclasses share between their send loop and their message
     * listener.
     */
    public final Object lock = new Object();

    public MeterTestBase(TestWork testWork, int testId, MeterTestResult listener, MeterTestServer meterTestServer, boolean testUseSSL, int timeout, boolean reportBackground) {
        this.testId = testId;
        this.listener = listener;
        this.server = meterTestServer;
        this.useSsl = testUseSSL;
        this.timeout = timeout;
    }

    public void forceStop() {
        DebugLog.log("MeterTestCommon XXX forceStop");
        stopped = true;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isDone() {
        return done;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
