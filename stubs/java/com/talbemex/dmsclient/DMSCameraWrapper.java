// Stand-in for the Talbemex DMS SDK's camera wrapper, which no registry serves: only what the app calls.
package com.talbemex.dmsclient;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

public class DMSCameraWrapper {

    private static final long FOCUS_INTERVAL_MS = 2000;
    private static DMSCameraWrapper sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Camera mCamera;

    /** Asks the open camera to focus again, every FOCUS_INTERVAL_MS. */
    private final Runnable mFocusTask = new Runnable() {
        @Override
        public void run() {
            if (mCamera != null) {
                mCamera.cancelAutoFocus();
                mCamera.autoFocus(null);
                mHandler.postDelayed(this, FOCUS_INTERVAL_MS);
            }
        }
    };

    /** The current wrapper, made on first use. */
    public static synchronized DMSCameraWrapper get() {
        if (sInstance == null) {
            sInstance = new DMSCameraWrapper();
        }
        return sInstance;
    }

    public static synchronized void nuke() {
        sInstance = null;
    }

    public Camera open() {
        if (mCamera == null) {
            mCamera = Camera.open();
        }
        return mCamera;
    }

    public void close() {
        KillToggleFocusTask();
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void turnOnTorch() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void turnOffTorch() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
        }
    }

    public boolean isTorchOn() {
        return mCamera != null
                && Camera.Parameters.FLASH_MODE_TORCH.equals(mCamera.getParameters().getFlashMode());
    }

    public void StartToggleFocusTask() {
        mFocusTask.run();
    }

    public void KillToggleFocusTask() {
        mHandler.removeCallbacks(mFocusTask);
        if (mCamera != null) {
            mCamera.cancelAutoFocus();
        }
    }
}
