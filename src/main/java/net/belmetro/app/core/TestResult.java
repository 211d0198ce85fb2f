/*
 * Collects one test run: which parts ran (internet, world ping, Wi-Fi, router), device position,
 * connection details, local and public addresses, result identifiers, router and transfer speeds,
 * a list of SignalSample objects, and the internet measurement. Callers fill it piece by piece
 * through setters, so any field may still hold its initial value. internetResult and worldPingList
 * are created with the record, while wifiList, lanIp and the connection strings stay null until
 * they are set. toString dumps everything for logging.
 */
package net.belmetro.app.core;

import java.util.ArrayList;

import net.belmetro.app.DebugLog;
import net.belmetro.app.test.MeterTestResult;

public class TestResult  {
    long dbId = 0;
    String resultId = "";
    String resultUrl = "";
    String resultCode = "";
    int resultFasterThan = 0;

    int testTime = 0;

    int dateTime = 0;

    boolean testInternet = false;
    boolean testWorldPing = false;
    boolean testWifi = false;
    boolean testRouter = false;

    /**
     * Position defaults to 0,0 rather than to a sentinel, so an unset location cannot be told
     * apart from one at that point.
     */
    float locLat = 0;
    float locLon = 0;
    float locAlt = 0;
    float locAcc = 0;

    boolean connIsMobile = false;
    /**
     * -1 marks a signal strength that was never set.
     */
    int qualityDbm = -1;


    String connProvider;
    String connSsid;
    String connType;
    String connSubtype;
    String lanIp;

    /**
     * Kept apart from worldPingList; setWorldPingCount changes only this number, not the list.
     */
    public int worldPingCount = 0;

    /**
     * Public and created with the record, so callers can add servers to it directly without a
     * setter.
     */
    public ArrayList<TestServer> worldPingList = new ArrayList<TestServer>();

    public float routerRealSpeed = 0;
    public float routerTcpSpeed = 0;

    private long udpSpeed = 0;

    private long tcpSpeed = 0;

    private String routerHostname = "";

    public MeterTestResult internetResult = new MeterTestResult();
    public ArrayList<SignalSample> wifiList;



    String publicIp = "";


    public void setLanIp(String lanIp) {
        this.lanIp = lanIp;
    }

    public void setLocAcc(float locAcc) {
        this.locAcc = locAcc;
    }

    public void setLocAlt(float locAlt) {
        this.locAlt = locAlt;
    }

    public void setLocLat(float locLat) {
        this.locLat = locLat;
    }

