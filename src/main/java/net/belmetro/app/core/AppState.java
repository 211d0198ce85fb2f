/*
 * Keeps the app's shared, mutable state in one object that getInstance creates on first use:
 * flags, network details, test counters, server choice, user and consent answers, and screen data.
 * Most members are plain accessors; the rest tie fields together. markTime stamps lastTime in
 * seconds, and isStale reports true once 30 seconds have passed; a new screen state or
 * setConnectionChanged(true) zeroes the stamp to force staleness at once. setNetworkType raises a
 * one-shot flag that takeNetworkTypeChanged clears, setTesting picks selectedServer for
 * getServerDisplayName, setPublicIp copies the address into testResult, and saveState persists
 * testCount. Only getInstance is synchronized; the fields themselves have no locking.
 */
package net.belmetro.app.core;

import android.content.Context;
import android.location.Location;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.belmetro.app.ApiClient;
import net.belmetro.app.DebugLog;

public class AppState {
    /**
     * Null until the first getInstance call, which stores the object it creates here.
     */
    private static AppState instance = null;

    public int mode = 0;
    public boolean ready = false;
    public boolean hasData = false;
    public boolean adsEnabled = false;
    public boolean vpnActive = false;
    private int selectedIndex = -1;
    private boolean autoTest = false;
    public boolean hasServer = false;

    /**
     * These three start at -1 and keep it until their setters run.
     */
    private float threshold = -1;
    private int pingCount = -1;
    private int maxCount = -1;
    private boolean testing = false;
    private boolean sampling = false;
    private boolean pinging = false;
    /**
     * Epoch seconds from markTime, read by isStale. Zero makes isStale true, because the current
     * time in seconds is far above 0 + 30.
     */
    private long lastTime = 0;
    private int screenState = 0;
    private boolean initialized = false;
    private int selectedServer = 0;
    private String serverHost = "";
    public String lastFragment = "";
    /**
     * Counters with plain setters; testCount is the one that saveState writes to preferences and
     * incrementTestCount advances.
     */
    private long rxBytes = 0, txBytes = 0, startBytes = 0, testCount = 0;
    /**
     * Unlike its neighbours, publicIp has no initial value, so getPublicIp returns null until
     * setPublicIp runs.
     */
    private String deviceId = "", deviceInfo = "", publicIp;
    private long startTime = 0;
    private boolean dataReady = false;
    private boolean sessionStarted = false;
    private boolean connectionEvent = false;
    private String hostPrefix;
    private String hostMiddle = "", hostTail = "", hostName = "";
    public String countryCode = "", carrierName = "";
    public WifiInfo wifiInfo;
    public DhcpInfo dhcpInfo;
    public int signalStrength = -1;
    public int linkSpeed = -1;
    public int frequency = -1;
    private Location location;
    public int serverIndex = -1;
    /**
     * networkTypeChanged is raised only by setNetworkType and lowered only by
     * takeNetworkTypeChanged.
     */
    public boolean connectionChanged = false, networkTypeChanged = false;
    private boolean paused;
    public String networkType = "";
    public String previousNetworkType = "";
    public ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    public List<AdProvider> adProviders;
    public ArrayList<KeyValue> keyValues = new ArrayList<>();
    private String statusString = "";
    private int sessionCount;
    private String testName = "", testId = "";
    public ArrayList<StatusItem> statusItems = new ArrayList<>();
    public String generatedId = "";

    public WifiNet wifiNet = new WifiNet();
    public TestSettings testSettings = new TestSettings();
    public ApiClient apiClient = new ApiClient();
    public TestResult testResult = new TestResult();
    public ArrayList<SpeedTestResult> speedTestResults = new ArrayList<>();
    public ArrayList<SpeedTestResult> nearServers = new ArrayList<>();
    private boolean nearServersLoaded = false;

    private boolean reviewDisplayed = false;
    private boolean formGps = false, formNetworkScanning = false, formInterestBased = false, formDone = false;
    private int formLayout = 0;
    private boolean mobileWarnClosed = false;
    private String userLogin = "", userPassword = "";
    private int userId = 0;
    private boolean userCheckDone = false;
    private String appKey = "";
    private int screenWidth = 0, screenHeight = 0;
    private float screenDensity = 0;
    /**
     * isReviewable compares firstTime with the current time in epoch seconds, so it must be stored
     * in seconds.
     */
    private long firstTime = 0, startCount = 0, irLastTime = 0;
    private boolean mobileAdsInitialized = false;
    private boolean locationGranted = false;
    private String wifi24Name = "", wifi5Name = "";
    private boolean adProvidersShown = false;
    private boolean active = false;
    /**
     * Zero means no stored test is picked; selectTest sets it and takeSelectedTest clears it.
     */
    private long selectedTestId = 0;
    public boolean useSsl = false;
    private String dataDir = "";
    /**
     * The platform path separator, "/" on Android.
     */
    public String fileSeparator = File.separator;
    private String localFile = "";

