/*
 * Exercises the camera screen under Robolectric by registering fake camera infos with addCameras,
 * building the activity through start, then driving it with clicks, main-looper idling and shadow
 * inspection. setUp writes a generated scene picture to a temporary file and publishes its path
 * under the ShadowPictureCamera.PICTURE_PROPERTY key. tearDown clears that key and takes down any
 * activity that was built. The private camera field is read by reflection. Frames are observed by
 * clearing the preview ImageView and idling for one frame period, and everything handed to the
 * edit screen is checked as extras on the next started intent.
 */
package com.jalmefen.bokehcamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.jalmefen.bokehcamera.host.ShadowPictureCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Robolectric's application; its shadow grants runtime permissions and its sensor service is
     * where orientationIsSentAsQuarterTurns registers the accelerometer.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start or directly by a test; it stays null if a test throws before building, which is
     * why tearDown checks it.
     */
    private ActivityController<CameraActivity> controller;
    /**
     * Written fresh for each test; it also serves as the gallery pick and as the raw bytes handed
     * to PhotoHandler.
     */
    private File picture;

    @Before
    public void setUp() throws Exception {
        // The TemporaryFolder rule deletes this file after the test, so the property below never
        // points at a picture from an earlier test while that test runs.
        picture = Pictures.write(Pictures.scene(), folder.newFile("scene.png"));
        System.setProperty(ShadowPictureCamera.PICTURE_PROPERTY, picture.getPath());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the rest of the lifecycle so the activity's own pause, stop and destroy
            // callbacks run before the next test.
            controller.pause().stop().destroy();
        }
        // Cleared so later tests or classes do not see a path whose file the TemporaryFolder rule
        // has already deleted.
        System.clearProperty(ShadowPictureCamera.PICTURE_PROPERTY);
    }

    /**
     * Camera ids are array positions: addCameras(BACK, FRONT) registers id 0 as back and id 1 as
     * front, which the switch test relies on when it expects id 1 to be opened. A test that never
     * calls this has no camera at all.
     */
    static void addCameras(int... facings) {
        for (int id = 0; id < facings.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[id];
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    private CameraActivity start() {
        // Permissions must be granted before setup so the creation and resume callbacks already
        // see them; deniedPermissionClosesTheScreen skips this step to get a permission request
        // instead.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        return controller.get();
    }

    /**
     * Returns whatever the activity's private field named camera holds, which may be null.
     * Renaming that field breaks every test that uses this helper.
     */
    private static Camera openCamera(CameraActivity activity) throws Exception {
        Field field = CameraActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }

    /**
     * Clearing the drawable first means a non-null result can only come from a frame delivered
     * during the idle. idleFor advances the clock by one frame period. If no frame arrives,
     * getDrawable is null and the cast chain throws NullPointerException.
     */
    private static Bitmap nextFrame(CameraActivity activity) {
        ImageView target = activity.findViewById(R.id.bitmapPreview);
        target.setImageDrawable(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ShadowPictureCamera.FRAME_MILLIS));
        return ((BitmapDrawable) target.getDrawable()).getBitmap();
    }

    /** Taps capture and lets the camera hand over the picture. */
    private static void capture(CameraActivity activity) {
        activity.findViewById(R.id.capture).performClick();
        // idle runs the tasks already posted, such as the picture callback, without advancing the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startOpensTheCameraIntoThePreview() throws Exception {
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraActivity activity = start();

        FrameLayout preview = activity.findViewById(R.id.preview);
        // Exactly one child is expected, and it must be the CameraPreview; a second open would add
        // a second child.
        assertEquals(1, preview.getChildCount());
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        assertTrue(shadowOf(openCamera(activity)).isPreviewing());
    }

    @Test
    public void deniedPermissionClosesTheScreen() {
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        // No permissions are granted here, so the activity must request them, with CAMERA first.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // One denied entry among the results is enough: the screen must finish without putting a
        // preview in place.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertTrue(activity.isFinishing());
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.preview)).getChildCount());
    }

    @Test
    public void framesShowTheSubjectSharpAndTheBackgroundBlurred() {
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraActivity activity = start();

        Bitmap shown = nextFrame(activity);

        // Shown frames are expected at 320 pixels wide, narrower than the 800-pixel picture that a
        // capture writes.
        assertEquals(320, shown.getWidth());
        assertTrue(Pictures.sharp(shown, Pictures.SUBJECT));
        assertTrue(Pictures.blurred(shown, Pictures.BACKGROUND));
    }

    @Test
    public void blurSliderChangesFramesAndCapture() throws Exception {
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraActivity activity = start();
        SeekBar blurStrength = activity.findViewById(R.id.blurStrength);
        // The default progress is 15, the same value captureWritesThePictureAndOpensTheEditScreen
        // expects in the blur extra.
        assertEquals(15, blurStrength.getProgress());

        blurStrength.setProgress(0);
        double weak = Pictures.sharpness(nextFrame(activity), Pictures.BACKGROUND);
        blurStrength.setProgress(90);
        double strong = Pictures.sharpness(nextFrame(activity), Pictures.BACKGROUND);
        capture(activity);

        // Raising the slider from 0 to 90 must at least halve background sharpness, and the
        // capture must carry the current progress of 90.
        assertTrue(strong < weak / 2);
        assertEquals(90, shadowOf(activity).getNextStartedActivity().getIntExtra("blur", -1));
    }

    @Test
    public void switchCameraReleasesTheOldAndOpensTheOtherFacing() throws Exception {
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        CameraActivity activity = start();
        Camera back = openCamera(activity);

        activity.findViewById(R.id.switchCamera).performClick();

        Camera front = openCamera(activity);
        // The old camera must be released before or while the front one opens, and the new one
        // must be previewing and still deliver frames.
        assertTrue(shadowOf(back).isReleased());
        assertNotSame(back, front);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isPreviewing());
        assertNotNull(nextFrame(activity));
    }

    @Test
    public void captureWritesThePictureAndOpensTheEditScreen() throws Exception {
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraActivity activity = start();

        capture(activity);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        // With no sensor events sent, orientation is 0 and blur is the default of 15.
        assertTrue(intent.getBooleanExtra("camera", false));
        assertEquals(15, intent.getIntExtra("blur", -1));
        assertEquals(0, intent.getIntExtra("orientation", -1));
        // The captured JPEG sits in the app's files directory under TEMP_JPG and decodes to
        // 800x600, the scene picture's size.
        byte[] jpeg = Files.readAllBytes(new File(activity.getFilesDir(), CameraActivity.TEMP_JPG).toPath());
        Bitmap taken = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(800, taken.getWidth());
        assertEquals(600, taken.getHeight());
        assertEquals(View.GONE, activity.findViewById(R.id.saving).getVisibility());
    }

    @Test
    public void captureLostToAPauseCanBeTakenAgain() {
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraActivity activity = start();

        // The click is not followed by idle, so the picture callback is still pending when the
        // activity pauses. After resume, the saving indicator must be hidden and a normal capture
        // must still reach the edit screen.
        activity.findViewById(R.id.capture).performClick();
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.saving).getVisibility());
        capture(activity);

        assertEquals(EditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedSaveOfACaptureRestartsThePreview() throws Exception {
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraActivity activity = start();
        // Public storage points at the temporary root, and a plain file is written where the save
        // folder DCIM/"Bokeh Camera" would be, so that path cannot serve as a folder and saving
        // fails.
        ShadowEnvironment.setExternalStoragePublicDirectory(folder.getRoot().toPath());
        Files.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Bokeh Camera").toPath(), new byte[0]);
        Camera camera = openCamera(activity);
        CameraPreview preview = (CameraPreview) ((FrameLayout) activity.findViewById(R.id.preview)).getChildAt(0);

        // PhotoHandler is driven directly with the scene bytes, so only its failure path runs. The
        // dialog it shows is taken at once and waited on until dismissed, after which the camera
        // must be previewing again.
        new PhotoHandler(activity, preview, new ImageUtils(), false).onPictureTaken(Files.readAllBytes(picture.toPath()), camera);
        Dialog progress = ShadowDialog.getLatestDialog();
        Pictures.waitFor(() -> !progress.isShowing());

        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void captureWithoutCameraShowsCameraFailed() {
        // No camera info is registered, so opening fails and the cameraOpenFailed toast shows at
        // start.
        CameraActivity activity = start();
        assertEquals(activity.getString(R.string.cameraOpenFailed), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.capture).performClick();

        assertEquals(activity.getString(R.string.cameraFailed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.saving).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void previewAndPictureSizesFollowTheirRules() throws Exception {
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        // The parameters are set on the shadow camera for id 0 and the camera is released so the
        // activity can open it. The test relies on the activity's camera seeing these sizes and
        // focus modes.
        Camera camera = Camera.open(0);
        shadowOf(camera.getParameters()).addSupportedPreviewSize(580, 520);
        shadowOf(camera.getParameters()).addSupportedPreviewSize(1280, 720);
        shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        camera.release();

        Camera.Parameters parameters = openCamera(start()).getParameters();

        // From the configured sizes, the 580-wide preview size is expected, the picture stays 800
        // wide, and continuous-picture focus is chosen over auto.
        assertEquals(580, parameters.getPreviewSize().width);
        assertEquals(800, parameters.getPictureSize().width);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
    }

    @Test
    public void orientationIsSentAsQuarterTurns() throws Exception {
        // The accelerometer must be registered before start so the activity can find it when it
        // sets up its listener.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraActivity activity = start();

        // Pairs of {device angle in degrees, expected quarter turns}. Each angle maps to the
        // nearest multiple of 90, plus one turn, modulo 4: 0→1, 100→2, 200→3, 290→0, and 350 wraps
        // to 1 like 0.
        int[][] turns = {{0, 1}, {100, 2}, {200, 3}, {290, 0}, {350, 1}};
        for (int[] turn : turns) {
            double angle = Math.toRadians(90 - turn[0]);
            // Gravity for the given angle. At 0°, the radian angle is 90°, giving (0, 9.8, 0),
            // with gravity straight down the y axis. At 100°, it is -10°, giving about (-9.65,
            // -1.70, 0).
            float[] gravity = {(float) -Math.cos(angle) * 9.8f, (float) Math.sin(angle) * 9.8f, 0};
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
            capture(activity);
            // Each capture starts one intent, and getNextStartedActivity consumes it, so every
            // pass reads its own orientation.
            assertEquals("at " + turn[0], turn[1], shadowOf(activity).getNextStartedActivity().getIntExtra("orientation", -1));
        }
    }

    @Test
    public void galleryPickOpensTheEditScreenWithTheStream() {
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraActivity activity = start();

        activity.findViewById(R.id.openGallery).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The content request is wrapped in a chooser; the inner intent asks for any image type.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A cancelled result must start nothing. An OK result must pass the picked URI on to the
        // edit screen as EXTRA_STREAM.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Uri picked = Uri.fromFile(picture);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(picked, edit.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aboutShowsTheAboutPage() throws Exception {
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraActivity activity = start();

        activity.findViewById(R.id.about).performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.about), shadowOf(dialog).getTitle().toString());
        WebView page = (WebView) shadowOf(dialog).getView();
        // The about dialog's WebView loads about.html from the app's assets, and that asset must
        // contain the app name.
        assertEquals("file:///android_asset/about.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream asset = activity.getAssets().open("about.html")) {
            assertTrue(new String(asset.readAllBytes()).contains("Bokeh Camera"));
        }
    }
}
