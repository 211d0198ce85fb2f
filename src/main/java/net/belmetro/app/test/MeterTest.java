/*
 * Runs a queue of network test phases (1 ping, 2 download, 3 upload) one after another, driven by
 * a 250 ms tick on a Handler. Callers add hosts and items with addHost and addTest, set options,
 * then call start. Each tick samples TrafficStats byte counters into the alt series of the shared
 * MeterTestResult and marks items whose workers are all done or failed. It then reports one
 * finished item (or reruns it with SSL) and, after enough idle ticks, starts the next unstarted
 * item. testType, useSsl, the host cursor and the four worker lists are shared by these steps, and
 * forceStop halts the tick and the workers.
 */
package net.belmetro.app.test;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;

import net.belmetro.app.DebugLog;
import net.belmetro.app.test2.MeterTestDown;
import net.belmetro.app.test2.MeterTestPing;
import net.belmetro.app.test2.MeterTestUp;
import net.belmetro.app.test2.MeterTestUpload;

public class MeterTest {
    /**
     * Phase now running: 0 none, 1 ping, 2 download, 3 upload. The isPingTesting, isDownloading
     * and isUploading getters read it, and it keeps the last started phase until the next one
     * starts or the queue ends.
     */
    private int testType = 0;
    /**
     * testType as of the previous reportTraffic call, so one more traffic sample is taken on the
     * tick after a phase changes.
     */
    private int lastType = 0;
    /**
     * Passed unchanged to every worker constructor.
     */
    private int timeout = 8000;
    /**
     * new Handler() binds to the Looper of the thread that constructs MeterTest, so every tick,
     * and the state it changes, runs on that thread.
     */
    Handler handler = new Handler();
    private boolean running = false;
    /**
     * Set by advanceTests when no started item is still unfinished and nothing was reported on
     * that tick.
     */
    private boolean idle = false;
    /**
     * Idle ticks seen since the last start; busy ticks don't reset it.
     */
    private int idleCount = 0;
    private boolean started = false;
    private boolean finished = false;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean finishReported = false;
    /**
     * Round-robin cursor into hosts, advanced by nextHost.
     */
    private int hostIndex = 0;
    /**
     * Read when each worker is built; advanceTests may switch it on during a run, and later
     * workers are then built with SSL as well.
     */
    private boolean useSsl = false;
    /**
     * Workers of the most recent item of each type. startNextTest clears and refills a list when
     * an item of that type starts, and markCompleted and forceStop read the lists by index.
     */
    private ArrayList<MeterTestPing> pingTests = new ArrayList<MeterTestPing>();
    private ArrayList<MeterTestDown> downloadTests = new ArrayList<MeterTestDown>();
    private ArrayList<MeterTestUp> webSocketUploadTests = new ArrayList<MeterTestUp>();
    private ArrayList<MeterTestUpload> httpUploadTests = new ArrayList<MeterTestUpload>();
    private boolean useMobile = false;
    /**
     * Latest and previous counter readings per direction; getTrafficDelta returns their
     * difference.
     */
    private long lastRx = 0L;
    private long lastTx = 0L;
    private long prevRx = 0L;
    private long prevTx = 0L;
    /**
     * First reading per direction; 0 means none taken yet, so the first getTrafficDelta call for
     * that direction returns 0.
     */
    private long rxBaseline = 0L;
    private long txBaseline = 0L;
    /**
     * Picks the worker class for type 3: false runs MeterTestUpload into httpUploadTests, true
     * runs MeterTestUp into webSocketUploadTests. markCompleted and forceStop read the same flag,
     * so it must not change while an upload item runs.
     */
    private boolean webSocketUpload = true;
    /**
     * Set by forceStop and never cleared. A later start would still post the runnable, but tick
     * returns at once and the runnable doesn't repost.
     */
    private boolean stopped = false;
    public ArrayList<MeterTestServer> hosts = new ArrayList<MeterTestServer>();
    private boolean debug = false;
    /**
     * Phases in the order addTest added them; items stay in the list after they are reported.
     */
    private ArrayList<TestWork> testItems;
    private MeterTestResult result;
    private Runnable tickRunnable;

    /**
     * Builds the tick runnable but posts nothing; start begins the polling.
     */
    public MeterTest(MeterTestResult result) {
        // Polls the test state every 250 ms.
        this.tickRunnable = new Runnable() {
            @Override
            public void run() {
                MeterTest.this.tick();
                // Reposts until the run has finished or was stopped; the not-running state is
                // filtered inside tick.
                if (!MeterTest.this.stopped && !MeterTest.this.finished) {
                    MeterTest.this.handler.postDelayed(this, 250L);
                }
            }
        };
        MeterTest.this.hosts.clear();
        this.testItems = new ArrayList<TestWork>();
        this.result = result;
        // HTTP upload workers are the default, and nothing in this class sets the flag back to
        // true.
        this.webSocketUpload = false;
    }

