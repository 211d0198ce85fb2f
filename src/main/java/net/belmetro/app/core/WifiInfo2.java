/*
 * Models one scanned Wi-Fi network and holds lookup tables for its channel. The constructor sorts
 * the network into band 24 or band 5 by searching the 2.4 GHz table first and then the 5 GHz
 * table. It derives a channel index and, when mode is above 0, a channel number from frequency1.
 * Each instance also gets a display colour from a counter shared by all instances, and a signal
 * history with the first level in slot 0.
 */
package net.belmetro.app.core;

import android.os.Build;

public class WifiInfo2 {
    /**
     * The index equals the 2.4 GHz channel number, with a 0 placeholder in slot 0: 2412 is at 1
     * and 2484 at 14.
     */
    public static int[] frequencies2Ghz= {0,    2412, 2417, 2422, 2427, 2432, 2437, 2442, 2447, 2452, 2457, 2462, 2467, 2472, 2484};
    /**
     * Parallel to frequencies5Ghz, and both are 60 entries long. The channel at position i belongs
     * to the frequency at position i, so 5180, at index 15, maps to 36.
     */
    public static int[] channelNumbers = {183,184,185,187,188,189,192,196,
            7, 8, 9, 11,12,16,34,36,38,40,42,44,46,48,50,52,
            54,56,58,60,62,64,100,102,104,106,108,110,112,114,116,118,120,
            122,124,126,128,132,134,136,138,140,142,144,149,151,153,155,157,159,
            161,165};
    public static int[] frequencies5Ghz= {4915,4920,4925,4935,4940,
            4945,4960,4980,5035,5040,5045,5055,5060,5080,5170,
            5180,5190,5200,5210,5220,5230,5240,5250,5260,5270,
            5280,5290,5300,5310,5320,5500,5510,5520,5530,5540,
            5550,5560,5570,5580,5590,5600,5610,5620,5630,5640,
            5660,5670,5680,5690,5700,5710,5720,5745,5755,5765,
            5775,5785,5795,5805,5825};

    public static int sampleCount = 5;
    public static int warmupCount = 10;
    public static int historySize = 60;

    public static int indexOfFrequency5 (int frequency) {
        for (int i=0; i<frequencies5Ghz.length; i++) {
            if (frequency == frequencies5Ghz[i]) {
                return i;
            }
        }
        return -1;
    }

    public static int frequencyAt5 (int index) {
        if ( index>=0 &&  index<frequencies5Ghz.length) {
            return frequencies5Ghz[index];
        } else {
            return 0;
        }
    }

    /**
     * Returns 0 for an unknown frequency, the same value as the placeholder slot, so 0 means "not
     * a 2.4 GHz channel"; the constructor relies on that.
     */
    public static int indexOfFrequency2 (int frequency) {
        for (int i=0; i<frequencies2Ghz.length; i++) {
            if (frequency == frequencies2Ghz[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Shared by all instances and incremented on each construction, so consecutive networks get
     * successive colours, wrapping after 15.
     */
    static int instanceCount = 0;

    private String ssid;
    private  int level;
    private String security;
    private int band;
    private int channelNumber;
    private int mode = 0;
    private int frequency1 = 0;
    private int frequency2 = 0;
    private int frequency;
    private int channelIndex;
    /**
     * The length is fixed from historySize when the object is created.
     */
    public int[] history = new int[historySize];

    public final int[] signalColors = {
            0xffb60000,
            0xffc25800,
            0xffcfaf00,
            0xff9ab700,
            0xff008800,
            0xff2c9b9e,
            0xff00638f,
            0xff2005b6,
            0xff6b0088,
            0xff00d400,
            0xffea3921,
            0xffed7a27,
            0xffba6acd,
            0xff3881d2,
            0xff4ca237

    };

    private int colorIndex;


    public WifiInfo2() {
    }


    /**
     * Returns the channel number from the parallel table, not the index, or 0 when the frequency
     * is absent.
     */
    public int channelNumberOf5 (int frequency) {
        for (int i=0; i<frequencies5Ghz.length; i++) {
            if (frequency == frequencies5Ghz[i]) {
                return channelNumbers [i];
            }
        }
        return 0;
    }

    private void applyBandRules() {
        int currentFrequency = frequency;
        if (band == 5) {
            int currentMode = mode;
        } else {
            int currentMode = mode;
            if (currentMode > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (currentMode == 1) {
                        return;
                    }
                } else {
                    int currentFrequency1 = frequency1;
                }
            }
        }
    }



    public WifiInfo2(String ssid, @SuppressWarnings("UnusedParameters") String bssid, String security, int level, int frequency, int mode, int frequency1, int frequency2) {

        this.ssid = ssid;
        this.security = security;
        checkSecurity();
        this.mode = mode;
        this.frequency1 = frequency1;
        this.frequency2 = frequency2;
        this.frequency = frequency;

        // For 2.4 GHz, channelIndex is the table index, which equals the channel number: 2437
        // gives 6. Otherwise it holds the 5 GHz channel number, so 5180 gives 36. A frequency in
        // neither table leaves channelIndex 0 and band 0.
        channelIndex = indexOfFrequency2(frequency);
        if (channelIndex == 0) {
            channelIndex = channelNumberOf5(frequency);
            if (channelIndex>0) {
                if (this.mode>0) {
                    channelNumber = channelNumberOf5(this.frequency1);
                }
                band = 5;
            }
        } else {
            if (this.mode>0) {
                channelNumber = indexOfFrequency2(this.frequency1);
            }
            band = 24;
        }



        this.level = level;
        this.mode = mode;
        this.frequency1 = frequency1;

        // The colour is taken before the increment, so the first instance uses colour 0 and the
        // sixteenth wraps back to 0.
        colorIndex = instanceCount % signalColors.length;
        instanceCount++;

        // Clears every slot, then stores the initial level as the first sample in slot 0.
        for (int i=0; i<historySize; i++) {
            history[i] = 0;
        }
        history[0] = level;


        applyBandRules();
    }
    /**
     * cent 1 looks up frequency1, cent 2 looks up frequency2, and any other value uses the main
     * frequency. The result is an index into the 5 GHz table or -1, so 2.4 GHz frequencies always
     * give -1.
     */
    public int findFrequencyIndex (int cent) {
        int lookupFreq = frequency;
        if (cent == 1) {
            lookupFreq = frequency1;
        } else if (cent == 2) {
            lookupFreq= frequency2;
        }
        for (int i=0; i<frequencies5Ghz.length; i++) {
            if (lookupFreq == frequencies5Ghz[i]) {
                return i;
            }
        }
        return -1;
    }


    public int getColor() {
        return signalColors[colorIndex];
    }

    public void checkSecurity() {
        if (security.contains("WPA2")) {
        } else if (security.contains("WPA")) {
        } else if (security.contains("WEP")) {
        } else {
        }
    }


    public int getChannelIndex() {
        return channelIndex;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getFrequency1() {
        return frequency1;
    }

    public int getMode() {
        return mode;
    }

    public int getLevel() {
        return level;
    }

    public int getBand() {
        return band;
    }

    public String getSsid() {
        return ssid;
    }


}
