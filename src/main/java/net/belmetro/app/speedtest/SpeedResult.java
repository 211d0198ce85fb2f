/*
 * Gathers the figures of one speed test: server names and messages, download and upload byte
 * counts, and ping samples, turning each into a rate or statistic as it is added. The download and
 * upload rates divide the byte total by the time since markDownloadStart or markUploadStart, so
 * the matching mark must come first. Ping minimum, maximum, jitter and average are recomputed from
 * all stored samples on every addPingSample call. toString lists the fields as one line of text.
 */
package net.belmetro.app.speedtest;

public class SpeedResult {
    public String clientIp = "";
    public String testServer = "";
    public String testServerName = "";

    /**
     * Holds at most 10 messages; addMessage ignores any beyond that.
     */
    public String[] messages = new String[10];
    public int messageCount = 0;
    public long downloadStartTime = 0;
    public long uploadStartTime = 0;
    public float dataDownload = 0;
    public float dataDownloadMax = -1;
    public float dataUpload = 0;
    public float dataUploadMax = -1;
    public float dataPing = 0;
    public float dataPingMin = 0;
    public float dataPingAvg = 0;
    public float dataPingMax = 0;
    public float pingJitter = -1;
    public int pingSampleCount = 0;
    public long firstDownloadTime = 0, firstUploadTime = 0;
    /**
     * Fixed capacity of 20; later samples are dropped, though the statistics are still recomputed
     * from the stored ones.
     */
    public float[] pingSamples = new float[20];

    /**
     * Running byte total; addDownloadBytes divides it by elapsed milliseconds to get dataDownload.
     */
    private long downloaded = 0; //count in bytes
    private long uploaded = 0; //count in bytes

    long lastUpdate = 0, startTime = 0;
    int overhead = 0;
    String publicIP = "";
    String localIP = "";
    String connectionInfo = "";
    String connectionType = "";
    String connectionSubType = "";
    String connectionProvider = "";
    String connectionSSID = "";

    public SpeedResult() {
        startTime = System.currentTimeMillis();
    }

    /**
     * The first message also becomes testServerName; once 10 are stored a call changes nothing,
     * not even the count.
     */
    public void addMessage(String message) {
        if (this.messageCount >= 10) {
            return;
        } else if (this.messageCount == 0) {
            this.testServerName = message;
        }
        this.messages[this.messageCount] = message;
        this.messageCount++;
    }

    public void markTime() {
    }

    public float getPingMin() {
        return dataPingMin;
    }

    //Downloadtest Started
    public void markDownloadStart() {
        this.downloadStartTime = System.currentTimeMillis();
    }

    //Uploadtest started
    public void markUploadStart() {
        this.uploadStartTime = System.currentTimeMillis();
    }

    //Adds downloaded bytes
    public void addDownloadBytes(float num) {
        long t = System.currentTimeMillis();
        this.lastUpdate = t;
        this.downloaded += num;
        // The compound assignment truncates an eighth of the bytes to int, so 100 bytes add 12.
        this.overhead += num / 8;
        // While no time has passed since the mark the bytes are still counted, but no rate is
        // computed, which avoids a division by zero.
        if ((t - this.downloadStartTime) <= 0) return;
        // Long by long division, so the rate is whole bytes per millisecond: 250000 bytes after
        // 1000 ms gives 250.0.
        this.dataDownload = downloaded / (t - this.downloadStartTime);
        // Keeps the time of the first call that produced a rate; later calls leave it.
        if (this.firstDownloadTime == 0) {
            this.firstDownloadTime = t;
        }
    }

    //Add ping time
    public void addPingSample(float t) {
        //At most 20 ping samples are recorded
        this.overhead += 25;
        if (this.pingSampleCount < 20) {
            pingSamples[pingSampleCount] = t;
            pingSampleCount += 1;
            // Resetting to -1 lets the loop take the first sample as both bounds; samples 20, 25,
            // 22 give a minimum of 20 and a maximum of 25.
            dataPingMin = -1;
            dataPingMax = -1;
            //Loop trough ping samples to find min and max
            for (int i = 0; i < pingSampleCount; i++) {
                if (dataPingMin == -1 || dataPingMin > pingSamples[i]) {
                    dataPingMin = pingSamples[i];
                }
                if (dataPingMax == -1 || dataPingMax < pingSamples[i]) {
                    dataPingMax = pingSamples[i];
                }
            }
        }
        //Determine jitter
        if (pingSampleCount > 1) {
            float avgJitter = 0;
            int countPings = 0;
            for (int i = 1; i < pingSampleCount; i++) {
                // The mean absolute difference of consecutive samples. For example, 20, 25, 22
                // gives (5 + 3) / 2 = 4. A sum of zero leaves the previous jitter, initially -1.
                avgJitter = avgJitter + Math.abs(pingSamples[i] - pingSamples[i - 1]);
                countPings++;
            }
            if (avgJitter > 0 && countPings > 0) {
                pingJitter = avgJitter / countPings;
            }
        }
        //Get ping average
        if (pingSampleCount > 1) {
            // The mean over all stored samples, computed only once there are two; 20, 25, 22 give
            // 67 / 3, about 22.33, and a single sample leaves the average at 0.
            float totalPing = 0;
            int countPings = 0;
            for (int i = 0; i < pingSampleCount; i++) {
                totalPing = totalPing + pingSamples[i];
                countPings++;
            }
            // A total of zero keeps the previous average rather than writing 0.
            if (totalPing > 0 && countPings > 0) {
                dataPingAvg = totalPing / countPings;
            }
        }
        //Final ping time is minimum time measured
        dataPing = this.dataPingMin;
    }

    //Add bytes when file upload
    public void addUploadBytes(float num) {
        long t = System.currentTimeMillis();
        this.lastUpdate = t;
        this.uploaded += num;
        this.overhead += num / 8;
        // Same guard as for downloads: with no time since markUploadStart the bytes count but the
        // rate stays.
        if ((t - this.uploadStartTime) <= 0) return;
        // Whole bytes per millisecond, measured from uploadStartTime.
        this.dataUpload = this.uploaded / (t - this.uploadStartTime);
        if (this.firstUploadTime == 0) {
            this.firstUploadTime = t;
        }
    }

    //Set test server
    public void setTestServer(String name) {
        this.testServer = name;
    }

    //Set test server name
    public void setTestServerName(String name) {
        this.testServerName = name;
    }

    @Override
    public String toString() {
        return "SpeedResult{" +
                "clientIP='" + clientIp + '\'' +
                ", testServer='" + testServer + '\'' +
                ", testServerName='" + testServerName + '\'' +
                ", dataDownload=" + dataDownload +
                ", dataDownloadMax=" + dataDownloadMax +
                ", dataUpload=" + dataUpload +
                ", dataUploadMax=" + dataUploadMax +
                ", dataPing=" + dataPing +
                ", dataPingMin=" + dataPingMin +
                ", dataPingMax=" + dataPingMax +
                ", downloaded=" + downloaded +
                ", uploaded=" + uploaded +
                ", publicIP='" + publicIP + '\'' +
                ", localIP='" + localIP + '\'' +
                ", connectionInfo='" + connectionInfo + '\'' +
                ", connectionType='" + connectionType + '\'' +
                ", connectionSubType='" + connectionSubType + '\'' +
                ", connectionProvider='" + connectionProvider + '\'' +
                ", connectionSSID='" + connectionSSID + '\'' +
                '}';
    }
}