    public void setLocLon(float locLon) {
        this.locLon = locLon;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    public void setQualityDbm(int qualityDbm) {
        this.qualityDbm = qualityDbm;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultFasterThan(int resultFasterThan) {
        this.resultFasterThan = resultFasterThan;
    }

    public void setResultId(String resultId) {
        this.resultId = resultId;
    }

    /**
     * Overwrites the id, URL and code in one call; passing null stores null.
     */
    public void setResultDetails(String resultId, String resultUrl, String resultCode) {
        this.resultId = resultId;
        this.resultUrl = resultUrl;
        this.resultCode = resultCode;
    }

    public void setResultUrl(String resultUrl) {
        this.resultUrl = resultUrl;
    }

    public void setRouterHostname(String routerHostname) {
        this.routerHostname = routerHostname;
    }

    public void setUnusedFloat(float unusedFloat) {
    }

    public void setRouterRealSpeed(float routerRealSpeed) {
        this.routerRealSpeed = routerRealSpeed;
    }

    public void setRouterTcpSpeed(float routerTcpSpeed) {
        this.routerTcpSpeed = routerTcpSpeed;
    }

    public void setTcpSpeed(long tcpSpeed) {
        this.tcpSpeed = tcpSpeed;
    }

    public void setTestRouter(boolean testRouter) {
        this.testRouter = testRouter;
    }

    public void setTestWifi(boolean testWifi) {
        this.testWifi = testWifi;
    }

    public void setTestWorldPing(boolean testWorldPing) {
        this.testWorldPing = testWorldPing;
    }

    public void setUdpSpeed(long udpSpeed) {
        this.udpSpeed = udpSpeed;
    }



    public void setTestInternet(boolean testInternet) {
        DebugLog.log("setTestInternet: "+testInternet);
        this.testInternet = testInternet;
    }

    public int getWorldPingCount() {
        return worldPingCount;
    }

    public String getConnProvider() {
        return connProvider;
    }

    public String getConnSubtype() {
        return connSubtype;
    }

    public int getDateTime() {
        return dateTime;
    }

    public long getDbId() {
        return dbId;
    }

    public MeterTestResult getInternetResult() {
        return internetResult;
    }

    public String getLanIp() {
        return lanIp;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public int getQualityDbm() {
        return qualityDbm;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultId() {
        return resultId;
    }

    public long getSpeedSum () {
        // Each speed is divided by 1,000,000 in integer arithmetic before the two are added. For
        // example, 2,500,000 and 1,500,000 give 2 + 1 = 3, not 4.
        return 0+
                (internetResult.downloadValues.getSpeed()/1000000)
                +(internetResult.uploadValues.getSpeed()/1000000);
    }

    public boolean isConnIsMobile() {
        return connIsMobile;
    }

    public boolean isTestInternet() {
        return testInternet;
    }

    public boolean isTestRouter() {
        return testRouter;
    }

    public boolean isTestWifi() {
        return testWifi;
    }

    public boolean isTestWorldPing() {
        return testWorldPing;
    }

    public void setWorldPingCount(int worldPingCount) {
        this.worldPingCount = worldPingCount;
    }

    /**
     * Replaces all five connection fields in one call, including with null values.
     */
    public void setConnection(boolean connIsMobile, String connProvider, String connSsid, String connType, String connSubtype) {
        this.connIsMobile = connIsMobile;
        this.connProvider = connProvider;
        this.connSsid = connSsid;
        this.connType = connType;
        this.connSubtype = connSubtype;
    }

    /**
     * Lists every field, including the private speeds. The internet result, wifiList and
     * worldPingList are rendered through their own toString, and an unset wifiList prints as null.
     */
    @Override
    public String
    toString() {
        return "TestResult{" +
                "dbId=" + dbId +
                ", resultId='" + resultId + '\'' +
                ", resultUrl='" + resultUrl + '\'' +
                ", resultCode='" + resultCode + '\'' +
                ", resultFasterThan=" + resultFasterThan +
                ", testTime=" + testTime +
                ", dateTimeInt=" + dateTime +
                ", testInternet=" + testInternet +
                ", testWorldping=" + testWorldPing +
                ", testWifi=" + testWifi +
                ", testRouter=" + testRouter +
                ", locLat=" + locLat +
                ", locLon=" + locLon +
                ", locAlt=" + locAlt +
                ", locAcc=" + locAcc +
                ", connIsMobile=" + connIsMobile +
                ", qualityDbm=" + qualityDbm +
                ", connProvider='" + connProvider + '\'' +
                ", connSSID='" + connSsid + '\'' +
                ", connType='" + connType + '\'' +
                ", connSubtype='" + connSubtype + '\'' +
                ", lanIP='" + lanIp + '\'' +
                ", publicIP='" + publicIp + '\'' +
                ", internetResult=" + internetResult +
                ", wifiList=" + wifiList +
                ", worldPing=" + worldPingList +
                ", routerRealSpeed=" + routerRealSpeed +
                ", routerTcpSpeed=" + routerTcpSpeed +
                ", udpSpeed=" + udpSpeed +
                ", tcpSpeed=" + tcpSpeed +
                ", routerHostname='" + routerHostname + '\'' +
                '}';
    }

    public void setConnProvider(String connProvider) {
        this.connProvider = connProvider;
    }

    public void setConnSsid(String connSsid) {
        this.connSsid = connSsid;
    }

    public void setConnSubtype(String connSubtype) {
        this.connSubtype = connSubtype;
    }

    public void setConnType(String connType) {
        this.connType = connType;
    }

    public void setDateTime(int dateTime) {
        this.dateTime = dateTime;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public void setUnusedInt(int unusedInt) {
    }

    public TestResult() {
        dateTime = 0;
    }
}