    /**
     * Counts only on idle ticks and starts the next item on the third. After start, the first
     * ticks see no started item, so the first phase launches on the third tick, about 500 ms in.
     */
    private void startNextWhenIdle() {
        if (this.idle && ++this.idleCount > 2) {
            this.idleCount = 0;
            this.startNextTest();
        }
    }

    private void startNextTest() {
        // On mobile, HTTP upload workers are forced.
        if (this.isUseMobile()) {
            this.webSocketUpload = false;
        }
        // Starts only the first unstarted item per call (the break after the switch). When none is
        // left, the run is marked finished, which also stops the tick from reposting.
        var foundUnstarted = false;
        var iterator = this.testItems.iterator();
        while (iterator.hasNext()) {
            var tw = iterator.next();
            if (tw.isStarted()) continue;
            DebugLog.log("startNextTestDo: " + tw.getType() + " testUseSSL " + this.useSsl);
            foundUnstarted = true;
            tw.setStarted(true);
            // An item of any other type is marked started with no workers, so markCompleted
            // finishes it on the next tick because there is nothing to wait on.
            switch (tw.getType()) {
                case 1: {
                    this.testType = tw.getType();
                    // Each phase starts from the first host, and nextHost spreads its workers
                    // round-robin: with 2 hosts and a count of 3, workers use hosts 0, 1, 0.
                    this.resetHostIndex();
                    this.pingTests.clear();
                    var i = 0;
                    var count = tw.getCount();
                    while (i < count) {
                        this.pingTests.add(new MeterTestPing(tw, i, this.result, this.nextHost(), this.useSsl, this.timeout));
                        // Each worker starts as soon as it is added, so list index i matches the
                        // worker number i passed to its constructor.
                        this.pingTests.get(i).start();
                        ++i;
                    }
                    break;
                }
                case 2: {
                    this.testType = tw.getType();
                    this.resetHostIndex();
                    this.downloadTests.clear();
                    var i = 0;
                    var count = tw.getCount();
                    while (i < count) {
                        this.downloadTests.add(new MeterTestDown(tw, i, this.result, this.nextHost(), this.useSsl, this.timeout, this.useMobile));
                        this.downloadTests.get(i).start();
                        ++i;
                    }
                    break;
                }
                case 3: {
                    this.testType = tw.getType();
                    this.resetHostIndex();
                    if (!this.webSocketUpload) {
                        this.httpUploadTests.clear();
                        var i = 0;
                        var count = tw.getCount();
                        while (i < count) {
                            this.httpUploadTests.add(new MeterTestUpload(tw, i, this.result, this.nextHost(), this.useSsl, this.timeout, this.useMobile));
                            this.httpUploadTests.get(i).start();
                            ++i;
                        }
                        break;
                    }
                    this.webSocketUploadTests.clear();
                    var i = 0;
                    var count = tw.getCount();
                    while (i < count) {
                        this.webSocketUploadTests.add(new MeterTestUp(tw, i, this.result, this.nextHost(), this.useSsl, this.timeout, this.useMobile));
                        this.webSocketUploadTests.get(i).start();
                        ++i;
                    }
                    break;
                }
            }
            break;
        }
        if (!foundUnstarted) {
            DebugLog.log("metertest testFinished !");
            this.testType = 0;
            this.finished = true;
        }
    }

    /**
     * An item counts as finished when each worker in its type's list is done or failed. A failed
     * worker never holds the phase open, and an empty list finishes the item at once.
     */
    private void markCompleted() {
        var iterator = this.testItems.iterator();
        while (iterator.hasNext()) {
            var tw = iterator.next();
            if (!tw.isStarted() || tw.isFinished()) continue;
            var allDone = true;
            var type = tw.getType();
            if (type != 1) {
                if (type != 2) {
                    if (type == 3) {
                        if (this.webSocketUpload) {
                            if (this.webSocketUploadTests.size() > 0) {
                                var index = 0;
                                var size = this.webSocketUploadTests.size();
                                while (index < size) {
                                    if (!this.webSocketUploadTests.get(index).isDone() && !this.webSocketUploadTests.get(index).isFailed()) {
                                        allDone = false;
                                    }
                                    ++index;
                                }
                            }
                        } else if (this.httpUploadTests.size() > 0) {
                            var index = 0;
                            var size = this.httpUploadTests.size();
                            while (index < size) {
                                if (!this.httpUploadTests.get(index).isDone() && !this.httpUploadTests.get(index).isFailed()) {
                                    allDone = false;
                                }
                                ++index;
                            }
                        }
                    }
                } else if (this.downloadTests.size() > 0) {
                    var index = 0;
                    var size = this.downloadTests.size();
                    while (index < size) {
                        if (!this.downloadTests.get(index).isDone() && !this.downloadTests.get(index).isFailed()) {
                            allDone = false;
                        }
                        ++index;
                    }
                }
            } else if (this.pingTests.size() > 0) {
                var index = 0;
                var size = this.pingTests.size();
                while (index < size) {
                    if (!this.pingTests.get(index).isDone() && !this.pingTests.get(index).isFailed()) {
                        allDone = false;
                    }
                    ++index;
                }
            }
            if (!allDone) continue;
            tw.setFinished(allDone);
        }
    }

