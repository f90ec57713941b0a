/*
 * Runs a full-screen camera scanning screen. onCreate wires the close, help and torch buttons,
 * starts a payoff listener, loads the reader configuration into the shared DMS manager and opens a
 * session fed by an image source. Detections arrive in watermarkListener, which shows the spinner
 * and hands each payload to a resolver. A resolved result comes back as a string array of action
 * code and URL and ends in postResolve, which vibrates and logs the URL. The sensor manager
 * follows the pause and resume lifecycle and reports orientation changes, which restart camera
 * focusing, while onDestroy undoes the setup and clears the static activity and context
 * references.
 */
package com.valrivia.hbconnect.talbemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talbemex.DMSUtils.DMSDebugLog;
import com.talbemex.DMSUtils.DMSOrientationChangedListener;
import com.talbemex.DMSUtils.DMSSensorMgr;
import com.talbemex.DMSUtils.DMSSpinnerView;
import com.talbemex.dms.DMSIBase.DMS_PROFILES;
import com.talbemex.dms.DMSIListener;
import com.talbemex.dms.DMSManager;
import com.talbemex.dms.DMSMessage;
import com.talbemex.dms.DMSStatus;
import com.talbemex.dms.resolver.ResolveResult;
import com.talbemex.dmsclient.DMSCameraWrapper;
import com.talbemex.dmsclient.DMSImageSource;
import com.talbemex.dmsclient.DMSPayoffListener;
import com.talbemex.dmsclient.DMSSurfaceView;
import com.talbemex.dmsclient.custom.DMSMessageUtils;
import com.talbemex.dmsclient.custom.DMSResolver;
import com.talbemex.dmsclient.custom.HowItWorksActivity;
import com.talbemex.dmsclient.custom.ICallback;
import com.valrivia.hbconnect.R;

/**
 * Implements the orientation listener so that the sensor manager registered in onCreate can call
 * OrientationChangedEvent.
 */
@SuppressLint( { "DefaultLocale", "NewApi" })
public class TalbemexActivity extends Activity implements DMSOrientationChangedListener {

    // Set in onCreate and cleared in onDestroy; the payoff listener and both resolvers take it as
    // their context.
    private static Context mContext = null;
    // Used as the owner of every error, warning and info dialog, so those dialogs need onCreate to
    // have run first.
    public static Activity mActivity = null;
    private Vibrator vib;

    private DMSSurfaceView mSurfaceView = null;
    DMSManager dmsMgr = null;
    DMSImageSource imageSource = null;

    private DMSSpinnerView mSpinner = null;
    private DMSSensorMgr mSensorMgr = DMSSensorMgr._getInstance();

    // Time in milliseconds of the last vibration; starting at 0 means the first resolve always
    // passes the three-second check.
    private long last = 0;
    // Vibration pattern of 0 ms delay, then 100 ms on; postResolve passes a repeat index of -1, so
    // it plays once.
    private long[] pattern = new long[] { 0, 100 };

    private DMSPayoffListener mActionListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The debug log gets its context and name before the try block, so that any failure inside
        // setup can be written.
        DMSDebugLog._appContext = this;
        DMSDebugLog._appName = "DMSDemo";
        DMSDebugLog.Write("DMSDemo.onCreate");

