package com.quarovia.ipsmap.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one dictation result, {"sn":1,"ls":true,"ws":[{"cw":[{"w":"..."}]}]}, into its text: the
 * first candidate word of each word slot, joined.
 */
public class TextNormalizer {

    public static String normalize(String json) {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                text.append(candidates.getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text.toString();
    }
}
