/*
 * Runs a series of network measurements and records their results in the shared AppState: an
 * optional wifi scan, then the isp, internet, router and world ping steps in a fixed order. A
 * Timer calls poll on a background thread once a second; poll starts the chain once the wifi and
 * world ping gates are clear, watches world ping progress, ends a slow router test and detects
 * when the internet test has finished. Sub-tests report back through ConnectionAnalyzeHandler, and
 * completions are posted to the UI thread through the activity, where onPartTestFinished marks the
 * step done and startNextTest picks the next one. Start and finish events go to the UI handler as
 * Bundle messages with "type" and "value" keys. setHandler and setActivity must be called before
 * the steps run; until then the posts to the UI thread fail and are silently dropped. After the
 * run, readNetworkInfo, storeResults and storeReport fill in and save the result.
 */
package net.belmetro.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.belmetro.app.core.AppState;
import net.belmetro.app.core.TestServer;
import net.belmetro.app.test.MeterTest;
import net.belmetro.app.router.RouterTest;
import net.belmetro.app.speedtest.SpeedTest;
import net.belmetro.app.wifi.WifiScanner;

/**
 * Holds the step state for one run; the fields below are shared between the Timer thread and the
 * UI thread without synchronization.
 */
public class ConnectionAnalyzer {
    Context context;
    AppState meter;

    SpeedTest ispTest;
    public MeterTest internetTest;
    SpeedTest pingTest;
    public RouterTest routerTest;

    WifiScanner wifiTest;

    /**
     * Parallel stream counts for the download and upload items of both speed tests, and the
     * timeout in seconds, which is multiplied by 1000 where it is used (8 gives 8000).
     */
    int downStreams = 10;
    int upStreams = 8;
    int timeoutSeconds = 8;

    /**
     * Created in a field initializer, so it is bound to the Looper of the thread that constructs
     * this object; the constructor links it back to this instance.
     */
    ConnectionAnalyzeHandler internalHandler = new ConnectionAnalyzeHandler();
    private Timer timer;
    /**
     * Only setRunning and isRunning touch this flag; nothing in this class acts on it.
     */
    private boolean running = false;
    /**
     * One-shot latch set by startFirstTest, so the step chain begins once even if both poll and
     * startAll ask for it.
     */
    private boolean started = false;

    public String connectionType = "";
    public String extraInfo = "";
    public String subtype = "";
    public String ssid = "";
    public ArrayList<String> cellInfos = new ArrayList<>();
    /**
     * 99999 is the "no reading yet" value that the LTE loop in readNetworkInfo checks for.
     */
    public int signalStrength = 99999;

    /**
     * Names the active step ("isp", "internet", "router", "worldping", or "" when none);
     * onPartTestFinished and the isXxxTest checks dispatch on it.
     */
    String currentTest = "";
    /**
     * Number of finished servers seen in the last evaluateServers round, read through getOkCount.
     */
    private int okCount = 0;

    Handler uiHandler;

