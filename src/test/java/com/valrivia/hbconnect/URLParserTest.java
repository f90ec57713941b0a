/*
 * Checks URLParser on one AR campaign link. Only a link whose scheme is arscanner counts, even
 * when that text appears later in an https URL. The campaign URL becomes https without its query,
 * and the swatch falls back to 0 when it is absent or not a number.
 */
package com.valrivia.hbconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrivia.hbconnect.networking.URLParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URLParserTest {

    private static final String CAMPAIGN = "arscanner://example.com/paints/spring.json?swatch=4";

    @Test
    public void onlyArScannerSchemeIsArScannerUrl() {
        assertTrue(URLParser.is_AR_Scanner_URL(CAMPAIGN));
        assertFalse(URLParser.is_AR_Scanner_URL("https://example.com/arscanner://x"));
    }

    @Test
    public void campaignUrlIsHttpsWithoutQuery() {
        // buildUpon keeps the host and path, so only the scheme and query change.
        assertEquals("https://example.com/paints/spring.json", URLParser.getARScannerUrl(CAMPAIGN));
    }

    @Test
    public void startingSwatchIsZeroWhenMissingOrBad() {
        assertEquals(4, URLParser.indexOfStartingSwatch(CAMPAIGN));
        assertEquals(0, URLParser.indexOfStartingSwatch("arscanner://example.com/c.json"));
        assertEquals(0, URLParser.indexOfStartingSwatch("arscanner://example.com/c.json?swatch=blue"));
    }
}
