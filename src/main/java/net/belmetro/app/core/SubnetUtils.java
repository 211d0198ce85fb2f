/*
 * Provides IPv4 helpers and a CIDR calculator. The static methods convert between dotted strings
 * and ints or longs that hold an address in their low 32 bits, swap byte order, and read the wlan0
 * hardware address. An instance keeps a CIDR string and, through calculate, derives the prefix
 * length, the number of addresses and the network base address that its getters return.
 */
package net.belmetro.app.core;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import net.belmetro.app.DebugLog;

public class SubnetUtils {

    String cidr;
    String baseIp;
    int bitMask;
    long addressCount = 0;

    public long getAddressCount() {
        return addressCount;
    }

    public String getBaseIp() {
        return baseIp;
    }

    public void setCidr(String cidr) {
        this.cidr = cidr;
        calculate();
    }

    public static String longToIp(long ip) {
        return ((ip >> 24) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "."
                + (ip & 0xFF);
    }



    public static String longToDottedIp (long ip){
        return ((ip>>24) & 0xFF) + "."
                + ((ip>>16) & 0xFF) + "."
                + ((ip>>8) & 0xFF) + "."
                + (ip & 0xFF);
    }

    // Lowest byte first, for little-endian addresses
    public static String longToIpReversed (long ip){
        return (ip & 0xFF) + "."
                + ((ip>>8) & 0xFF) + "."
                + ((ip>>16) & 0xFF) + "."
                + ((ip>>24) & 0xFF);
    }



    /**
     * Finds the interface named wlan0, ignoring case, and formats its hardware address as
     * upper-case hex pairs joined by colons. It returns "" when no such interface exists, when the
     * interface has no address, or when enumeration throws.
     */
    public static String getWlanMacAddress() {
        String wlanMac = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.getName().equalsIgnoreCase("wlan0")) {
                    byte[] mac = intf.getHardwareAddress();
                    if (mac == null) {
                        return "";
                    } else {
                        StringBuilder buf = new StringBuilder();
                        for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                        // Drops the trailing colon left after the last pair.
                        if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                        wlanMac = buf.toString();
                    }
                    break;
                }
            }
        } catch (Exception ex) {
        }
        return wlanMac;
    }


    /**
     * Reverses the four bytes of value: 255 gives 0xFF000000.
     */
    public static int intToLittleEndian(int value) {
        byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();
        int littleEndianValue = 0;
        if (bytes.length == 4) {
            // Změníme pořadí byte pro little endian
            littleEndianValue = bytesToInt(new byte[]{bytes[3], bytes[2], bytes[1], bytes[0]});
        }
        return littleEndianValue;
    }

    public static int bytesToInt(byte[] bytes) {
        // Big-endian: bytes[0] becomes the highest byte, and masking with 0xff stops negative
        // bytes from sign-extending into the higher bits. The array needs at least four bytes.
        return ((bytes[0] & 0xff) << 24) |
                ((bytes[1] & 0xff) << 16) |
                ((bytes[2] & 0xff) << 8)  |
                ((bytes[3] & 0xff));
    }


    public static String formatIp (long ip){
        return String.format("%d.%d.%d.%d",(ip>>24) & 0xFF,(ip>>16) & 0xFF,(ip>>8) & 0xFF,ip & 0xFF);
    }

    public static String intToIp(int i) {

        // ByteBuffer writes big-endian, so 0xC0A80101 gives the bytes 192, 168, 1, 1 and the
        // string 192.168.1.1.
        byte[] bytes = ByteBuffer.allocate(4).putInt(i).array();
        String ipAddress = "";

        try {
            ipAddress = InetAddress.getByAddress(bytes).getHostAddress();
        } catch (UnknownHostException e) {

        }

        return ipAddress;
    }

    public static long ipToLong(String ipAddress) {

        long result = 0;
        // Returns 0 unless the string splits into exactly four parts. A non-numeric part throws
        // NumberFormatException.
        String[] atoms = ipAddress.split("\\.");

        if (atoms.length == 4) {

            result = Long.parseLong(atoms[3]) +
                    Long.parseLong(atoms[2]) * 256L +
                    Long.parseLong(atoms[1]) * 65536L +
                    Long.parseLong(atoms[0]) * 16777216L;

        }

        return result;

    }

    public SubnetUtils(String encodedIp) {
        // setCidr has already run calculate, so this second call recomputes the same fields from
        // the same cidr.
        setCidr(encodedIp);
        calculate();
    }

    private void calculate() {

        // A string that is empty, or that does not split into exactly two parts on "/", leaves
        // every derived field unchanged, so baseIp stays null and addressCount stays 0. A
        // non-numeric prefix throws NumberFormatException.
        if (cidr.length() > 0) {
            String[] cidrParts = cidr.split("/");
            if (cidrParts.length == 2) {
                baseIp = cidrParts[0];
                bitMask = Integer.parseInt(cidrParts[1]);
                DebugLog.log("baseip is "+baseIp);
                if (32 - bitMask >= 0) {
                    addressCount = (long) Math.pow(2, 32 - bitMask);
                    long base = (long) Math.floor(ipToLong(baseIp) / addressCount) * addressCount;
                    baseIp = longToIp(base);
                    DebugLog.log("baseip set "+baseIp);
                }
            }

        }
    }


    @Override
    public String toString() {
        return "MySubnetUtils{" +
                "vstup='" + cidr + '\'' +
                ", baseIP='" + baseIp + '\'' +
                ", bitMask=" + bitMask +
                ", addressCount=" + addressCount +
                '}';
    }

}
