package com.fenrovia.engine;

/**
 * An access point MAC address paired with its SSID. Instances are ordered by
 * MAC first and SSID second.
 */
class AddressCodec implements Comparable<AddressCodec> {

    final long mac;
    final String ssid;
    double bestScore = -Double.MAX_VALUE; // lowest finite double

    public AddressCodec(long mac, String ssid) {
        this.mac = mac;
        this.ssid = ssid;
    }


    public static long macToLong(String macStr) {
        // reads the six hex pairs of "xx:xx:xx:xx:xx:xx" by position
        // instead of using regex
        return Long.valueOf(macStr.substring(0, 2) + macStr.substring(3, 5) + macStr.substring(6, 8) + macStr.substring(9, 11) + macStr.substring(12, 14) + macStr.substring(15, 17), 16);

    }


    /**
     * Orders instances by MAC first and SSID second.
     */
    public int compareByMacThenSsid(AddressCodec toCompare) {
        if (mac > toCompare.mac)
            return 1;

        if (mac == toCompare.mac)
            return ssid.compareTo(toCompare.ssid);

        return -1;
    }

    @Override
    public int compareTo(AddressCodec another) {
        return compareByMacThenSsid(another);
    }
}
