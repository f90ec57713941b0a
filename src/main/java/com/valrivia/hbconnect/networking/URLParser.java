package com.valrivia.hbconnect.networking;

import android.net.Uri;

/**
 * Reads AR scanner links: arscanner://host/campaign.json?swatch=N names the campaign that the AR
 * scanner loads over https and the swatch it starts on.
 */
public class URLParser {

    private static final String AR_SCANNER_SCHEME = "arscanner";

    public static boolean is_AR_Scanner_URL(String url) {
        return url != null && AR_SCANNER_SCHEME.equalsIgnoreCase(Uri.parse(url).getScheme());
    }

    public static String getARScannerUrl(String url) {
        return Uri.parse(url).buildUpon().scheme("https").clearQuery().build().toString();
    }

    /** The swatch query parameter, 0 when it is missing or not a number. */
    public static int indexOfStartingSwatch(String url) {
        String swatch = Uri.parse(url).getQueryParameter("swatch");
        try {
            return swatch == null ? 0 : Integer.parseInt(swatch);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
