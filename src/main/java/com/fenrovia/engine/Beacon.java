package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A BLE beacon (or Wi-Fi access point) of the map or of a scan. address is the one long key that
 * btaplist ids, beaconlist ID_BTLE values and scanned iBeacon or MAC addresses share, so map and
 * scan beacons meet in the binary searches.
 */
public class Beacon implements Cloneable {
    long address;
    String macString;
    String deviceName;
    double rssi;
    long lastSeen;
    long elapsed;
    FloorMap floor;
    double latitude;
    double longitude;
    /**
     * 1 Wi-Fi (tracked), 2 BLE (lost), 3 both.
     */
    int beaconType;
    double maxHoldPower;
    String ssid;
    String name;
    String major;
    String minor;
    String wifiMac;
    long wifiId;
    String wifiSsid;
    int wifiPower;
    String btleMac;
    String btleName;
    int btlePower;
    String storeLink;
    String pushLink;
    String pushName;
    List<Area> areas = new ArrayList<Area>();
    BeaconData iBeacon;
    Object data;

    @Override
    public Beacon clone() {
        try {
            return (Beacon) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The fields of an iBeacon frame: the header bytes, the uuid, major and minor as hex, and the
     * measured power at 1 m.
     */
    static class BeaconData {
        final String prefix;
        final String uuid;
        final String major;
        final String minor;
        final int txPower;

        BeaconData(String prefix, String uuid, String major, String minor, int txPower) {
            this.prefix = prefix;
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            this.txPower = txPower;
        }
    }

    static class BeaconEntry {
        final BeaconData beaconData;
        byte position;
        int weight;

        BeaconEntry(BeaconData beaconData) {
            this.beaconData = beaconData;
        }

        BeaconEntry(BeaconData beaconData, byte position) {
            this.beaconData = beaconData;
            this.position = position;
        }
    }

    /**
     * Ascending by address.
     */
    static class BeaconAddressComparator implements Comparator<Beacon> {
        @Override
        public int compare(Beacon b1, Beacon b2) {
            return Long.compare(b1.address, b2.address);
        }
    }

    /**
     * Ascending by Wi-Fi id.
     */
    static class BeaconIdComparator implements Comparator<Beacon> {
        @Override
        public int compare(Beacon b1, Beacon b2) {
            return Long.compare(b1.wifiId, b2.wifiId);
        }
    }

    /**
     * Strongest first.
     */
    static class BeaconRssiComparator implements Comparator<Beacon> {
        @Override
        public int compare(Beacon b1, Beacon b2) {
            return Double.compare(b2.rssi, b1.rssi);
        }
    }
}
