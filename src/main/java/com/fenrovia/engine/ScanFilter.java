package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>Access Point scan filter.
 * <p>Keeps or drops scan results by SSID, BSSID (MAC address), BSSID prefix
 * or any combination of them, and can cap the number of results returned.
 */
class ScanFilter {


    List<ScanRule> rules = new ArrayList<ScanRule>();

    /**
     * Add rule to scan filter.
     *
     * @param bssid       MAC address. Pass 0 if you don't want to filter through this
     * @param ssid        SSID. Pass null if you don't want to filter through this
     * @param bssidPrefix BSSID prefix, the first 8 characters of the MAC address. Pass null if you don't want to filter through this
     * @param accessRule  1 to keep access points that match, 0 to discard them
     * @return Self-reference for chaining addRule() calls
     */
    ScanFilter addRule(long bssid, String ssid, String bssidPrefix, int accessRule) {
        rules.add(new ScanRule(bssid, ssid, bssidPrefix, accessRule));
        return this;
    }

    /**
     * Applies the rules to the scan results and keeps the strongest ones.
     *
     * @param originalResults orifinal scan results
     * @param n               number of entries to keep, strongest signal first
     * @return filtered results
     */
    List<ScanResult> topN(List<ScanResult> originalResults, int n) {
        List<ScanResult> results = applyRules(originalResults);
        Collections.sort(results, rssiOrder);
        if (results.size() < n)
            return results;


        return results.subList(0, n);

    }


    List<ScanResult> applyRules(List<ScanResult> originalResults) {
        // +Append only matching APs
        // +Remove denied matching APs
        List<ScanResult> result = new ArrayList<ScanResult>();

        for (ScanResult r : originalResults) {
            for (ScanRule sr : rules) {
                if (sr.allow != 1) continue;
                if (sr.ssid != null && !(r.SSID.equals(sr.ssid))) continue;
                if (sr.bssid != 0 && !(sr.bssid == AddressCodec.macToLong(r.BSSID))) continue;
                if (sr.bssidPrefix != null && !(r.BSSID.substring(0, 8).equals(sr.bssidPrefix))) continue;

                result.add(r);
                break;
            }
        }

        for (ScanResult r : new ArrayList<ScanResult>(result)) {
            for (ScanRule sr : rules) {
                if (sr.allow != 0) continue;
                if (sr.ssid != null && !(r.SSID.equals(sr.ssid))) continue;
                if (sr.bssid != 0 && !(sr.bssid == AddressCodec.macToLong(r.BSSID))) continue;
                if (sr.bssidPrefix != null && !(r.BSSID.substring(0, 8).equals(sr.bssidPrefix))) continue;
                result.remove(r);
                break;
            }
        }
        return result;
    }

    Comparator<ScanResult> rssiOrder = new Comparator<ScanResult>() {
        public int compareByLevel(ScanResult a, ScanResult b) {
            return b.level - a.level; // we want greater first
        }

        @Override
        public int compare(ScanResult a, ScanResult b) {
            return compareByLevel(a, b);
        }
    };

    class ScanRule {
        private final String ssid;
        private final long bssid;
        private final String bssidPrefix;
        private final int allow;

        ScanRule(long bssid, String name, String bfix, int allow) {
            this.ssid = name;
            this.bssid = bssid;
            this.bssidPrefix = bfix;
            this.allow = allow;

        }
    }
}