    /**
     * Scans items in queue order and acts on at most one finished, unreported item per tick. A
     * started item that hasn't finished keeps idle false; reporting also keeps it false for this
     * tick, so the next start waits for further idle ticks.
     */
    private void advanceTests() {
        var idleNow = true;
        var iterator = this.testItems.iterator();
        while (iterator.hasNext()) {
            var currentTestWork = iterator.next();
            if (!currentTestWork.isStarted()) continue;
            if (!currentTestWork.isFinished()) {
                idleNow = false;
                continue;
            }
            if (currentTestWork.isReported()) continue;
            // This branch leaves idle as computed so far, so the reset item is picked up again by
            // startNextTest once enough idle ticks pass.
            if (currentTestWork.isPassed() && !this.useSsl) {
                // Run this test once more with SSL enabled.
                this.useSsl = true;
                currentTestWork.setStarted(false);
                currentTestWork.setPassed(false);
                currentTestWork.setFinished(false);
            } else {
                this.reportTest(currentTestWork);
                idleNow = false;
            }
            break;
        }
        this.idle = idleNow;
    }

    /**
     * Samples during a phase and on the first tick after it. When startNextTest moves testType
     * from 2 to 3, the next tick still has lastType 2, so it adds a last download sample and a
     * first upload sample.
     */
    private void reportTraffic() {
        long now = SystemClock.elapsedRealtime();
        if (this.testType == 2 || this.lastType == 2) {
            this.result.addAltDownloadSample(now, this.getTrafficDelta(2));
        }
        if (this.testType == 3 || this.lastType == 3) {
            this.result.addAltUploadSample(now, this.getTrafficDelta(3));
        }
        this.lastType = this.testType;
    }

    /**
     * Runs the calculate steps for the phase on the result and marks the item reported so
     * advanceTests skips it. setStarted(true) keeps it out of startNextTest's reach.
     */
    private void reportTest(TestWork currentTestWork) {
        DebugLog.log("currentTestWork: " + currentTestWork.getType());
        currentTestWork.setStarted(true);
        switch (currentTestWork.getType()) {
            case 1: {
                this.result.finishPing();
                break;
            }
            case 2: {
                this.result.finishDownloadPhase();
                this.result.finishAltDownloadPhase();
                break;
            }
            case 3: {
                this.result.finishUpload();
                this.result.finishAltUpload();
                break;
            }
        }
        currentTestWork.setReported(true);
    }

    /**
     * Returns the host at the cursor and moves the cursor on, wrapping to 0 at the end of hosts.
     * With no hosts, hosts.get throws IndexOutOfBoundsException, so at least one host must be
     * added before a phase starts.
     */
    private MeterTestServer nextHost() {
        int index = this.hostIndex;
        this.hostIndex = index + 1;
        if (this.hostIndex >= this.hosts.size()) {
            this.resetHostIndex();
        }
        return this.hosts.get(index);
    }

    // Bytes moved since the previous call; the first call only records a baseline.
    private long getTrafficDelta(int type) {
        // Both directions return 0 when the device doesn't support the total receive counter.
        long rx = TrafficStats.getTotalRxBytes();
        if (rx == TrafficStats.UNSUPPORTED) {
            return 0L;
        }
        // Example: the first download call reads 1000, stores it as the baseline and returns 0. If
        // the next call reads 1500, prevRx is 1000 and the delta is 500.
        if (type == 2) {
            this.prevRx = this.lastRx;
            this.lastRx = this.getRxBytes();
            if (this.rxBaseline == 0L) {
                this.rxBaseline = this.lastRx;
                return 0L;
            }
            return this.lastRx - this.prevRx;
        }
        if (type == 3) {
            this.prevTx = this.lastTx;
            this.lastTx = this.getTxBytes();
            if (this.txBaseline == 0L) {
                this.txBaseline = this.lastTx;
                return 0L;
            }
            return this.lastTx - this.prevTx;
        }
        return 0L;
    }

