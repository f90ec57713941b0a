/*
 * Reads and appends scan history entries, each kept as a JSON object with title and url in one
 * array string under a single preferences key. Every call parses the whole stored string again.
 * Adding rewrites the string with the new entry last, so entries keep the order they were added
 * in.
 */
package com.valrivia.hbconnect.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Keeps the scan history in the app's SharedPreferences as a JSON array, oldest first.
 */
public class ScanHistoryStorage {

    private static final String PREFS = "scan_history";
    private static final String KEY_ITEMS = "items";

    public static ArrayList<ScanHistoryItem> readScanHistoryItems(Context context) {
        ArrayList<ScanHistoryItem> items = new ArrayList<ScanHistoryItem>();
        try {
            JSONArray array = read(context);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                items.add(new ScanHistoryItem(o.getString("title"), o.getString("url")));
            }
        } catch (JSONException e) {
            // Stored text that is not an array of title/url objects is raised as an error rather
            // than returned as an empty list.
            throw new IllegalStateException("Bad scan history", e);
        }
        return items;
    }

    public static void addScanHistoryItem(ScanHistoryItem item, Context context) {
        try {
            JSONArray array = read(context);
            array.put(new JSONObject().put("title", item.mTitle).put("url", item.mURL));
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so a read straight after sees the new entry.
            prefs(context).edit().putString(KEY_ITEMS, array.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException("Bad scan history", e);
        }
    }

    private static JSONArray read(Context context) throws JSONException {
        // An absent key reads as "[]", so a new install gives an empty list.
        return new JSONArray(prefs(context).getString(KEY_ITEMS, "[]"));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
