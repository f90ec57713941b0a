// Stand-in for the Talbemex DMS SDK, which no registry serves: the status codes the stand-in uses.
package com.talbemex.dms;

public class DMSStatus {

    public static final int DMS_STATUS_OK = 0;
    public static final int DMS_STATUS_INVALID_READERS_CONFIG = 1;
    public static final int DMS_STATUS_CAMERA_ERROR = 2;
    public static final int DMS_STATUS_SESSION_ERROR = 3;

    public static String getStatusDescription(int status) {
        switch (status) {
            case DMS_STATUS_OK:
                return "OK";
            case DMS_STATUS_INVALID_READERS_CONFIG:
                return "The readers configuration is not valid JSON or names an unknown reader.";
            case DMS_STATUS_CAMERA_ERROR:
                return "The camera could not be opened.";
            case DMS_STATUS_SESSION_ERROR:
                return "A session needs loaded readers and a listener.";
            default:
                return "Unknown status " + status;
        }
    }
}
