package com.quarovia.location.ipsmap.utils;

import com.fenrovia.engine.o;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataParser {

    private String json;
    private List<o> records;

    public JsonDataParser(String json, List<o> records) {
        this.json = json;
        this.records = records;
    }

    /**
     * Appends to the caller's list rather than replacing it. A JSONException stops the loop:
     * samples added before it stay, and the failing sample and the rest are lost.
     */
    public void parse() {

        try {
			/*
			 * Keys read per sample: type, step, timestamp, heading, accuracy,
			 * speed, latitude, longitude, and scanResult (iBeacon scan entries
			 * with id_btle and rssi).
			 */

            JSONArray jsonArray = new JSONArray(json);

            for (int sampleId = 0; sampleId < jsonArray.length(); sampleId++) {

                JSONObject jsonSample = jsonArray.getJSONObject(sampleId);

                o smp = new o();

                if (jsonSample.has("scanResult")) {

                    // If smp.d is still null after this call, the parsed scan entries are dropped
                    // and only a debug line is logged.
                    smp.a(new ArrayList<>());

                    JSONArray fingerprint = jsonSample
                            .getJSONArray("scanResult");

                    List<o.a_2> part = new ArrayList<o.a_2>();
                    for (int i = 0; i < fingerprint.length(); i++) {
                        JSONObject jsonKey = fingerprint.getJSONObject(i);
                        // An entry is added even when neither id_btle nor rssi is present. It then
                        // keeps the defaults of o.a_2.
                        o.a_2 entries = new o.a_2();
                        if (jsonKey.has("id_btle")) {
                            entries.a = jsonKey.getLong("id_btle");
                        }
                        if (jsonKey.has("rssi")) {
                            entries.b = jsonKey.getDouble("rssi");
                        }
                        part.add(entries);
                    }

                    if (fingerprint.length() > 0) {
                        if (smp.d != null) {
                            smp.d.addAll(part);
                        } else {
                            DebugLog.debugArgs("dddd", "ddd");
                        }
                    }
                }

                // A missing key leaves that field at its default in o.
                if (jsonSample.has("type")) {
                    smp.a = jsonSample.getInt("type");
                }

                if (jsonSample.has("step")) {
                    // step is read, which still fails on a non-integer value, but it is not
                    // stored.
                    jsonSample.getInt("step");
                }

                if (jsonSample.has("timestamp")) {
                    smp.b = jsonSample.getLong("timestamp");
                }

                if (jsonSample.has("heading")) {
                    smp.c = jsonSample.getDouble("heading");
                }

                if (jsonSample.has("longitude")) {
                    smp.e = jsonSample.getDouble("longitude");
                }
                if (jsonSample.has("latitude")) {
                    smp.f = jsonSample.getDouble("latitude");
                }

                if (jsonSample.has("accuracy")) {
                    smp.g = jsonSample.getDouble("accuracy");
                }

                if (jsonSample.has("speed")) {
                    smp.h = jsonSample.getDouble("speed");
                }

                records.add(smp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
