package com.quarovia.location.ipsmap.utils;

import com.fenrovia.engine.SampleSet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataParser {

    private String json;
    private List<SampleSet> records;

    public JsonDataParser(String json, List<SampleSet> records) {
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

                SampleSet smp = new SampleSet();

                if (jsonSample.has("scanResult")) {

                    // If smp.entries is still null after this call, the parsed scan entries are dropped
                    // and only a debug line is logged.
                    smp.withSamples(new ArrayList<>());

                    JSONArray fingerprint = jsonSample
                            .getJSONArray("scanResult");

                    List<SampleSet.Entry> part = new ArrayList<SampleSet.Entry>();
                    for (int i = 0; i < fingerprint.length(); i++) {
                        JSONObject jsonKey = fingerprint.getJSONObject(i);
                        // An entry is added even when neither id_btle nor rssi is present. It then
                        // keeps the defaults of SampleSet.Entry.
                        SampleSet.Entry entries = new SampleSet.Entry();
                        if (jsonKey.has("id_btle")) {
                            entries.key = jsonKey.getLong("id_btle");
                        }
                        if (jsonKey.has("rssi")) {
                            entries.value = jsonKey.getDouble("rssi");
                        }
                        part.add(entries);
                    }

                    if (fingerprint.length() > 0) {
                        if (smp.entries != null) {
                            smp.entries.addAll(part);
                        } else {
                            DebugLog.debugArgs("dddd", "ddd");
                        }
                    }
                }

                // A missing key leaves that field at its default in SampleSet.
                if (jsonSample.has("type")) {
                    smp.type = jsonSample.getInt("type");
                }

                if (jsonSample.has("step")) {
                    // step is read, which still fails on a non-integer value, but it is not
                    // stored.
                    jsonSample.getInt("step");
                }

                if (jsonSample.has("timestamp")) {
                    smp.timestamp = jsonSample.getLong("timestamp");
                }

                if (jsonSample.has("heading")) {
                    smp.heading = jsonSample.getDouble("heading");
                }

                if (jsonSample.has("longitude")) {
                    smp.longitude = jsonSample.getDouble("longitude");
                }
                if (jsonSample.has("latitude")) {
                    smp.latitude = jsonSample.getDouble("latitude");
                }

                if (jsonSample.has("accuracy")) {
                    smp.accuracy = jsonSample.getDouble("accuracy");
                }

                if (jsonSample.has("speed")) {
                    smp.speed = jsonSample.getDouble("speed");
                }

                records.add(smp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
