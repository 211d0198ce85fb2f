/*
 * Static helpers: an MD5 hex digest of a string, a dp-to-pixel conversion that uses the system
 * display density, byte-to-hex encoding, and two mappings of a signal value onto small band
 * numbers.
 */
package net.belmetro.app.core;

import android.content.res.Resources;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    /**
     * getBytes uses the platform default charset, UTF-8 on Android. MD5 gives 16 bytes, so the
     * result is 32 lowercase hex characters.
     */
    public static String md5(final String toEncrypt) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(toEncrypt.getBytes());
        return toHex(digest.digest());
    }


    public static int dpToPx(int dp) {
        // The cast truncates: 10 dp at density 2.625 is 26.25, so it returns 26.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static String toHex(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask turns a signed byte such as -1 into 255, so both nibbles index 0 to 15;
            // 0xAB becomes "ab".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static int signalQuality(final int signal) {
        int result = 0;
        // Bands: -115 or less gives 1, up to -105 gives 2, up to -95 gives 3, up to -80 gives 4,
        // and anything above -80 gives 0.
        if (signal <= -115)
            result = 1;
        else if (signal <= -105)
            result = 2;
        else if (signal <= -95)
            result = 3;
        else if (signal <= -80)
            result = 4;
        return result;
    }

    public static int signalLevel(final int signal) {
        int result = 0;

        // Bands: -90 or less gives 0, then 1 to 5 for each step up to -80, -70, -60, -50 and -35;
        // anything above -35 also gives 0.
        if (signal <= -90)
            result = 0;
        else if (signal <= -80)
            result = 1;
        else if (signal <= -70)
            result = 2;
        else if (signal <= -60)
            result = 3;
        else if (signal <= -50)
            result = 4;
        else if (signal <= -35)
            result = 5;
        return result;
    }
}
