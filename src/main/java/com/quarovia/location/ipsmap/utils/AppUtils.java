/*
 * Stateless static helpers: clipboard read and clear, Base64 string conversion, a device
 * identifier derived from Build fields, walking-time and seconds formatting with string resources
 * from MapSdk.appContext, a floor-name lookup on a SAILS object, and a four-digit random code.
 */
package com.quarovia.location.ipsmap.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.quarovia.location.R;
import com.quarovia.location.mapdata.MapSdk;
import com.fenrovia.engine.SAILS;

import java.util.UUID;

public class AppUtils {

    public static void clearClipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", "");
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Empty or null input returns null in both this method and base64Encode; otherwise the
     * String/byte conversion uses the platform default charset.
     */
    public static String base64Decode(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        return new String(Base64.decode(str.getBytes(), Base64.DEFAULT));
    }

    public static String base64Encode(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
    }

    public static String getDeviceId() {
        String id = "";
        // each digit is appended as text, not summed
        id += "" + Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10;

        try {
            // Build.SERIAL is read by reflection; if the lookup fails or the value is null, the
            // exception is caught and the fixed text "serial" is hashed instead.
            String serial = Build.class.getField("SERIAL").get(null).toString();
            // The digit string's hash fills the upper 64 bits and the serial's hash the lower 64
            // bits, so identical Build values give identical UUID text.
            return new UUID(id.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            return new UUID(id.hashCode(), "serial".hashCode()).toString();
        }
    }

    public static String formatDuration(double distance) {
        double speed = 1.5;
        // Walking time assumes 1.5 distance units per second: 180 gives 120 seconds, value 2.0 and
        // "2" plus the minute string, while 45 gives value 0.5 and "30" plus the second string;
        // fractions truncate, so 200 yields "2".
        double value = distance / speed / 60;
        if (value >= 1) {
            return (int) (value) + MapSdk.appContext.getString(R.string.ipsmap_minute_2);
        } else {
            return (int) (value * 60) + MapSdk.appContext.getString(R.string.ipsmap_second);
        }
    }

    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // Returns "" when there is no clip, the clip has no items, or its first item has no text;
        // only the first item is read.
        if (clip == null || clip.getItemCount() <= 0) {
            return "";
        }
        ClipData.Item item = clip.getItemAt(0);
        if (item.getText() != null) {
            return item.getText().toString();
        } else {
            return "";
        }
    }

    /**
     * Matches key by position in sails.getFloorIds() and returns the element at the same index of
     * sails.getFloorNames().
     * The first match wins, and "" is returned when there is no match or sails is null.
     */
    public static String lookupValue(SAILS sails, String key) {
        String value = "";
        if (sails != null && sails.getFloorIds() != null) {
            for (int i = 0; i < sails.getFloorIds().size(); i++) {
                if (sails.getFloorIds().get(i).equals(key)) {
                    value = (String) sails.getFloorNames().get(i);
                    break;
                }
            }
        }

        return value;
    }

    public static String randomCode() {
        String code = "" + (int) (Math.random() * 10000);
        // Pads with leading zeros to four digits, so 42 becomes "0042"; Math.random() is below 1,
        // so the number never exceeds 9999.
        while (4 - code.length() > 0) {
            code = "0" + code;
        }

        return code;
    }

    public static String formatSeconds(int value) {
        String result = value + MapSdk.appContext.getString(R.string.ipsmap_second);
        // From 60 up the text splits into whole minutes and remaining seconds, e.g. 125 gives "2",
        // the minute string, "5" and the second string; below 60 the plain seconds text stays.
        if (value >= 60) {
            result = value / 60 + MapSdk.appContext.getString(R.string.ipsmap_minute_3) + (value % 60) + MapSdk.appContext.getString(R.string.ipsmap_second);
        }

        return result;
    }

}
