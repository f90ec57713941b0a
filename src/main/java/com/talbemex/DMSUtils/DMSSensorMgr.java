/*
 * Tracks whether the device lies roughly flat, using the orientation sensor, and tells one
 * listener each time that state flips. A single shared instance is set up in two steps:
 * SetActivity and SetOrientationListener each call Init, which looks up the sensor manager and the
 * default orientation sensor only once both values are present. onResume and onPause then register
 * and unregister the instance for sensor events. onSensorChanged updates mStatus, which GetStatus
 * and IsHorizontal read.
 */
package com.talbemex.DMSUtils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class DMSSensorMgr implements SensorEventListener {

    /**
     * Created on the first _getInstance call and reused by every later call.
     */
    private static DMSSensorMgr _instance = null;
    private static final String TAG = "SensorMgr";
    /**
     * Held statically; Init reads it to reach the sensor service.
     */
    private static Activity mActivity = null;
    private static int ORIENT_SENSOR_TYPE = Sensor.TYPE_ORIENTATION;

    private SensorManager mSensorManager = null;
    private Sensor mOrientationSensor = null;

    /**
     * Keeps repeated onResume or onPause calls from registering or unregistering the listener
     * twice.
     */
    private boolean mRegistered = false;
    private ORIENTATION_STATUS mStatus = ORIENTATION_STATUS.UNKNOWN;
    private DMSOrientationChangedListener mOrientationListener = null;
    /**
     * Never changed in the shown code, so it stays true. If it were false, Init would never look
     * up a sensor and onResume would register nothing.
     */
    private boolean mDetectOrientationChanges = true;

    public enum ORIENTATION_STATUS {
        UNKNOWN,
        HORIZONTAL
    }

    private DMSSensorMgr() {
    }

    public static DMSSensorMgr _getInstance() {
        if (_instance == null) {
            _instance = new DMSSensorMgr();
        }

        return _instance;
    }

    public ORIENTATION_STATUS GetStatus() {
        return mStatus;
    }

    public boolean IsHorizontal() {
        return mStatus == ORIENTATION_STATUS.HORIZONTAL;
    }

    public void SetActivity(final Activity activity) {
        mActivity = activity;
        Init();
    }

    public void SetOrientationListener(final DMSOrientationChangedListener listener) {
        mOrientationListener = listener;
        Init();
    }

    private void Init() {
        try {
            // The lookup runs only once. After mOrientationSensor is set, later calls to
            // SetActivity or SetOrientationListener still store their values but leave the sensor
            // and manager as they were.
            if (mDetectOrientationChanges && mActivity != null && mOrientationListener != null && mOrientationSensor == null) {
                mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
                if (mSensorManager != null && HasSensor(ORIENT_SENSOR_TYPE)) {
                    mOrientationSensor = GetSensor(ORIENT_SENSOR_TYPE);
                }
            }
        } catch (Exception e) {
            DMSDebugLog.Write(TAG + ".Init", e);
        }
    }

    public void onResume() {
        // Registers only when Init has found a sensor. With no sensor, mRegistered stays false and
        // the call does nothing.
        if (!mRegistered) {
            if (mOrientationSensor != null) {
                mSensorManager.registerListener(this, mOrientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
                mRegistered = true;
            }
        }
    }

    public void onPause() {
        if (mRegistered) {
            if (mOrientationSensor != null) {
                mSensorManager.unregisterListener(this);
            }
            // Cleared even when no sensor was held, so the next onResume can register again.
            mRegistered = false;
        }
    }

    public boolean HasSensor(final int sensorType) {
        return GetSensor(sensorType) != null;
    }

    /**
     * Returns null when Init has not yet obtained a sensor manager or when the device has no
     * default sensor of that type.
     */
    public Sensor GetSensor(final int sensorType) {
        Sensor ret = null;
        if (mSensorManager != null) {
            if (mSensorManager.getDefaultSensor(sensorType) != null) {
                ret = mSensorManager.getDefaultSensor(sensorType);
            }
        }
        return ret;
    }

    /**
     * Both start at -1, so the first event's diffs are measured against -1: a first gamma of 10
     * gives gammaDiff 11. The diffs only appear in the log line and play no part in the flat test.
     */
    private float mPreviousGamma = -1, mPreviousBeta = -1;

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event != null && event.values != null) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ORIENTATION:
                        if (mOrientationListener != null) {
                            float[] f = event.values;
                            if (f.length == 3) {
                                // In an orientation event, index 1 is pitch and index 2 is roll,
                                // in degrees; the azimuth at index 0 is not used.
                                float gamma = f[2];
                                float beta = f[1];

                                int gammaDiff = (int) Math.abs(gamma - mPreviousGamma);
                                mPreviousGamma = gamma;
                                int betaDiff = (int) Math.abs(beta - mPreviousBeta);
                                mPreviousBeta = beta;

                                int iGamma = (int) Math.abs(gamma);
                                int iBeta = (int) Math.abs(beta);

                                boolean fireEvent = false;
                                // Truncation to int means 90.9 still counts as 90. For example,
                                // gamma 45 and beta -30 give 45 and 30, both within 90, so the
                                // device counts as flat; beta 150 (face down) does not.
                                boolean onItsBack = iGamma <= 90 && iBeta <= 90;

                                // The listener is called only on a change of state. Repeated flat
                                // readings while already HORIZONTAL, or repeated tilted readings
                                // while UNKNOWN, fire nothing.
                                if (onItsBack && mStatus != ORIENTATION_STATUS.HORIZONTAL) {
                                    mStatus = ORIENTATION_STATUS.HORIZONTAL;
                                    fireEvent = true;
                                } else if (!onItsBack && mStatus == ORIENTATION_STATUS.HORIZONTAL) {
                                    mStatus = ORIENTATION_STATUS.UNKNOWN;
                                    fireEvent = true;
                                }

                                if (fireEvent) {
                                    DMSDebugLog.Write(TAG + ".onSensorChanged:\r\n    status: " + mStatus.name() + "\r\n    gammaDiff: " + Integer.toString(gammaDiff) + "\r\n    betaDiff: " + Integer.toString(betaDiff));
                                    mOrientationListener.OrientationChangedEvent();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception is logged and that reading is dropped, so mStatus keeps whatever value
            // it held when the failure happened.
            DMSDebugLog.Write(TAG + ".onSensorChanged", e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