    /**
     * The lock makes two threads that arrive together on the first call get the same object; every
     * later call also takes the lock.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * Field initializers run before this body, so the TestResult made here replaces the one from
     * the declaration.
     */
    public AppState() {
        resetTestResult();
    }

    public long getTestCount() {
        return testCount;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getServerIndex() {
        return serverIndex;
    }

    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    public int getScreenState() {
        return screenState;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setHasServer(boolean hasServer) {
        this.hasServer = hasServer;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Each of the 16 characters is drawn independently from the 16 hex digits, so the id has 16^16
     * possible values. Every call replaces generatedId, which getDefaultMob also returns.
     */
    public void generateId() {

        final String alphabet = "0123456789abcdef";
        final int n = alphabet.length();
        final int size = 16;
        Random r = new Random();
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            sb.append(alphabet.charAt(r.nextInt(n)));
        }
        generatedId = sb.toString();
    }

    public boolean isConnectionChanged() {
        return connectionChanged;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Read-and-clear: after a change the first caller gets true, and every caller after it gets
     * false until setNetworkType sees another change.
     */
    public boolean takeNetworkTypeChanged() {
        if (networkTypeChanged) {
            networkTypeChanged = false;
            return true;
        } else {
            return false;
        }
    }

    public boolean isSessionStarted() {
        return sessionStarted;
    }

    public boolean isSampling() {
        return sampling;
    }

    public boolean isTesting() {
        return testing;
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public boolean isPinging() {
        return pinging;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    /**
     * An exact, case-sensitive match with "WIFI"; false while networkType is still the initial "".
     */
    public boolean isWifi() {
        if (getNetworkType().equals("WIFI"))
            return true;
        else
            return false;
    }

    public boolean isVpnActive() {
        return vpnActive;
    }

    public boolean isReady() {
        return ready;
    }

    public void setAutoTest(boolean autoTest) {
        this.autoTest = autoTest;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public void setHostMiddle(String hostMiddle) {
        this.hostMiddle = hostMiddle;
    }

    public boolean hasData() {
        return hasData;
    }

    public void setSelectedServer(int index) {
        selectedServer = index;
    }

    public boolean isServerSet() {
        return hasServer;
    }

    public void setServerHost(String host) {
        serverHost = host;
    }

    public boolean isAutoTest() {
        return autoTest;
    }

    public void setStartBytes(long startBytes) {
        this.startBytes = startBytes;
    }

    public boolean isConnectionEvent() {
        return connectionEvent;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Sets serverIndex to 0 whatever gatewayHost is.
     */
    public void resetServerIndex(String gatewayHost) {
        serverIndex = 0;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public void setHostTail(String hostTail) {
        this.hostTail = hostTail;
    }

    public void resetWifi() {
        // Any exception from wifiNet.reset is swallowed, so the caller cannot tell whether the
        // reset finished.
        try {
            wifiNet.reset();
        } catch (Exception e) {
        }
    }

    /**
     * Only a real change zeroes lastTime, which makes isStale true at once; setting the same state
     * again keeps the running 30-second window.
     */
    public void setScreenState(int screenState) {
        if (this.screenState != screenState)
            lastTime = 0;
        this.screenState = screenState;
    }

    public void setLabel(String label) {
    }

    public void updatePublicIp() {
        // Copies the current publicIp, null included, into the current testResult.
        testResult.setPublicIp(publicIp);
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }


    public void setNote(String note) {
    }

    /**
     * Appends without checking, so the same key can appear more than once.
     */
    public void addKeyValue(KeyValue keyValue) {
        keyValues.add(keyValue);
    }

    public void setHostPrefix(String hostPrefix) {
        this.hostPrefix = hostPrefix;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Returns the value after the increment: with testCount 4 the call returns 5.
     */
    public long incrementTestCount() {
        testCount++;
        return testCount;
    }

    public void setConnectionChanged(boolean changed) {
        // Logs every call, false ones included.
        DebugLog.log("setConnectionChangedRedirected " + changed);
        // true zeroes lastTime so isStale reports true at once; false leaves lastTime as it is.
        if (changed)
            lastTime = 0;
        connectionChanged = changed;
    }

    public void setHeader(String s) {
    }

    public void setLinkSpeed(int linkSpeed) {
        this.linkSpeed = linkSpeed;
    }

    public void setFlagged(boolean b) {
    }

    public void resetTestResult() {
        testResult = new TestResult();
    }

    public void setCarrier(String carrier) {
    }

    /**
     * The first call only records the type. Later calls raise networkTypeChanged on a change,
     * for example "WIFI" then "MOBILE". A repeated type raises nothing.
     */
    public void setNetworkType(String networkType) {
        this.networkType = networkType;
        if (!previousNetworkType.equals("") && !this.networkType.equals(previousNetworkType)) {
            networkTypeChanged = true;
        }
        previousNetworkType = this.networkType;
    }

    public void setFooter(String s) {
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * True once more than 30 seconds have passed since markTime: stamped at 1000, it is false at
     * 1030 and true at 1031.
     */
    public boolean isStale() {
        long currentTime = System.currentTimeMillis() / 1000L;
        if (currentTime > (lastTime + 30))
            return true;
        else
            return false;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setConnectionEvent(boolean b) {
        connectionEvent = b;
    }

    /**
     * With addLabel false, hostName keeps its previous value. If setHostPrefix was never called,
     * hostPrefix is null and Java string concatenation puts the text "null" at the start.
     */
    public void buildHostName(boolean addLabel) {

        if (addLabel) {
            hostName = hostPrefix + hostMiddle + "net.belmetro.app" + hostTail;
        }
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public void refreshTime() {
    }

    public String getHostName() {
        return hostName;
    }

    public void setPingCount(int pingCount) {
        this.pingCount = pingCount;
    }

    /**
     * Seconds, the unit isStale compares in.
     */
    public void markTime() {
        lastTime = System.currentTimeMillis() / 1000;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setSessionStarted(boolean sessionStarted) {
        this.sessionStarted = sessionStarted;
    }

    public void setRegion(String region) {
    }

    public void setIndex(int index) {
    }

    public int getMaxCount() {
        return maxCount;
    }

    public float getThreshold() {
        return threshold;
    }

    public void setSampling(boolean value) {
        sampling = value;
    }

    public int getPingCount() {
        return pingCount;
    }

    /**
     * Starting a test resets selectedServer to 0. Servers are searched only when testIsps is
     * non-empty and serverHost is set. The loop does not break, so the last server whose hostname
     * matches wins.
     */
    public void setTesting(boolean value) {
        testing = value;
        // A false value only clears the flag; selectedServer keeps whatever the last start chose.
        if (value) {
            selectedServer = 0;
            if (testSettings.testIsps.size() > 0) {
                selectedServer = 0;
                testSettings.testIsps.get(0).getCountry();
                // With serverHost still "", selectedServer stays 0 even when the list has servers.
                if (!serverHost.equals("")) {
                    if (testSettings.testServers.size() > 0) {
                        for (int i = 0; i < testSettings.testServers.size(); i++) {
                            if (testSettings.testServers.get(i).getHostname().equals(serverHost)) {
                                selectedServer = i;
                                testSettings.testServers.get(i).getCountry();
                            }
                        }
                    }
                }
            }
        }
    }


    public void setTestCount(long testCount) {
        this.testCount = testCount;
    }

    public void setTitle(String resultType) {
    }

    public String getPublicIp() {
        return publicIp;
    }

    /**
     * The address also goes into the current testResult. resetTestResult makes a new TestResult,
     * which does not get it until updatePublicIp or setPublicIp runs again.
     */
    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
        updatePublicIp();
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
        // A null value is stored as is, and no items are added.
        if (statusString == null)
            return;
        // With "ok,a,b", statusString becomes "ok" and three StatusItems ("ok", "a", "b") are
        // added, the first part included. Text without a comma is kept whole and adds no item.
        // statusItems is never cleared here, so items from earlier calls stay.
        String[] parts = statusString.split(",");
        if (parts.length > 1) {
            this.statusString = parts[0];
            for (int i = 0; i < parts.length; i++) {
                StatusItem item = new StatusItem(parts[i]);
                statusItems.add(item);
            }
        }
    }

    public void setSummary(String s) {
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public String getLastFragment() {
        return lastFragment;
    }

    public Location getLocation() {
        return location;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public String getGeneratedId() {
        return generatedId;
    }

    public void setLastFragment(String lastFragment) {
        this.lastFragment = lastFragment;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setRetryCount(int retryCount) {
    }

    public int getMode() {
        return mode;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setGeneratedId(String generatedId) {
        this.generatedId = generatedId;
    }

    public String getTestId() {
        return testId;
    }

    public void setDataReady(boolean dataReady) {
        this.dataReady = dataReady;
    }

    public String getTestName() {
        return testName;
    }

    public void setPinging(boolean value) {
        pinging = value;
    }

    public void setFrameCount(int i) {
    }

    public int getSelectedServer() {
        return selectedServer;
    }

    public void setSelectedIndex(int i) {
        selectedIndex = i;
    }

    /**
     * Returns "" when there is no server at selectedServer.
     */
    public String getServerDisplayName(String unit) {
        if (testSettings.testServers != null) {
            // Checks the index against the list size and the element for null before calling
            // getDisplayName; unit is passed on unchanged.
            if ((selectedServer < testSettings.testServers.size()) && (testSettings.testServers.get(selectedServer) != null)) {
                return testSettings.testServers.get(selectedServer).getDisplayName(unit);
            }
        }
        return "";
    }

    public long getStartBytes() {
        return startBytes;
    }

    public void setVpnActive(boolean vpnActive) {
        this.vpnActive = vpnActive;
    }

    public void setReviewDisplayed(boolean reviewDisplayed) {
        this.reviewDisplayed = reviewDisplayed;
    }

    /**
     * Not shown yet in this process, and 259200 s (three days) since the first start.
     */
    public boolean isReviewable() {
        // While firstTime is still 0, the time condition already holds, so only reviewDisplayed
        // decides.
        return !reviewDisplayed && System.currentTimeMillis() / 1000L >= firstTime + 259200;
    }

    public boolean isFormGps() {
        return formGps;
    }

    public void setFormGps(boolean formGps) {
        this.formGps = formGps;
    }

    public void setFormNetworkScanning(boolean formNetworkScanning) {
        this.formNetworkScanning = formNetworkScanning;
    }

    public void setFormInterestBased(boolean formInterestBased) {
        this.formInterestBased = formInterestBased;
    }

    /**
     * The intro's interest-based ads answer.
     */
    public boolean isPersonalized() {
        return formInterestBased;
    }

    public boolean isFormDone() {
        return formDone;
    }

    public void setFormDone(boolean formDone) {
        this.formDone = formDone;
    }

    public int getFormLayout() {
        return formLayout;
    }

    public void setFormLayout(int formLayout) {
        this.formLayout = formLayout;
    }

    public void setMobileWarnClosed(boolean mobileWarnClosed) {
        this.mobileWarnClosed = mobileWarnClosed;
    }

    /**
     * True once the mobile data warning was shown, so later tests on mobile data start directly.
     */
    public boolean isMobileAccepted() {
        return mobileWarnClosed;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public boolean isUserCheckDone() {
        return userCheckDone;
    }

    public void setUserCheckDone(boolean userCheckDone) {
        this.userCheckDone = userCheckDone;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenDensity(float screenDensity) {
        this.screenDensity = screenDensity;
    }

    public long getFirstTime() {
        return firstTime;
    }

    public void setFirstTime(long firstTime) {
        this.firstTime = firstTime;
    }

    public long getStartCount() {
        return startCount;
    }

    public void setStartCount(long startCount) {
        this.startCount = startCount;
    }

    public void setIrLastTime(long irLastTime) {
        this.irLastTime = irLastTime;
    }

    public boolean isMobileAdsInitialized() {
        return mobileAdsInitialized;
    }

    public void setMobileAdsInitialized(boolean mobileAdsInitialized) {
        this.mobileAdsInitialized = mobileAdsInitialized;
    }

    public void setLocationGranted(boolean locationGranted) {
        this.locationGranted = locationGranted;
    }

    public void setWifi24Name(String wifi24Name) {
        this.wifi24Name = wifi24Name;
    }

    public void setWifi5Name(String wifi5Name) {
        this.wifi5Name = wifi5Name;
    }

    /**
     * The id that a reset of the settings leaves: the one generateId made last.
     */
    public String getDefaultMob() {
        return generatedId;
    }

    /**
     * Keeps the test count for the next start, as "gl_test_count" in the
     * "PREFERENCE" preferences. Needs the context that apiClient was given.
     */
    public void saveState() {
        // Without a context in apiClient nothing is saved and no error is raised.
        Context context = apiClient.getContext();
        if (context != null) {
            // apply commits to memory at once and writes to disk in the background.
            context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putLong("gl_test_count", testCount).apply();
        }
    }

    public void setAdProvidersShown(boolean shown) {
        adProvidersShown = shown;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Picks a stored test (its database id) for the result screen to show instead of running one.
     */
    public void selectTest(long dbId) {
        selectedTestId = dbId;
    }

    /**
     * Read-and-clear: the id from selectTest once, then 0 until the next selectTest.
     */
    public long takeSelectedTest() {
        long id = selectedTestId;
        selectedTestId = 0;
        return id;
    }

    public boolean isNearServersLoaded() {
        return nearServersLoaded;
    }

    public void setNearServersLoaded(boolean nearServersLoaded) {
        this.nearServersLoaded = nearServersLoaded;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }
}