        try {
            super.onCreate(savedInstanceState);
            mActivity = this;
            // requestWindowFeature must come before setContentView, because Android rejects
            // feature requests once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.talbemex);
            // The dialog does not stop the rest of setup; the activity finishes only when OK is
            // tapped.
            if (!this.deviceHasCamera()) {
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle("Camera Detection")
                        .setMessage("No camera detected, aborting...")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        finish();
                                    }

                                }).create();
                alert.show();
            }

            ImageView closeBtn = findViewById(R.id.left_img);
            closeBtn.setImageResource(R.drawable.close);
            closeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            ImageView helpBtn = findViewById(R.id.right_img);
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setImageResource(R.drawable.help);

            helpBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent i = new Intent(TalbemexActivity.this,
                            HowItWorksActivity.class);
                    startActivity(i);
                }
            });

            ImageView flashBtn = findViewById(R.id.flash);
            flashBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    triggerFlash();

                }
            });
            // Held for postResolve, which is the only place that vibrates.
            vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

            mSurfaceView = findViewById(com.valrivia.hbconnect.talbemex.R.id.cameraView);
            mContext = this;

            mSpinner = findViewById(com.valrivia.hbconnect.talbemex.R.id.circleDView);

            if (mSpinner != null) {
                mSpinner.bringToFront();
                mSpinner.Hide();
            }

            // For a standard payoff, the listener resolves the watermark asynchronously; the
            // callback receives a String array whose element 0 is the action code and element 1
            // the URL.
            mActionListener = new DMSPayoffListener(mContext) {

                @Override
                public void onStandardPayoffResolved(ResolveResult resolveObject) {
                    new DMSResolver().resolveWatermark(mContext, resolveObject,
                            new ICallback() {

                                @Override
                                public void call(Object data) {

                                    // The cast and both array reads sit inside this try, so a
                                    // wrong type or a short array is logged instead of escaping
                                    // the callback.
                                    try {
                                        final String[] URIs = (String[]) data;

                                        mSurfaceView.setReadingState();
                                        // Only this standard path reports the action code back
                                        // through the resolver; the QR path skips reporting.
                                        mActionListener.getResolver()
                                                .reportAction(URIs[0]);
                                        postResolve(URIs[0], URIs[1]);

                                    } catch (Exception e) {
                                        DMSDebugLog.Write(
                                                "DMSDemo.resolveStandard", e);
                                    }
                                }
                            });
                    // Runs as soon as resolveWatermark returns, not from inside its callback.
                    hideSpinner();
                }
            };

            // Starts the listener with a name and key taken from string resources.
            mActionListener.start(this, getString(R.string.talbemex_name),
                    getString(R.string.talbemex_key));

            dmsMgr = DMSManager.getInstance();
            String configJson = getResources()
                    .getString(com.valrivia.hbconnect.talbemex.R.string.DMSReadersConfig);

            // If loading fails, no session is opened, no sensor listener is set, and the dialog
            // shows the manager's current status.
            boolean success = dmsMgr.loadReadersConfigFromJSONString(configJson);

            if (success) {

                imageSource = new DMSImageSource();
                // The profile and the new-detections-only flag are set before openSession, so the
                // session starts with them.
                dmsMgr.setImageProfile(getProfile());
                dmsMgr.reportNewDetectionsOnly(true);

                if (!dmsMgr.openSession(mContext, watermarkListener,
                        imageSource, null)) {
                    DMSMessageUtils
                            .ShowError(mActivity, "Open Session Error",
                                    "Failed to open a DMS session.");
                } else {
                    // Only the image source is started here, although onDestroy stops both the
                    // image and audio sources.
                    dmsMgr.startImageSource();
                }

                mSensorMgr.SetActivity(this);
                mSensorMgr.SetOrientationListener(this);

            } else {
                DMSMessageUtils.ShowError(mActivity,
                        "Invalid configuration or Missing Library",
                        DMSStatus.getStatusDescription(dmsMgr
                                .getCurrentDMSStatus()));
            }
        } catch (Exception e) {
            // Any exception during setup is logged and swallowed, which can leave later fields
            // unassigned; onDestroy checks the two it tears down.
            DMSDebugLog.Write("DMSDemo.onCreate", e);
        }
    }

    // Audio, image watermark and barcode detections all go through the payoff listener's resolver,
    // while QR codes use a separate resolver. Status, error and warning codes become dialogs on
    // mActivity.
    private DMSIListener watermarkListener = new DMSIListener() {

        @Override
        public void onStatus(int cd) {
            DMSMessageUtils.ShowInfo(mActivity, "DMSIListener Status",
                    DMSStatus.getStatusDescription(cd));
        }

        @Override
        public void onAudioWatermarkDetected(DMSMessage message) {
            // A null message is ignored, and the spinner is not started.
            if (message == null)
                return;
            DMSMessageUtils.LogDMSMessage(message);
            showSpinner();
            mActionListener.getResolver().resolve(
                    message.getPayload().getPayloadForResolver());
        }

        @Override
        public void onImageWatermarkDetected(DMSMessage message) {
            if (message == null)
                return;
            DMSMessageUtils.LogDMSMessage(message);
            showSpinner();
            mActionListener.getResolver().resolve(
                    message.getPayload().getPayloadForResolver());
        }

        @Override
        public void onImageBarcodeDetected(DMSMessage message) {
            if (message == null)
                return;
            DMSMessageUtils.LogDMSMessage(message);
            showSpinner();
            mActionListener.getResolver().resolve(
                    message.getPayload().getPayloadForResolver());
        }

        @Override
        public void onImageQRCodeDetected(DMSMessage message) {
            if (message == null)
                return;
            DMSMessageUtils.LogDMSMessage(message);
            showSpinner();
            // A QR code is resolved by a fresh resolver whose callback goes straight to
            // postResolve with the action code and URL.
            new DMSResolver().resolveQRCode(mContext, message,
                    new ICallback() {

                        @Override
                        public void call(Object data) {

                            final String[] URIs = (String[]) data;
                            postResolve(URIs[0], URIs[1]);
                        }

                    });
            // Like the standard path, this runs right after the resolve call returns.
            hideSpinner();
        }

        @Override
        public void onError(int cd) {
            DMSMessageUtils.ShowError(mActivity, "DMSIListener Error",
                    DMSStatus.getStatusDescription(cd));
        }

        @Override
        public void onWarning(int cd) {
            DMSMessageUtils.ShowWarning(mActivity, "DMSIListener Warning",
                    DMSStatus.getStatusDescription(cd));
        }

    };

    // Null checks let the screen work when the layout has no spinner view.
    private void showSpinner() {
        if (mSpinner != null) {
            mSpinner.Start();
        }
    }
    
    private void hideSpinner() {
        if (mSpinner != null) {
            mSpinner.Stop();
        }
    }

    // Vibrates at most once every 3 seconds
    private void postResolve(String actionCode, String url) {
        // Example: if last is 10000, a call at 12000 gives a difference of 2000, so nothing
        // happens and last stays 10000. A call at 13500 gives 3500, which is more than 3000, so it
        // vibrates and sets last to 13500. The URL is only written to the debug log.
        long current = System.currentTimeMillis();
        if ((current - last) > 3000) {
            vib.vibrate(pattern, -1);
            DMSDebugLog
                    .Write("Should have started browser with URL: " + url);
            last = current;
        }
    }

    // Toggles the torch from its current state; if no camera wrapper exists, the tap does nothing.
    private void triggerFlash() {
        DMSCameraWrapper cw = DMSCameraWrapper.get();
        if (cw != null) {
            if (isFlashOff()) {
                cw.turnOnTorch();
            } else {
                cw.turnOffTorch();
            }
        }
    }

    private boolean isFlashOff() {
    	return !DMSCameraWrapper.get().isTorchOn();
    }

    // Reads the image_profile preference, defaulting to "Low". "Low", "Medium" and "High" map to
    // their profiles, and "Idle" or any other value maps to IDLE. Because equals is
    // case-sensitive, "medium" also gives IDLE.
    private DMS_PROFILES getProfile() {
        String profile = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("image_profile", "Low");
        return profile.equals("Low") ? DMS_PROFILES.LOW : profile
                .equals("Medium") ? DMS_PROFILES.MEDIUM : profile
                .equals("High") ? DMS_PROFILES.HIGH : profile.equals("Idle")
                ? DMS_PROFILES.IDLE : DMS_PROFILES.IDLE;
    }

    // Probes for a camera by opening the default camera and releasing it at once. Camera.open
    // returns null when there is no back-facing camera, and the resulting NullPointerException is
    // a RuntimeException, so that case also returns false.
    private boolean deviceHasCamera() {
        boolean result = false;
        Camera camera;
        try {
            camera = Camera.open();
            camera.release();
            result = true;
        } catch (RuntimeException e) {
            DMSDebugLog.Write("DMSDemo.deviceHasCamera", e);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the sensor manager after the framework; onPause mirrors this by pausing it
        // before the framework.
        mSensorMgr.onResume();
    }

    @Override
    protected void onPause() {
        mSensorMgr.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in reverse of setup: stop the payoff listener, then both sources, then
        // close the session and let go of the sensor manager before the framework teardown. A
        // setup that failed part way may have left the listener or the manager unassigned.
        if (mActionListener != null) {
            mActionListener.stop(this);
        }
        if (dmsMgr != null) {
            dmsMgr.stopImageSource();
            dmsMgr.stopAudioSource();
            dmsMgr.closeSession();
        }
        // These run even when setup failed, so the sensor manager keeps no reference to a
        // destroyed activity.
        mSensorMgr.SetOrientationListener(null);
        mSensorMgr.SetActivity(null);
        // Clearing the static fields stops them from holding the destroyed activity; dialogs shown
        // after this get a null owner.
        mActivity = null;
        mContext = null;
        super.onDestroy();
    }
    @Override
    public void OrientationChangedEvent() {
        ForceFocus();
    }

    // Kills any running toggle-focus task before starting a new one, so each orientation change
    // restarts the focus cycle; nothing happens if there is no camera wrapper.
    private void ForceFocus() {
        DMSCameraWrapper cw = DMSCameraWrapper.get();
        if (cw != null) {
            cw.KillToggleFocusTask();
            cw.StartToggleFocusTask();
        }
    }
}
