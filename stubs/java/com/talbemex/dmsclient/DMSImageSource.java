// Stand-in for the Talbemex DMS SDK's camera source, which no registry serves: only what the app calls.
package com.talbemex.dmsclient;

import android.hardware.Camera;

import com.talbemex.dms.DMSManager;

/** Opens the camera through DMSCameraWrapper and hands each preview frame to the manager. */
public class DMSImageSource {

    /** False when the camera can't be opened. */
    public boolean start(final DMSManager manager) {
        final Camera camera;
        try {
            camera = DMSCameraWrapper.get().open();
        } catch (RuntimeException e) {
            return false;
        }
        final Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                manager.onImageFrame(data, size.width, size.height);
            }
        });
        camera.startPreview();
        return true;
    }

    public void stop() {
        DMSCameraWrapper.get().close();
    }
}
