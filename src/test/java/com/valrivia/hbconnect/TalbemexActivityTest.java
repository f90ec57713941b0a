/*
 * Checks the standalone scan activity: the close button, the flash toggle, a QR scan that vibrates
 * and logs its URL, and the spinner's timing. A freshly built activity is made before each test.
 * The spinner checks let real time pass and then run the main looper.
 */
package com.valrivia.hbconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.talbemex.DMSUtils.DMSSpinnerView;
import com.talbemex.dmsclient.DMSCameraWrapper;
import com.valrivia.hbconnect.talbemex.TalbemexActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TalbemexActivityTest {

    private TalbemexActivity activity;

    @Before
    public void launch() {
        DMSCameraWrapper.nuke();
        activity = Robolectric.buildActivity(TalbemexActivity.class).setup().get();
    }

    @Test
    public void closeFinishes() {
        activity.findViewById(R.id.left_img).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flashTogglesTorch() {
        View flash = activity.findViewById(R.id.flash);
        flash.performClick();
        // Each click flips the torch, which is read back through the camera's parameters.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Scans.camera().getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Scans.camera().getParameters().getFlashMode());
    }

    @Test
    public void scannedQrCodeVibratesAndLogsUrl() throws Exception {
        Scans.feed(BarcodeFormat.QR_CODE, "https://example.com/offer");
        assertArrayEquals(new long[] { 0, 100 },
                shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        // On this screen the URL is only logged under the DMSDemo tag; no browser is opened.
        assertTrue(ShadowLog.getLogsForTag("DMSDemo").stream().anyMatch(
                log -> log.msg.equals("Should have started browser with URL: https://example.com/offer")));
    }

    private void waitAndRun(long millis) throws InterruptedException {
        // idle runs only main-looper work that is due, so real time must pass first.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void spinnerAnimatesUntilStoppedAfterItsMinimum() throws Exception {
        DMSSpinnerView spinner = activity.findViewById(R.id.circleDView);
        // Start, Stop and Start in quick succession must leave the spinner running, still visible
        // with a drawable after 1700 ms.
        spinner.Start();
        spinner.Stop();
        spinner.Start();
        waitAndRun(1700);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertNotNull(((ImageView) spinner).getDrawable());

        // After one Start and Stop, the spinner is still visible at 300 ms and hidden by 1700 ms,
        // so Stop takes effect only after a minimum showing time between those bounds.
        spinner.Start();
        spinner.Stop();
        waitAndRun(300);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        waitAndRun(1400);
        assertEquals(View.INVISIBLE, spinner.getVisibility());
    }
}
