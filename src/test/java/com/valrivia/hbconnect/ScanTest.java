/*
 * Drives whole scans through the home screen's fragment and checks which activity starts, the
 * vibration, the history and the back-press flag. Scans.feed draws a code into a preview frame and
 * runs the main looper before each check. Image watermarks are played by calling the fragment's
 * private listener directly. The time limit is tested by moving the fragment's private last
 * timestamp back.
 */
package com.valrivia.hbconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.talbemex.dms.DMSIListener;
import com.talbemex.dms.DMSMessage;
import com.talbemex.dmsclient.DMSCameraWrapper;
import com.valrivia.hbconnect.data.ScanHistoryItem;
import com.valrivia.hbconnect.data.ScanHistoryStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Scans through the fragment, as HomeViewPager shows it. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * The pattern a successful scan must vibrate with: no delay, then 100 ms on.
     */
    private static final long[] VIBRATION = { 0, 100 };

    private HomeViewPager home;

    @Before
    public void freshCamera() {
        DMSCameraWrapper.nuke();
    }

    private void launch(String imageProfile) {
        // commit stores the profile synchronously, so it is in place before the screen is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("image_profile", imageProfile).commit();
        launch();
    }

    private void launch() {
        home = Robolectric.buildActivity(HomeViewPager.class).setup().get();
    }

    private Fragment fragment() {
        return home.getFragmentManager().findFragmentById(R.id.container);
    }

    private long[] vibration() {
        // Robolectric's vibrator shadow keeps the last pattern played, or null when none was
        // played.
        return shadowOf((Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    private List<ScanHistoryItem> history() {
        return ScanHistoryStorage.readScanHistoryItems(home);
    }

    @Test
    public void qrCodeOfWebPageOpensBrowser() throws Exception {
        launch();
        Scans.feed(BarcodeFormat.QR_CODE, "https://example.com/offer");
        Intent browser = Scans.nextStarted();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
        assertEquals("https://example.com/offer",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertArrayEquals(VIBRATION, vibration());
    }

    @Test
    public void qrCodeOfArCampaignOpensArScannerWithoutHistory() throws Exception {
        launch();
        Scans.feed(BarcodeFormat.QR_CODE, "arscanner://example.com/paints/spring.json?swatch=4");
        Intent ar = Scans.nextStarted();
        assertEquals(ARScanner.class.getName(), ar.getComponent().getClassName());
        // The AR link's scheme becomes https and its query is dropped, while the swatch number
        // from the query arrives as its own extra.
        assertEquals("https://example.com/paints/spring.json", ar.getStringExtra("CAMPAIGN_URL"));
        assertEquals(4, ar.getIntExtra("STARTING_SWATCH", -1));
        // Opening the AR scanner straight from a QR link must add nothing to history.
        assertTrue(history().isEmpty());
    }

    @Test
    public void frameWithoutCodeOpensNothing() throws Exception {
        launch();
        // A blank frame decodes to nothing, so no activity starts and no vibration is played.
        Scans.feed(null, null);
        assertNull(Scans.nextStarted());
        assertNull(vibration());
    }

    @Test
    public void barcodeOfArPayoffOpensArScannerAndAddsHistory() throws Exception {
        launch();
        // The AR barcode must put a titled entry into history, and the back-press flag must be
        // cleared again once the result opens.
        Scans.feed(BarcodeFormat.EAN_13, Scans.AR_BARCODE);
        Intent ar = Scans.nextStarted();
        assertEquals(ARScanner.class.getName(), ar.getComponent().getClassName());
        assertEquals(1, history().size());
        assertEquals("Spring paints in AR", history().get(0).mTitle);
        assertFalse(home.mIgnoreBackPress);
    }

    @Test
    public void idleProfileReadsNoFrame() throws Exception {
        // With the Idle profile even a valid barcode opens nothing.
        launch("Idle");
        Scans.feed(BarcodeFormat.EAN_13, Scans.AR_BARCODE);
        assertNull(Scans.nextStarted());
    }

    @Test
    public void imageWatermarkIsResolvedOnceAndBackIsIgnoredMeanwhile() {
        launch();
        DMSIListener listener = ReflectionHelpers.getField(fragment(), "watermarkListener");
        // The same watermark is reported twice and back is pressed before the looper runs. Back
        // must be ignored while a resolve is pending, and only one browser may start.
        listener.onImageWatermarkDetected(new DMSMessage(Scans.WEB_BARCODE));
        listener.onImageWatermarkDetected(new DMSMessage(Scans.WEB_BARCODE));
        home.onBackPressed();
        assertFalse(home.isFinishing());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BrowserActivity.class.getName(), Scans.nextStarted().getComponent().getClassName());
        assertNull(Scans.nextStarted());
    }

    @Test
    public void atMostOneResultOpensEachThreeSeconds() throws Exception {
        launch("High");
        Scans.feed(BarcodeFormat.QR_CODE, "https://example.com/first");
        Scans.nextStarted();
        // Clearing the vibrator shadow lets a later null pattern show that the second code caused
        // no vibration.
        ShadowVibrator.reset();

        Scans.feed(BarcodeFormat.QR_CODE, "https://example.com/second");
        assertNull(Scans.nextStarted());
        assertNull(vibration());

        long last = ReflectionHelpers.getField(fragment(), "last");
        // Moving last back by 3001 ms puts the next scan just past the three-second gap, so the
        // third code opens.
        ReflectionHelpers.setField(fragment(), "last", last - 3001);
        Scans.feed(BarcodeFormat.QR_CODE, "https://example.com/third");
        assertEquals("https://example.com/third", Scans.nextStarted().getStringExtra("URL"));
        assertArrayEquals(VIBRATION, vibration());
    }
}
