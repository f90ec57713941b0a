/*
 * Helpers shared by the scan tests. They reach the camera that DMSCameraWrapper holds, push a
 * drawn preview frame through its preview callback, and take the next activity the application was
 * asked to start.
 */
package com.valrivia.hbconnect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.talbemex.dmsclient.DMSCameraWrapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Test helpers: feeds camera frames that hold a code drawn by ZXing's writers. */
final class Scans {

    static final String AR_BARCODE = "4006381333931";
    static final String WEB_BARCODE = "9780201379624";

    static Camera camera() {
        return ReflectionHelpers.getField(DMSCameraWrapper.get(), "mCamera");
    }

    /** A 640x480 NV21 preview frame, white, with the code (if any) drawn in black. */
    static void feed(BarcodeFormat format, String text) throws Exception {
        int w = 640, h = 480;
        // NV21 holds a full-size Y plane and then V/U at a quarter of that, 640*480*3/2 = 460800
        // bytes. A Y value of 255 is white and chroma 128 is neutral.
        byte[] data = new byte[w * h * 3 / 2];
        Arrays.fill(data, 0, w * h, (byte) 255);
        Arrays.fill(data, w * h, data.length, (byte) 128);
        if (text != null) {
            BitMatrix m = new MultiFormatWriter().encode(text, format, 400, 300);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    if (m.get(x, y)) {
                        // Only the Y plane is drawn. The offsets 120 and 90 centre a 400x300 code
                        // in the 640x480 frame, since (640-400)/2 = 120 and (480-300)/2 = 90.
                        data[(y + 90) * w + x + 120] = 0;
                    }
                }
            }
        }
        shadowOf(camera()).invokePreviewCallback(data);
        // Runs work posted while the frame was handled, so the caller checks the finished outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