    /**
     * The first poll runs at once (delay 0) and then every 1000 ms on the Timer thread, so polling
     * begins before any setter has been called.
     */
    public ConnectionAnalyzer(AppState appState, Context ctx){
        context = ctx;
        meter = appState;

        retries = 0;

        internalHandler.setOwner(this);

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() { poll(); } }, 0, 1000L);
    }

    /**
     * Counts the rounds in which only a few servers were still pending; it is never reset between
     * such rounds, so the four rounds need not be consecutive.
     */
    private int retries = 0;
    /**
     * Runs once per poll tick while world ping is active. It splits the servers into finished and
     * pending and decides whether the world ping step is over.
     */
    private void evaluateServers(){
        int countOk = 0;
        int countPending = 0;
        boolean finished = true;
        for (TestServer server: meter.testSettings.testServers) {
            if(server.isFinished()){
                countOk += 1;
                continue;
            }
            countPending += 1;
            finished = false;
        }
        okCount = countOk;

        // few failed servers: give up waiting for them after some rounds
        if((countPending < countOk*0.20 || countPending <= 3) && ++retries >= 4){
            finished = true;
        }
        if(finished){
            // Marked finished on the timer thread; the message and the next step go through the UI
            // thread.
            meter.testSettings.testWorldping.setFinished(true);
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionAnalyzer.this.sendMessage("finished", "worldping");
                        ConnectionAnalyzer.this.startNextTest();
                    }
                });
            }catch(Exception e){

            }
        }
        // Tops up the active probes every round, including the round that ends the step.
        ensureProbes();
    }
    private boolean busy = false;
    /**
     * Runs on the Timer thread. The busy flag skips a tick while an earlier poll has not yet
     * cleared it.
     */
    private void poll(){
        if(busy){
            return;
        }
        busy = true;

        // the first test starts once world ping and wifi scan are done, if they run at all
        if(!started
                && (!meter.testSettings.testWorldping.isToRun() || meter.testSettings.testWorldping.isStarted() && meter.testSettings.testWorldping.isFinished())
                && (!meter.testSettings.testWifi.isToRun() || meter.testSettings.testWifi.isStarted() && meter.testSettings.testWifi.isFinished())){
            try {
                // started is set later, on the UI thread, so several ticks may post this before it
                // runs; the started check in startFirstTest turns the extra posts into no-ops.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionAnalyzer.this.startFirstTest();
                    }
                });
            }catch(Exception e){}
        }

        if(meter.testSettings.testWorldping!=null){
            if(meter.testSettings.testWorldping.isStarted()){
                if(!meter.testSettings.testWorldping.isFinished()){
                    evaluateServers();
                }
            }
        }

        if(meter.testSettings.testRouter!=null){
            if(meter.testSettings.testRouter.isStarted()){
                if(!meter.testSettings.testRouter.isFinished()){
                    long time = meter.testSettings.testRouter.getElapsedTime();
                    // 3*6_000 is 18,000 in the units getElapsedTime returns; past that, the router
                    // test is told to report itself finished.
                    if(time>(3*6_000)){
                        try {
                            if(routerTest!=null){
                                routerTest.reportFinished();
                            } else {
                                DebugLog.log("testRouter doTestFinished null");
                            }
                        }catch(Exception e){

                        }
                    }
                }
            }
        }
        if(meter.testSettings.testInternet!=null){
            if(meter.testSettings.testInternet.isStarted()){
                if(!meter.testSettings.testInternet.isFinished()){
                    // The internet test is given no handler, so its end is found here by polling
                    // rather than by a message.
                    if(internetTest!=null){
                        if(internetTest.isStarted()){
                            if(internetTest.isFinished()){
                                // finishReported is a one-shot latch: once set, this block does
                                // not run again for the same MeterTest. The part is posted as
                                // finished only while internet is the current step.
                                if(!internetTest.isFinishReported()){
                                    internetTest.setFinishReported(true);
                                    // The mobile flag is refreshed at finish time from the
                                    // connectionType that readNetworkInfo last stored.
                                    internetTest.setUseMobile(isMobile());
                                    DebugLog.log("SUBTEST DOWN FINISHED !!!!!!! ("+currentTest+")");
                                    if(currentTest.equals("internet")){
                                        postPartFinished();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        busy = false;
    }


    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, always 32 characters,
     * or "" if MD5 is unavailable. Each byte is zero-padded, so 0x0A becomes "0a", not "a".
     */
    protected static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i=0; i<messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * currentTest is set before any work starts, so completion messages are routed to this step. A
     * name that matches no case sets currentTest but starts nothing.
     */
    public void startSubtest(String st){
        DebugLog.log("starNextTest: "+st+" (SUBTEST DOWN)");
        this.currentTest = st;

        switch(st){
            case "worldping":
                sendMessage("start", "worldping");
                meter.testSettings.testWorldping.setStarted(true);
                // Starts up to five server probes; evaluateServers adds more on each tick.
                ensureProbes();
                break;

            case "isp":
                sendMessage("start", "isp");
                meter.testSettings.testIsp.setStarted(true);
                ispTest = new SpeedTest();
                // Only the first configured ISP server is used; an empty testIsps list throws
                // here.
                ispTest.addServer(meter.testSettings.testIsps.get(0).getHostname(),meter.testSettings.testIsps.get(0).getPort(),meter.testSettings.testIsps.get(0).getSecurePort(),0);
                ispTest.addUrl("ISP");
                ispTest.setUseHttps(false);
                ispTest.setHandler(internalHandler);
                // The ping item uses 1 stream and 6000 ms; down and up use 10 and 8 streams with 8
                // × 1000 = 8000 ms each.
                ispTest.addItem("ping",1,6000);
                ispTest.addItem("down",downStreams,timeoutSeconds *1000);
                ispTest.addItem("up",upStreams,timeoutSeconds *1000);
                ispTest.start();
                break;

            case "internet":
                sendMessage("start", "internet");
                meter.testSettings.testInternet.setStarted(true);
                internetTest = new MeterTest(meter.testResult.internetResult);
                int ctr = 0;
                // getSelectedServer is used as an index into testServers.
                TestServer server = meter.testSettings.testServers.get(meter.getSelectedServer());
                sendMessage("start", "internet "+server.getHostname());
                internetTest.clearHosts();

                String host = "multiserver";
                // The hostname "multiserver" selects every entry in multiServers instead of one
                // server. ctr becomes the host count, so three multi servers give addTest(1, 3)
                // and a single server gives addTest(1, 1).
                if(server.getHostname().equals(host)){
                    ctr = 0;
                    for(TestServer multiServer : meter.testSettings.multiServers){
                        internetTest.addHost(multiServer.getHostname(), multiServer.getPort(), multiServer.getSecurePort());
                        ctr += 1;
                    }
                    internetTest.setDebug(true);
                } else {
                    ctr = 1;
                    internetTest.addHost(server.getHostname(), server.getPort(), server.getSecurePort());
                    internetTest.setDebug(false);
                }

                internetTest.setTimeout(timeoutSeconds *1000);
                if(meter.isUseSsl()){
                    internetTest.setUseSsl(true);
                } else {
                    internetTest.setUseSsl(false);
                }
                internetTest.addTest(1,ctr);

                // Tests 2 and 3 take the stream counts, as the isp items do.
                internetTest.addTest(2,downStreams);
                internetTest.addTest(3,upStreams);
                internetTest.setUseMobile(isMobile());
                internetTest.start();
                break;

            case "router":
                sendMessage("start", "router");
                meter.testSettings.testRouter.setStarted(true);
                routerTest = new RouterTest(meter,context);
                routerTest.setHandler(internalHandler);
                routerTest.start();
                break;
        }

    }

    /**
     * Guarded by the started latch and reached from both poll and startAll, so the chain is
     * entered only once.
     */
    public void startFirstTest(){
        if(started){
            return;
        }
        started = true;
        DebugLog.log("start: startFirstTest");
        startNextTest();
    }

    public void startNextTest(){
        DebugLog.log("start: startNextTest (SUBTEST DOWN)");

        // The order is fixed: isp, internet, router, worldping. onPartTestFinished, or
        // evaluateServers for world ping, calls this after each part, so the chain advances until
        // no state is runnable.
        if(meter.testSettings.testIsp.isRunnable()){
            startSubtest("isp");
        } else if(meter.testSettings.testInternet.isRunnable()){
            startSubtest("internet");
        } else if(meter.testSettings.testRouter.isRunnable()){
            startSubtest("router");
        } else if(meter.testSettings.testWorldping.isRunnable()){
            startSubtest("worldping");
        } else {
            // Clearing currentTest makes onPartTestFinished a no-op and isInternetTest and
            // isRouterTest false.
            currentTest = "";
            onTestsFinished();
        }
    }

    /**
     * When the device is not on wifi, the wifi step is reset with false before its runnable check.
     * The scan runs alongside the chain, because startFirstTest is called right away rather than
     * after the scan finishes.
     */
    public void startAll(){
        if(!meter.isWifi()){
            meter.testSettings.testWifi.reset(false);
        }

        if(meter.testSettings.testWifi.isRunnable()){
            sendMessage("start", "wifi");
            meter.testSettings.testWifi.setStarted(true);
            wifiTest = new WifiScanner(meter);
            wifiTest.setHandler(internalHandler);
            wifiTest.setContext(context);
            wifiTest.start();
        }
        // The local file name is the MD5 hex of the data directory, the separator and "t.met".
        String hash = md5(meter.getDataDir() + meter.fileSeparator + "t.met");
        meter.setLocalFile(hash);
        DebugLog.log("start: starttest" );
        startFirstTest();
    }

    /**
     * Connection fields come from readNetworkInfo, so it should run first; otherwise the type,
     * ssid and subtype are stored empty.
     */
    public void storeResults() {
        DebugLog.log("storeInternal");

        // Without an internet test, the connection kind comes from readNetworkInfo.
        meter.testResult.setConnection(internetTest != null ? internetTest.isUseMobile() : isMobile(),getExtraInfo(),getSsid(),getConnectionType(),getSubtype());
        // Seconds since the epoch, truncated to int.
        meter.testResult.setDateTime((int)(System.currentTimeMillis()/1_000));

        meter.testResult.setQualityDbm(signalStrength);

        if(meter.testSettings.testInternet.isToRun() && meter.testSettings.testInternet.isStarted()){
            meter.testResult.setTestInternet(true);
        }

        if(meter.testSettings.testWorldping.isToRun() && meter.testSettings.testWorldping.isStarted()){
            // All servers are appended first; the pass below then drops those with a negative
            // ping.
            meter.testResult.worldPingList.addAll(meter.testSettings.testServers);

            int tsize = meter.testResult.worldPingList.size();
            // Walking backwards keeps indices valid while removing entries. A list of one entry is
            // skipped, so that entry stays even if its ping is negative.
            if(tsize>1){
                for(int i=tsize-1;i>=0;i--){
                    TestServer server = meter.testResult.worldPingList.get(i);
                    if(server.getPing()<0){
                        meter.testResult.worldPingList.remove(i);
                    }
                }
            }
            meter.testResult.setTestWorldPing(true);
        }

        if(meter.testSettings.testWifi.isToRun() && meter.testSettings.testWifi.isFinished()){
            meter.testResult.setTestWifi(true);
        }

        // Router speeds are stored only when the step finished and a RouterTest exists; an
        // exception leaves the router flag unset.
        if(meter.testSettings.testRouter.isToRun() && meter.testSettings.testRouter.isFinished()){
            try {
                if(routerTest!=null){
                    meter.testResult.setRouterRealSpeed(routerTest.getSpeed());
                    meter.testResult.setUnusedFloat(routerTest.getNetSpeed());
                    meter.testResult.setTestRouter(true);
                }
            }catch(Exception e){

            }
        }
        if(meter.getLocation()!=null){
            // Latitude, longitude and altitude are narrowed from double to float.
            meter.testResult.setLocAcc(meter.getLocation().getAccuracy());
            meter.testResult.setLocAlt((float)meter.getLocation().getAltitude());
            meter.testResult.setLocLat((float)meter.getLocation().getLatitude());
            meter.testResult.setLocLon((float)meter.getLocation().getLongitude());
        }

        meter.incrementTestCount();
    }

    /**
     * Attaches the report details and saves the whole result to HistoryDatabase; the id that
     * saveTest returns is written back as the result's database id.
     */
    public void storeReport(String email, String description, String uuid) {
        meter.testResult.setResultDetails(email, description, uuid);

        HistoryDatabase hdb = new HistoryDatabase(context);
        long newId = hdb.saveTest(meter.testResult,meter.getDeviceId());
        meter.testResult.setDbId(newId);
    }

    /**
     * End of the chain; it only logs.
     */
    public void onTestsFinished() {
        DebugLog.log("testFinished (SUBTEST DOWN)");
    }



    @SuppressLint("MissingPermission")
    public void readNetworkInfo(){
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        connectionType = "";
        subtype = "";
        extraInfo = "";
        ssid = "";

        try {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                connectionType = "WIFI";
                WifiManager w = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                // The int address from WifiInfo is formatted as a dotted IPv4 string.
                meter.testResult.setLanIp(Formatter.formatIpAddress(w.getConnectionInfo().getIpAddress()));

                WifiInfo info = w.getConnectionInfo();
                if (info.getSupplicantState() == SupplicantState.COMPLETED) {
                    // Strips one leading and one trailing quote, so "\"Home\"" becomes Home. RSSI,
                    // link speed and frequency are read only once association is complete.
                    ssid = info.getSSID().replaceAll("^\"|\"$", "");
                    signalStrength = info.getRssi();
                    subtype = String.valueOf(info.getLinkSpeed());
                    extraInfo = String.valueOf(info.getFrequency());
                }
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {


                connectionType = "MOBILE";
                subtype = networkInfo.getSubtypeName();
                extraInfo = networkInfo.getExtraInfo();

                // The cell scan needs fine location permission; without it, cellInfos keeps its
                // earlier contents.
                if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                    cellInfos.clear();
                    TelephonyManager t = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    for(CellInfo cellInfo: t.getAllCellInfo()){
                        if (cellInfo instanceof CellInfoLte){
                            // Keeps the strongest LTE reading: -95 then -80 leaves -80.
                            // signalStrength is not reset at the start of this method, so a value
                            // from an earlier call also competes.
                            if(signalStrength==99999 || ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm()>signalStrength){
                                signalStrength = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                            }
                            String info = "";
                            // Keys appear only on API levels that provide them, so entries differ
                            // across devices. A missing operator name shows as "null"; any
                            // exception ends the whole scan and keeps the cells gathered so far.
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                                info += "mcc:" + ((CellInfoLte) cellInfo).getCellIdentity().getMccString() + "|";
                                info += "mnc:" + ((CellInfoLte) cellInfo).getCellIdentity().getMncString() + "|";
                                info += "bandwidth:" + ((CellInfoLte) cellInfo).getCellIdentity().getBandwidth() + "|";
                                info += "operator:" + ((CellInfoLte) cellInfo).getCellIdentity().getOperatorAlphaShort() + "|";
                            }
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                                info += "earfcn:" + ((CellInfoLte) cellInfo).getCellIdentity().getEarfcn() + "|";
                            }
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                                info += "bands:";
                                // Bands are joined with commas, so [3, 7] gives "bands:3,7|", and
                                // an empty array gives "bands:|".
                                if(((CellInfoLte) cellInfo).getCellIdentity().getBands().length>0){
                                    for(int i=0;i<((CellInfoLte) cellInfo).getCellIdentity().getBands().length;i++){
                                        if(i>0){
                                            info += ",";
                                        }
                                        info += ((CellInfoLte) cellInfo).getCellIdentity().getBands()[i];
                                    }
                                }
                                info += "|";
                                info += "add:" + ((CellInfoLte) cellInfo).getCellIdentity().getAdditionalPlmns().toString() + "|";
                            }
                            // PCI and TAC are added on every API level, so each entry ends with
                            // "pci:…|tac:…|".
                            info += "pci:" + ((CellInfoLte) cellInfo).getCellIdentity().getPci() + "|";
                            info += "tac:" + ((CellInfoLte) cellInfo).getCellIdentity().getTac() + "|";
                            cellInfos.add(info);
                        }
                    }

                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Every stop has its own try block, so a failure in one does not skip the rest. The timer is
     * cancelled first, so poll no longer runs.
     */
    public void forceStop(){
        try {
            timer.cancel();
            timer.purge();
            timer = null;
        }catch(Exception e){

        }
        try {
            // Only steps already started are stopped; stopPing is called on every server, whether
            // or not it was probing.
            if(meter.testSettings.testWorldping.isStarted()){
                for(TestServer server: meter.testSettings.testServers) {
                    server.stopPing();
                }
            }
        }catch(Exception e){

        }
        try {
            if(meter.testSettings.testWifi.isStarted()){
                wifiTest.forceStop();
            }
        }catch(Exception e){

        }
        try {
            if(meter.testSettings.testIsp.isStarted()){
                ispTest.forceStop();
            }
        }catch(Exception e){

        }
        try {
            if(meter.testSettings.testInternet.isStarted()){
                DebugLog.log("ConnectionAnalyze meterTest.forceStop()");
                internetTest.forceStop();
                pingTest.forceStop();
            }
        }catch(Exception e){

        }
        try {
            if(meter.testSettings.testRouter.isStarted()){
                routerTest.forceStop();
            }
        }catch(Exception e){

        }
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getSsid() {
        return ssid;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public int getOkCount(){
        return okCount;
    }

    /**
     * Returns 0 when no server list is set.
     */
    public int getServerCount(){
        if(meter.testSettings.testServers==null){
            return 0;
        }
        return meter.testSettings.testServers.size();
    }

    public boolean isInternetTest(){
        return currentTest.equals("internet");
    }

    public boolean isRouterTest(){
        return currentTest.equals("router");
    }

    /**
     * True only after readNetworkInfo has seen a mobile network.
     */
    public boolean isMobile(){
        if(connectionType.equals("MOBILE")){
            return true;
        }
        return false;
    }

    public boolean isRunning() {
        return running;
    }

    public void onDestroy() {
        DebugLog.log("ConnectionAnalyze onDestroy");
        forceStop();
    }

    /**
     * May be called from any thread; the step is finished on the UI thread through the activity.
     * Without an activity, the completion is dropped.
     */
    public void postPartFinished() {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConnectionAnalyzer.this.onPartTestFinished();
                }
            });
        }catch(Exception e){

        }
    }

    public void onPartTestFinished() {
        DebugLog.log("SUBTEST DOWN FINISHED partTestFinishedDo "+currentTest);

        // Dispatches on the current step, not on who sent "finished". "worldping" and "" match no
        // case, because world ping ends through evaluateServers, which starts the next step.
        switch (currentTest) {
            case "isp":
                meter.testSettings.testIsp.setFinished(true);
                sendMessage("finished", "isp");
                startNextTest();
                break;
            case "internet":
                meter.testSettings.testInternet.setFinished(true);
                sendMessage("finished", "internet");
                startNextTest();
                break;
            case "router":
                meter.testSettings.testRouter.setFinished(true);
                sendMessage("finished", "router");
                // Router results are copied into the test result before the next step starts.
                meter.testResult.setUdpSpeed(routerTest.getSpeed());
                meter.testResult.setTcpSpeed(routerTest.getTcpSpeed());
                meter.testResult.setRouterHostname(routerTest.getTargetIp());
                startNextTest();
                break;
        }
    }

    /**
     * The finished flag is set on the calling thread, so poll's wifi gate sees it on its next tick
     * even if the UI post fails.
     */
    public void onWifiFinished() {
        meter.testSettings.testWifi.setFinished(true);

        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConnectionAnalyzer.this.sendMessage("finished", "wifi");
                }
            });
        }catch(Exception e){

        }
    }

    /**
     * Keeps about five probes active: it counts servers that are testing and not finished, then
     * starts servers not yet testing until five are active. For example, 2 active servers lead to
     * 3 more being started.
     */
    public void ensureProbes(){
        int count = 0;
        for(TestServer server : meter.testSettings.testServers){
            if(server.isTesting()){
                if(!server.isFinished()){
                    count +=1;
                }
            }
        }
        int diff = 0;
        if(count<5){
            diff = 5-count;
        }
        if(diff>0){
            for(TestServer server : meter.testSettings.testServers){
                if(!server.isTesting()){
                    server.startTest();
                    diff -= 1;
                    if(diff<=0){
                        break;
                    }
                }
            }
        }
    }
    /**
     * Calls uiHandler.handleMessage directly, so the UI handler runs at once on the calling thread
     * rather than through its message queue; setHandler must have been called first.
     */
    public void sendMessage(String type, String value){
        Message response = new Message();

        Bundle b1 = new Bundle();
        b1.putString("type",type);
        b1.putString("value",value);
        response.setData(b1);
        uiHandler.handleMessage(response);
    }

    /**
     * A static class with an explicit owner, instead of an inner class holding the outer instance.
     * "finished" from wifireceiver ends the wifi step; "finished" from lanscan, router or sptest
     * advances the chain; other messages are ignored.
     */
    private static class ConnectionAnalyzeHandler extends Handler
    {
        ConnectionAnalyzer owner;

        public void setOwner(ConnectionAnalyzer owner){
            this.owner = owner;
        }
        @Override
        public void handleMessage (Message msg)
        {
            String responseType = msg.getData().getString("type");
            String responseValue = msg.getData().getString("value");

            // Each branch returns, so a message is handled by at most one type.
            if(responseType.equals("wifireceiver")){
                if(responseValue.equals("finished")){
                    owner.onWifiFinished();
                }

                return;
            }

            if(responseType.equals("lanscan")){
                if(responseValue.equals("finished")){
                    owner.postPartFinished();
                }

                return;
            }

            if(responseType.equals("router")){
                if(responseValue.equals("finished")){
                    owner.postPartFinished();
                }

                return;
            }

            if(responseType.equals("sptest")){
                // Progress messages are too frequent to log; every other sptest value is logged.
                if(!responseValue.equals("progress")){
                    DebugLog.log("ConnectionAnalyzeHandler "+responseType+" : "+responseValue);
                }
                if(responseValue.equals("finished")){
                    owner.postPartFinished();

                } else if(responseValue.equals("subtestfinished")){

                } else if(responseValue.equals("started")){

                } else if(responseValue.equals("forcestop")){

                } else if(responseValue.equals("progress")){

                }
                return;
            }
        }
    }

    public void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Receives the start and finish events sent by sendMessage.
     */
    public void setHandler(Handler handler) {
        uiHandler = handler;
    }

    /**
     * Used only for runOnUiThread; until it is set, every post to the UI thread is dropped by its
     * catch block.
     */
    private FragmentActivity activity;

    public void setActivity(FragmentActivity a){
        this.activity = a;
    }
}
