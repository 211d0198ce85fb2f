/*
 * Groups seven SubTestState objects, one per subtest, which setAllChecked resets together, along
 * with the ISP name and URL and the lists of test, ISP and multi servers. Two flags track
 * progress: running, which setRunning sets either way, and done, which markDone sets to true
 * whatever server it is given; nothing here sets done back to false. toString prints the seven
 * subtest states and the ISP name and URL, but not the server lists or the flags.
 */
package net.belmetro.app.core;

import java.util.ArrayList;

/**
 * Holds per-subtest state plus the test and ISP server lists that AppState.setTesting and
 * getServerDisplayName read.
 */
public class TestSettings {
    public SubTestState testRouter = new SubTestState();
    public SubTestState testIsp = new SubTestState();
    public SubTestState testInternet = new SubTestState();
    public SubTestState testWorldping = new SubTestState();
    public SubTestState testWifi = new SubTestState();
    public SubTestState testLan = new SubTestState();
    public SubTestState testTraceroute = new SubTestState();
    private boolean running = false;

    public String ispName = "";
    public String ispUrl = "";
    /**
     * A boxed Boolean, so isDone hands back the same object, not a primitive copy.
     */
    public Boolean done = false;

    /**
     * Not assigned here; it stays null until some caller sets it.
     */
    public TestServer routerTest;
    public ArrayList<TestServer> testServers = new ArrayList<>();
    public ArrayList<TestServer> testIsps = new ArrayList<>();
    /**
     * Hosts of the "multiserver" entry, from the init reply.
     */
    public ArrayList<TestServer> multiServers = new ArrayList<>();

    public Boolean isDone() {
        return done;
    }
    public boolean isRunning() {
        return running;
    }

    public void markDone(TestServer testServer) {
        done=true;
    }

    /**
     * Every subtest is reset, queued (b true) or not.
     */
    public void setAllChecked(boolean b) {
        // Order does not matter: each reset touches only its own SubTestState.
        testRouter.reset(b);
        testIsp.reset(b);
        testInternet.reset(b);
        testWorldping.reset(b);
        testWifi.reset(b);
        testLan.reset(b);
        testTraceroute.reset(b);
    }

    /**
     * True when there is a server to test.
     */
    public boolean hasSelection() {
        return testServers.size() > 0;
    }

    public void setRunning(boolean value) {
        running=value;
    }

    @Override
    public String toString() {
        return "MySetting{" +
                "testRouter=" + testRouter.toString() +
                ", testISP=" + testIsp.toString() +
                ", testInternet=" + testInternet.toString() +
                ", testWorldping=" + testWorldping.toString() +
                ", testWifi=" + testWifi.toString() +
                ", testLan=" + testLan.toString() +
                ", testTraceroute=" + testTraceroute.toString() +
                ", ispName='" + ispName + '\'' +
                ", ispURL='" + ispUrl + '\'' +
                '}';
    }
}
