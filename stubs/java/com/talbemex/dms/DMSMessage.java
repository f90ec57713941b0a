// Stand-in for the Talbemex DMS SDK, which no registry serves: only what the app calls.
package com.talbemex.dms;

/** One detection: the value read (a barcode's digits, a QR code's text, a watermark's id). */
public class DMSMessage {

    private final Payload mPayload;

    public DMSMessage(String value) {
        mPayload = new Payload(value);
    }

    public Payload getPayload() {
        return mPayload;
    }

    public static class Payload {

        private final String mValue;

        Payload(String value) {
            mValue = value;
        }

        public String getPayloadForResolver() {
            return mValue;
        }
    }
}
