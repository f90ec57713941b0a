// Stand-in for the Talbemex DMS SDK, which no registry serves: only what the app calls. Barcodes
// and QR codes are read with ZXing; image and audio watermarks need the maker's reader, which no
// package serves, so none is read.
package com.talbemex.dms;

import android.content.Context;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.talbemex.dmsclient.DMSImageSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DMSManager implements DMSIBase {

    private static final String TAG = "DMSManager";
    private static final List<String> KNOWN_READERS = Arrays.asList("ImageWatermark", "Barcode", "QRCode");
    private static DMSManager sInstance;

    private final MultiFormatReader mReader = new MultiFormatReader();
    private int mStatus = DMSStatus.DMS_STATUS_OK;
    private Set<String> mReaders;
    private DMS_PROFILES mProfile = DMS_PROFILES.LOW;
    private boolean mNewDetectionsOnly;
    private DMSIListener mListener;
    private DMSImageSource mImageSource;
    private int mFrameCount;
    private String mLastReported;

    public static synchronized DMSManager getInstance() {
        if (sInstance == null) {
            sInstance = new DMSManager();
        }
        return sInstance;
    }

    public boolean loadReadersConfigFromJSONString(String json) {
        mReaders = null;
        mStatus = DMSStatus.DMS_STATUS_INVALID_READERS_CONFIG;
        Set<String> readers = new HashSet<String>();
        try {
            JSONArray array = new JSONObject(json).getJSONArray("ImageReaders");
            for (int i = 0; i < array.length(); i++) {
                if (!KNOWN_READERS.contains(array.getString(i))) {
                    return false;
                }
                readers.add(array.getString(i));
            }
        } catch (JSONException e) {
            return false;
        }
        if (readers.contains("ImageWatermark")) {
            Log.w(TAG, "This stand-in has no image watermark reader: no watermark is read.");
        }
        mReaders = readers;
        mStatus = DMSStatus.DMS_STATUS_OK;
        return true;
    }

    public int getCurrentDMSStatus() {
        return mStatus;
    }

    public void setImageProfile(DMS_PROFILES profile) {
        mProfile = profile;
    }

    public void reportNewDetectionsOnly(boolean newOnly) {
        mNewDetectionsOnly = newOnly;
    }

    /** The audio source is never given here: the stand-in has none. */
    public boolean openSession(Context context, DMSIListener listener, DMSImageSource imageSource, Object audioSource) {
        if (mReaders == null || listener == null) {
            mStatus = DMSStatus.DMS_STATUS_SESSION_ERROR;
            return false;
        }
        mListener = listener;
        mImageSource = imageSource;
        mLastReported = null;
        return true;
    }

    public void startImageSource() {
        if (mImageSource == null) {
            return;
        }
        mFrameCount = 0;
        if (!mImageSource.start(this)) {
            mStatus = DMSStatus.DMS_STATUS_CAMERA_ERROR;
            mListener.onError(mStatus);
        }
    }

    public void stopImageSource() {
        if (mImageSource != null) {
            mImageSource.stop();
        }
    }

    public void stopAudioSource() {
        // no audio source: nothing to stop
    }

    public void closeSession() {
        mListener = null;
        mImageSource = null;
    }

    /** Reads one NV21 preview frame, as the image profile allows, and reports the code found. */
    public void onImageFrame(byte[] data, int width, int height) {
        int interval = mProfile == DMS_PROFILES.HIGH ? 1 : mProfile == DMS_PROFILES.MEDIUM ? 2 : 3;
        if (mListener == null || mProfile == DMS_PROFILES.IDLE || mFrameCount++ % interval != 0) {
            return;
        }
        Result result;
        try {
            result = mReader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
        } catch (NotFoundException e) {
            return;
        }
        boolean qr = result.getBarcodeFormat() == BarcodeFormat.QR_CODE;
        String value = result.getText();
        if (!mReaders.contains(qr ? "QRCode" : "Barcode") || (mNewDetectionsOnly && value.equals(mLastReported))) {
            return;
        }
        mLastReported = value;
        if (qr) {
            mListener.onImageQRCodeDetected(new DMSMessage(value));
        } else {
            mListener.onImageBarcodeDetected(new DMSMessage(value));
        }
    }
}
