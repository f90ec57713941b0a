// Stand-in for the Talbemex DMS SDK, which no registry serves: only what the app calls.
package com.talbemex.dms;

public interface DMSIListener {

    void onStatus(int status);

    void onError(int status);

    void onWarning(int status);

    void onAudioWatermarkDetected(DMSMessage detection);

    void onImageWatermarkDetected(DMSMessage detection);

    void onImageBarcodeDetected(DMSMessage detection);

    void onImageQRCodeDetected(DMSMessage detection);
}
