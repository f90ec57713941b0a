/*
 * Checks the home screen around its scan fragment. It covers preview start and camera release, the
 * help button, and how an SDK error and a camera that cannot be opened reach the user as dialogs.
 * It also covers refocusing as the device tilts. Private fields of the fragment and of
 * DMSSensorMgr are reached through ReflectionHelpers, and the main looper is run before dialogs
 * are read.
 */
package com.valrivia.hbconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.talbemex.DMSUtils.DMSSensorMgr;
import com.talbemex.dms.DMSIListener;
import com.talbemex.dms.DMSStatus;
import com.talbemex.dmsclient.DMSCameraWrapper;
import com.talbemex.dmsclient.custom.HowItWorksActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeViewPagerTest {

    @Before
    public void freshCamera() {
        DMSCameraWrapper.nuke();
    }

    /** The start: run alone, this opens the app under Robolectric. */
    @Test
    public void start() {
        // setup brings the activity to resumed, by which point the preview must be running on the
        // camera that the wrapper holds.
        ActivityController<HomeViewPager> controller = Robolectric.buildActivity(HomeViewPager.class).setup();
        HomeViewPager home = controller.get();
        assertNotNull(home.findViewById(R.id.cameraView));
        assertEquals(View.VISIBLE, home.findViewById(R.id.right_img).getVisibility());
        assertNotNull(home.findViewById(R.id.listViewHistory));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.circleDView).getVisibility());
        Camera camera = Scans.camera();
        assertTrue(shadowOf(camera).isPreviewing());

        // Destroying the activity must release the camera so that it can be opened again later.
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void helpOpensHowItWorks() {
        HomeViewPager home = Robolectric.buildActivity(HomeViewPager.class).setup().get();
        home.findViewById(R.id.right_img).performClick();
        assertEquals(HowItWorksActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sdkErrorShowsErrorDialog() {
        HomeViewPager home = Robolectric.buildActivity(HomeViewPager.class).setup().get();
        // The fragment's private watermarkListener is pulled out so the test can play the SDK
        // reporting an error.
        DMSIListener listener = ReflectionHelpers.getField(
                home.getFragmentManager().findFragmentById(R.id.container), "watermarkListener");
        listener.onError(DMSStatus.DMS_STATUS_CAMERA_ERROR);
        // The main looper is run so that any dialog posted by the listener is shown before the
        // latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("DMSIListener Error", shadowOf(dialog).getTitle().toString());
        assertEquals(DMSStatus.getStatusDescription(DMSStatus.DMS_STATUS_CAMERA_ERROR),
                shadowOf(dialog).getMessage().toString());
    }

    /** A camera that another app holds: every open fails. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void busyCameraShowsCameraDetectionOnTheActivity() {
        HomeViewPager home = Robolectric.buildActivity(HomeViewPager.class).setup().get();
        // The dialog must be shown on the home activity itself. An AlertDialog's context wraps the
        // activity that built it, so its base context is compared by identity.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> ((ContextWrapper) dialog.getContext()).getBaseContext() == home
                && "Camera Detection".equals(shadowOf((AlertDialog) dialog).getTitle().toString())));
    }

    @Test
    public void movingIntoAndOutOfFlatRefocusesCamera() {
        // Clearing the static _instance means no DMSSensorMgr kept from an earlier test is used
        // with this test's added sensor.
        ReflectionHelpers.setStaticField(DMSSensorMgr.class, "_instance", null);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        Robolectric.buildActivity(HomeViewPager.class).setup();
        Camera camera = Scans.camera();

        // Each orientation reading is sent in turn. refocused[i] states whether reading i must
        // lead to an autofocus request, and only the third reading is expected to leave focus
        // alone.
        float[][] moves = { { 180, -30, 45 }, { 0, 150, 0 }, { 10, 160, 0 }, { 200, -10, 5 } };
        boolean[] refocused = { true, true, false, true };
        for (int i = 0; i < moves.length; i++) {
            // Cancelling first clears the shadow's autofocus state, so each check sees only a
            // request caused by the current reading.
            camera.cancelAutoFocus();
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(orientation).setValues(moves[i]).setTimestamp(i + 1).build());
            assertEquals("move " + i, refocused[i], shadowOf(camera).hasRequestedAutoFocus());
        }
    }
}
