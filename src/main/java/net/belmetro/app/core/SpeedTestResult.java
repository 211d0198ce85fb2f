/*
 * Holds one speed test record: provider, tariff, area and connection strings, measured speeds and
 * delays, server and test identifiers, a quality level, and a position with distance. The
 * no-argument constructor fills sentinel values. The full constructor copies its arguments but
 * swaps any null string for an empty one, so strings set by either constructor are never null.
 * There are only getters, so a record can be changed after construction only through its
 * package-private fields.
 */
package net.belmetro.app.core;

public class SpeedTestResult {


    String isp;
    String tariff;
    String period;
    String town;
    String connection;
    String connectionEnd;
    int version;
    int down;
    int up;
    int ping;
    int jitter;
    int serverId;
    int testId;
    int attempts;

    int qualityLevel;

    float gpsLat;
    float gpsLng;
    float distance;




    public float getDistance() {
        return distance;
    }

    public int getDown() {
        return down;
    }

    public int getServerId() {
        return serverId;
    }

    public String getIsp() {
        return isp;
    }

    public String getTown() {
        return town;
    }

    public int getPing() {
        return ping;
    }

    public int getAttempts() {
        return attempts;
    }

    public int getQualityLevel() {
        return qualityLevel;
    }

    public String getConnection() {
        return connection;
    }

    public String getTariff() {
        return tariff;
    }

    public int getUp() {
        return up;
    }

    public int getTestId() {
        return testId;
    }

    public int getVersion() {
        return version;
    }

    public SpeedTestResult() {

        isp = "";
        tariff = "";
        period = "";
        town = "";
        connection = "";
        connectionEnd = "";
        version = 0;
        // -1 stands for a value that was not measured or not assigned, which keeps it apart from a
        // measured 0.
        down = -1;
        up = -1;
        ping = -1;
        jitter = -1;
        serverId = -1;
        testId = -1;
        attempts = -1;
        qualityLevel = 0;
        // -1000 lies outside every valid latitude and longitude range, so it marks a record
        // without a position.
        gpsLat = -1000;
        gpsLng = -1000;
        distance = -1;

    }

    @Override
    public String toString() {
        // The labels differ from the field names, and serverId, testId, attempts and qualityLevel
        // are left out of the text.
        return "NearTest{" +
                "isp='" + isp + '\'' +
                ", tarif='" + tariff + '\'' +
                ", okres='" + period + '\'' +
                ", obec='" + town + '\'' +
                ", pripojeni='" + connection + '\'' +
                ", pripojeniEnd='" + connectionEnd + '\'' +
                ", verze=" + version +
                ", down=" + down +
                ", up=" + up +
                ", ping=" + ping +
                ", jitter=" + jitter +
                ", gpsLat=" + gpsLat +
                ", gpsLng=" + gpsLng +
                ", dist=" + distance +
                '}';
    }



    public SpeedTestResult(
            String isp,
            String tariff,
            String period,
            String town,
            String connection,
            String connectionEnd,
            int version,
            int down,
            int up,
            int ping,
            int jitter,

            int serverId,
            int testId,
            int attempts,
            int lastAttemptMsec,

            int qualityLevel,
            float gpsLat,
            float gpsLng,
            float distance
    ) {
        // Null strings become empty before they are assigned, so getters such as getIsp return ""
        // rather than null for missing text.
        if (isp==null) {
            isp = "";
        }
        if (tariff==null) {
            tariff = "";
        }
        if (period==null) {
            period = "";
        }
        if (town==null) {
            town = "";
        }
        if (connection==null) {
            connection = "";
        }
        if (connectionEnd==null) {
            connectionEnd = "";
        }
        this.isp = isp;
        this.tariff = tariff;
        this.period = period;
        this.town = town;
        this.connection = connection;
        this.connectionEnd = connectionEnd;

        this.version = version;
        this.down = down;
        this.up = up;
        this.ping = ping;
        this.jitter = jitter;

        this.serverId = serverId;
        this.testId = testId;
        this.attempts = attempts;
        this.qualityLevel = qualityLevel;
        this.gpsLat = gpsLat;
        this.gpsLng = gpsLng;
        this.distance = distance;

    }
}
