package com.valrivia.hbconnect.data;

/**
 * One opened scan result: its title and URL.
 */
public class ScanHistoryItem {

    public String mTitle;
    public String mURL;

    public ScanHistoryItem(String title, String url) {
        mTitle = title;
        mURL = url;
    }
}