    /**
     * With mobile on, reads mobile interfaces only; otherwise total minus mobile, the bytes on all
     * other interfaces. getTxBytes splits sent bytes the same way.
     */
    private long getRxBytes() {
        if (this.isUseMobile()) {
            return TrafficStats.getMobileRxBytes();
        }
        return TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes();
    }

    private long getTxBytes() {
        if (this.isUseMobile()) {
            return TrafficStats.getMobileTxBytes();
        }
        return TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes();
    }

    /**
     * Sampling runs before marking and reporting, so the bytes of the last tick land in the series
     * before reportTest calculates it.
     */
    private void tick() {
        // A stopped run and a not yet started run both skip the tick, but only the stopped case
        // ends the reposting.
        if (this.stopped) {
            return;
        }
        if (!this.running) {
            return;
        }
        this.reportTraffic();
        this.markCompleted();
        this.advanceTests();
        this.startNextWhenIdle();
    }

    private void resetHostIndex() {
        this.hostIndex = 0;
    }

    /**
     * Selects which TrafficStats counters getRxBytes and getTxBytes read and, when on, forces HTTP
     * upload workers; set it before start.
     */
    public void setUseMobile(boolean useMobile) {
        this.useMobile = useMobile;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Sets the starting SSL mode for new workers; advanceTests may still switch it on during the
     * run.
     */
    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setFinishReported(boolean finishReported) {
        this.finishReported = finishReported;
    }

    /**
     * Posts the first tick at once; the runnable reposts itself every 250 ms until finished or
     * stopped.
     */
    public void start() {
        this.started = true;
        this.running = true;
        this.handler.post(this.tickRunnable);
    }

    public void addHost(String serverAddress, int normalPort, int securePort) {
        this.hosts.add(new MeterTestServer(serverAddress, normalPort, securePort));
    }

    /**
     * Queues a phase: type 1, 2 or 3 selects the worker class, and count sets how many workers it
     * launches.
     */
    public void addTest(int type, int count) {
        this.testItems.add(new TestWork(type, count, this.result));
    }

    public void clearHosts() {
        this.hosts.clear();
    }

    /**
     * Setting stopped makes the next tick return and ends the reposting. Workers are then stopped
     * by index, bounded by each list's size, since a phase that never started has an empty or
     * shorter list.
     */
    public void forceStop() {
        DebugLog.log("MeterTest doForceStop");
        this.stopped = true;
        var iterator = this.testItems.iterator();
        while (iterator.hasNext()) {
            var testWork = iterator.next();
            switch (testWork.getType()) {
                default: {
                    continue;
                }
                case 1: {
                    var index = 0;
                    var count = testWork.getCount();
                    while (index < count && index < this.pingTests.size()) {
                        this.pingTests.get(index).forceStop();
                        ++index;
                    }
                    continue;
                }
                case 2: {
                    var index = 0;
                    var count = testWork.getCount();
                    while (index < count && index < this.downloadTests.size()) {
                        this.downloadTests.get(index).forceStop();
                        ++index;
                    }
                    continue;
                }
                // The empty case 3 leaves the switch and falls through to the upload loop below;
                // the other cases continue before reaching it.
                case 3: 
            }
            var index = 0;
            var count = testWork.getCount();
            while (index < count) {
                // Read at stop time, so it must still match the value used when the upload workers
                // were built.
                if (this.webSocketUpload) {
                    if (index < this.webSocketUploadTests.size()) {
                        this.webSocketUploadTests.get(index).forceStop();
                    }
                } else if (index < this.httpUploadTests.size()) {
                    this.httpUploadTests.get(index).forceStop();
                }
                ++index;
            }
        }
    }

    public MeterTestResult getResult() {
        return this.result;
    }

    /**
     * Returns null when no host has been added.
     */
    public MeterTestServer getFirstHost() {
        if (this.hosts.size() > 0) {
            return this.hosts.get(0);
        }
        return null;
    }

    public boolean isDownloading() {
        return this.testType == 2;
    }

    public boolean isUseMobile() {
        return this.useMobile;
    }

    public boolean isDebug() {
        return this.debug;
    }

    public boolean isPingTesting() {
        return this.testType == 1;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isStarted() {
        return this.started;
    }

    public boolean isUseSsl() {
        return this.useSsl;
    }

    public boolean isFinishReported() {
        return this.finishReported;
    }

    public boolean isUploading() {
        return this.testType == 3;
    }
}
