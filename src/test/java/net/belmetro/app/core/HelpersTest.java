/*
 * Plain JUnit tests, run without Robolectric, of the static address, hashing, signal and Wi-Fi
 * channel helpers. They check boundary values and out-of-range inputs, so each expected number
 * below is a fixed point that a change to a helper must keep.
 */
package net.belmetro.app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpersTest {

    // SubnetUtils aligns the address to its block and counts the block
    @Test
    public void subnetAlignment() {
        // /24 clears the last 8 bits, so 77 becomes 0, and the block holds 2^8 = 256 addresses.
        SubnetUtils s = new SubnetUtils("192.168.1.77/24");
        assertEquals("192.168.1.0", s.getBaseIp());
        assertEquals(256, s.getAddressCount());
        // /12 keeps the top 4 bits of the second octet: 200 is 11001000, which becomes 11000000 =
        // 192. The count is 2^(32-12) = 2^20.
        s.setCidr("10.200.3.4/12");
        assertEquals("10.192.0.0", s.getBaseIp());
        assertEquals(1L << 20, s.getAddressCount());
        s = new SubnetUtils("10.1.2.3/32");
        assertEquals("10.1.2.3", s.getBaseIp());
        assertEquals(1, s.getAddressCount());
        // /0 clears every bit, and the count of 2^32 needs a long.
        s = new SubnetUtils("10.1.2.3/0");
        assertEquals("0.0.0.0", s.getBaseIp());
        assertEquals(1L << 32, s.getAddressCount());
        // A prefix above 32 leaves the address as given and yields a count of 0.
        s = new SubnetUtils("10.1.2.3/33");
        assertEquals("10.1.2.3", s.getBaseIp());
        assertEquals(0, s.getAddressCount());
        // Without a "/prefix" no base is computed.
        assertNull(new SubnetUtils("10.1.2.3").getBaseIp());
    }

    // SubnetUtils address conversions and byte order helpers
    @Test
    public void subnetConversions() {
        // 192*2^24 + 168*2^16 + 1*2^8 + 2 = 3232235778.
        assertEquals(3232235778L, SubnetUtils.ipToLong("192.168.1.2"));
        // A string with fewer than four octets yields 0.
        assertEquals(0, SubnetUtils.ipToLong("192.168.1"));
        assertEquals("192.168.1.2", SubnetUtils.longToIp(3232235778L));
        assertEquals("255.255.255.255", SubnetUtils.longToIp(0xFFFFFFFFL));
        // The reversed form reads the lowest byte as the first octet, matching the DhcpInfo
        // layout.
        assertEquals("192.168.1.2", SubnetUtils.longToIpReversed(0x0201A8C0L));
        assertEquals(0x0201A8C0, SubnetUtils.intToLittleEndian(0xC0A80102));
        assertEquals(0x78563412, SubnetUtils.intToLittleEndian(0x12345678));
        // Swapping the byte order moves 255 from the lowest byte to the highest.
        assertEquals(0xFF000000, SubnetUtils.intToLittleEndian(255));
        assertEquals("0.0.0.255", SubnetUtils.intToIp(255));
        // Only the first four bytes are read, big-endian, and the fifth is ignored.
        assertEquals(0xC0A80102, SubnetUtils.bytesToInt(new byte[]{(byte) 0xC0, (byte) 0xA8, 1, 2, 9}));
    }

    // Utils md5/hex and the signal quality and level steps at their boundaries
    @Test
    public void utils() throws Exception {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5("abc"));
        // toHex pads each byte to two lowercase digits, and -1 prints as ff.
        assertEquals("000f10ff", Utils.toHex(new byte[]{0, 15, 16, -1}));
        // The values come in pairs on both sides of each step (-115/-114, -105/-104, -95/-94,
        // -80/-79). Above -80 the quality drops to 0.
        int[] q = {-116, -115, -114, -105, -104, -95, -94, -80, -79};
        int[] qWant = {1, 1, 2, 2, 3, 3, 4, 4, 0};
        for (int i = 0; i < q.length; i++) assertEquals("quality " + q[i], qWant[i], Utils.signalQuality(q[i]));
        // The level rises one step per 10 dB from -89 to -35 and is 0 outside that range.
        int[] l = {-90, -89, -80, -79, -70, -69, -60, -59, -50, -49, -35, -34};
        int[] lWant = {0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0};
        for (int i = 0; i < l.length; i++) assertEquals("level " + l[i], lWant[i], Utils.signalLevel(l[i]));
    }

    // NetworkPrefixUtils gives 0 (none found) or an IPv4 prefix length
    @Test
    public void networkPrefix() {
        // The result depends on the host's interfaces, so only the range is checked.
        int p = NetworkPrefixUtils.getNetworkPrefixLength();
        assertTrue(String.valueOf(p), p >= 0 && p <= 32);
    }

    // WifiInfo2 frequency tables and the band/channel a scan entry gets
    @Test
    public void wifiChannels() {
        // indexOfFrequency2 gives 0 for a frequency not in its table, while indexOfFrequency5
        // gives -1.
        assertEquals(1, WifiInfo2.indexOfFrequency2(2412));
        assertEquals(14, WifiInfo2.indexOfFrequency2(2484));
        assertEquals(0, WifiInfo2.indexOfFrequency2(5180));
        assertEquals(15, WifiInfo2.indexOfFrequency5(5180));
        assertEquals(-1, WifiInfo2.indexOfFrequency5(2412));
        // frequencyAt5 gives 0 for an index outside the table.
        assertEquals(5180, WifiInfo2.frequencyAt5(15));
        assertEquals(0, WifiInfo2.frequencyAt5(-1));
        assertEquals(0, WifiInfo2.frequencyAt5(WifiInfo2.frequencies5Ghz.length));
        // The 5 GHz frequency and channel tables are indexed together, so they must stay the same
        // length.
        assertEquals(WifiInfo2.frequencies5Ghz.length, WifiInfo2.channelNumbers.length);
        WifiInfo2 t = new WifiInfo2();
        // The 4.9 GHz and low 5 GHz entries map too (4915 to 183, 5035 to 7). 5000 MHz is not in
        // the table and gives channel 0.
        int[] f = {4915, 5035, 5170, 5180, 5320, 5500, 5720, 5745, 5825, 5000};
        int[] ch = {183, 7, 34, 36, 64, 100, 144, 149, 165, 0};
        for (int i = 0; i < f.length; i++) assertEquals("freq " + f[i], ch[i], t.channelNumberOf5(f[i]));

        // 2437 MHz gives band 24 and channel index 6. With the last three arguments 0, the channel
        // number is 0 and findFrequencyIndex(0) finds nothing. The RSSI seeds history[0].
        WifiInfo2 w = new WifiInfo2("a", "b", "WPA2", -55, 2437, 0, 0, 0);
        assertEquals(24, w.getBand());
        assertEquals(6, w.getChannelIndex());
        assertEquals(0, w.getChannelNumber());
        assertEquals(-1, w.findFrequencyIndex(0));
        assertEquals(-55, w.history[0]);
        assertEquals(0, w.history[1]);
        // At 5180 MHz with centre 5190, the index is 36, the channel number is 38, and the three
        // frequency indices are 15, 16 and 18.
        w = new WifiInfo2("a", "b", "WPA", -70, 5180, 1, 5190, 5210);
        assertEquals(5, w.getBand());
        assertEquals(36, w.getChannelIndex());
        assertEquals(38, w.getChannelNumber());
        assertEquals(15, w.findFrequencyIndex(0));
        assertEquals(16, w.findFrequencyIndex(1));
        assertEquals(18, w.findFrequencyIndex(2));
        // 1000 MHz lies in neither band, so band and index stay 0.
        w = new WifiInfo2("a", "b", "", -80, 1000, 0, 0, 0);
        assertEquals(0, w.getBand());
        assertEquals(0, w.getChannelIndex());
    }
}
