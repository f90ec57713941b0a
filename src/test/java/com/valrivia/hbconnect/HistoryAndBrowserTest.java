/*
 * Checks under Robolectric that stored history reaches the home screen's list and that
 * BrowserActivity writes history only for a fresh scan. The tests seed ScanHistoryStorage
 * directly, build activities, and catch launched Intents through Scans.nextStarted. Robolectric
 * gives each test a fresh application, so history does not carry from one test to the next.
 */
package com.valrivia.hbconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talbemex.dmsclient.DMSCameraWrapper;
import com.valrivia.hbconnect.data.ScanHistoryItem;
import com.valrivia.hbconnect.data.ScanHistoryStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HistoryAndBrowserTest {

    private static final String PAGE = "https://example.com/paint-care";
    private static final String CAMPAIGN = "arscanner://example.com/paints/spring.json?swatch=2";

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshCamera() {
        DMSCameraWrapper.nuke();
    }

    @Test
    public void historyListsTitlesAndOpensItems() {
        ScanHistoryStorage.addScanHistoryItem(new ScanHistoryItem("Paint care", PAGE), app);
        ScanHistoryStorage.addScanHistoryItem(new ScanHistoryItem("Spring", CAMPAIGN), app);
        // setup drives the activity through create, start and resume before the list is inspected.
        ActivityController<HomeViewPager> controller = Robolectric.buildActivity(HomeViewPager.class).setup();
        ListView list = controller.get().findViewById(R.id.listViewHistory);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Paint care", adapter.getItem(0));
        assertEquals("Spring", adapter.getItem(1));

        // Clicking the web entry must start the browser with its URL. Clicking the AR link entry
        // must start the AR scanner with the https form of the link, without its query.
        shadowOf(list).performItemClick(0);
        assertEquals(PAGE, Scans.nextStarted().getStringExtra("URL"));
        shadowOf(list).performItemClick(1);
        assertEquals("https://example.com/paints/spring.json", Scans.nextStarted().getStringExtra("CAMPAIGN_URL"));

        ScanHistoryStorage.addScanHistoryItem(new ScanHistoryItem("Third", PAGE), app);
        // After a third entry is stored, a pause and resume must show three rows, so the list is
        // expected to be reread on resume and not only at creation.
        controller.pause().resume();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void emptyHistorySetsNoAdapter() {
        HomeViewPager home = Robolectric.buildActivity(HomeViewPager.class).setup().get();
        // With nothing stored, the list must have no adapter at all, not an empty one.
        assertNull(((ListView) home.findViewById(R.id.listViewHistory)).getAdapter());
    }

    private WebView openBrowser(boolean addToHistory) {
        BrowserActivity.startBrowser(app, PAGE, R.drawable.close, addToHistory);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, Scans.nextStarted()).setup().get();
        WebView web = browser.findViewById(R.id.webView);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the client is called directly. It is called
        // twice to show that a second finished load adds no second entry.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        return web;
    }

    @Test
    public void browserAddsLoadedPageOfFreshScanToHistoryOnce() {
        openBrowser(true);
        assertEquals(1, ScanHistoryStorage.readScanHistoryItems(app).size());
        assertEquals(PAGE, ScanHistoryStorage.readScanHistoryItems(app).get(0).mURL);
    }

    @Test
    public void browserOpenedFromHistoryAddsNothingAndCloses() {
        // A view's context is the activity that built it, which hands the browser back to the
        // test.
        BrowserActivity browser = (BrowserActivity) openBrowser(false).getContext();
        assertTrue(ScanHistoryStorage.readScanHistoryItems(app).isEmpty());
        browser.findViewById(R.id.browser_close).performClick();
        assertTrue(browser.isFinishing());
    }
}
