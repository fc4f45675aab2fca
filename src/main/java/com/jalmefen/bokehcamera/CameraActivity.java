/*
 * Runs the camera screen. It asks for camera and storage permission, opens the front or back
 * camera into a CameraPreview, and hands captured or gallery-picked images to EditActivity. init
 * opens the camera in onResume and after permission is granted, and release frees it in onPause
 * and before a camera switch, so camera is non-null only between those calls. A capture writes the
 * JPEG privately as temp.jpg, then starts EditActivity with the current blur and the rotation
 * tracked by the orientation listener. The same ImageUtils instance is given to the preview, so
 * the seek bar changes the blur of the live preview frames.
 */
package com.jalmefen.bokehcamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

import org.opencv.android.OpenCVLoader;

public class CameraActivity extends Activity {

    /**
     * Request code for the gallery chooser; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int SELECT_IMAGE = 1;

    private static final String DEBUG_TAG = "MakePhotoActivity";

    /**
     * File name in the app's private files directory; EditActivity opens this same name when its
     * intent has the "camera" extra.
     */
    public static final String TEMP_JPG = "temp.jpg";
    /**
     * Compared against CameraInfo.facing in findCamera, where 0 is the back camera and 1 the
     * front; the switch button flips it between the two.
     */
    private int current = 0;
    /**
     * Set while a capture is in flight so repeated taps are ignored. It is cleared in the picture
     * callback, when takePicture throws, or when release drops the capture.
     */
    private boolean isTakingPicture = false;

    private CameraPreview preview;
    private Camera camera;
    private ImageUtils utils;
    private static final int REQUEST_PERMISSION = 0;
    private OrientationEventListener listener;
    /**
     * Quarter turns from 0 to 3, kept up to date by the orientation listener and sent to
     * EditActivity as the "orientation" extra.
     */
    private int rotation = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                // Both grants must succeed, in the order they were requested (camera, then
                // storage); a denial of either closes the activity.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("permissions", "init");
                    init();
                } else {
                    finish();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads OpenCV's native code before ImageUtils is created and used by the preview.
        OpenCVLoader.initDebug();
        utils = new ImageUtils();

        setContentView(R.layout.activity_main);
        findViewById(R.id.capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                capture();
            }
        });
        findViewById(R.id.switchCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                release();
                current = current == 0 ? 1 : 0;
                init();
            }
        });
        findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAbout();
            }
        });

        findViewById(R.id.openGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });

        // The camera screen runs without the depth mask; EditActivity sets it again from its own
        // intent.
        utils.setDepthMask(false);
        SeekBar blurStrength = (SeekBar) findViewById(R.id.blurStrength);
        blurStrength.setProgress(utils.getBlur());
        blurStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                utils.setBlur(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // On a first run the dialog's result calls init; until then the init from onResume does
        // nothing because permissions are still missing.
        if (requiresPermissions()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        }

        listener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Orientation is in degrees (0-359), or -1 when unknown. Traced: 0 gives (45/90)+1
                // = 1; 100 gives 145/90 = 1, +1 = 2; 300 gives 345/90 = 3, +1 = 4, %4 = 0; 330
                // gives 375/90 = 4, +1 = 5, %4 = 1; -1 gives 0+1 = 1.
                rotation = (((orientation + 45) / 90) + 1) % 4;
                Log.d("orientation", orientation + " = " + rotation);
            }
        };

        if (listener.canDetectOrientation()) {
            listener.enable();
        } else {
            // A null listener tells onDestroy there is nothing to disable.
            listener = null;
        }
    }

    private void openGallery() {
        Intent imageIntent = new Intent();
        imageIntent.setType("image/*");
        imageIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(
                Intent.createChooser(imageIntent, getString(R.string.gallery)),
                SELECT_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked content Uri goes under EXTRA_STREAM without the "camera" extra, so
        // EditActivity reads it through the content resolver.
        if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK) {
            if (data != null) {
                Intent intent = new Intent(this, EditActivity.class);
                intent.putExtra(Intent.EXTRA_STREAM, data.getData());
                startActivity(intent);
            }
        }
    }

    private boolean requiresPermissions() {
        return checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    private void showAbout() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.about);
        WebView aboutDialog = new WebView(this);
        aboutDialog.loadUrl("file:///android_asset/about.html");
        dialog.setView(aboutDialog);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        init();
    }

    public void init() {
        // The camera == null guard makes repeated calls harmless, for example onResume followed by
        // the permission result. The preview view is built and added to the layout once; later
        // opens only hand it the new camera.
        if (!requiresPermissions() && camera == null) {
            try {
                // findCamera gives -1 when no camera faces that way. Any failure to open lands in
                // the catch and shows a toast, and camera stays null so a later init can try
                // again.
                camera = Camera.open(findCamera(current));
                if (preview == null) {
                    preview = new CameraPreview(this, utils, (ImageView) findViewById(R.id.bitmapPreview));
                    preview.setCamera(camera);
                    ((FrameLayout) findViewById(R.id.preview)).addView(preview);
                    isTakingPicture = false;
                } else {
                    preview.setCamera(camera);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.cameraOpenFailed, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void capture() {
        // Also needs an open camera: with camera null, the call below throws, the catch shows the
        // failure toast and the flag is cleared.
        if (isTakingPicture) {
            return;
        }
        isTakingPicture = true;
        findViewById(R.id.saving).setVisibility(View.VISIBLE);
        try {
            // Only the JPEG callback is given; there are no shutter or raw callbacks.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] bytes, Camera camera) {
                    try {
                        // Each capture overwrites the previous temp.jpg, which is private to the
                        // app.
                        FileOutputStream out = openFileOutput(TEMP_JPG, MODE_PRIVATE);
                        try {
                            out.write(bytes);
                        } finally {
                            out.close();
                        }
                        Intent intent = new Intent(CameraActivity.this, EditActivity.class);
                        intent.putExtra("camera", true);
                        // EditActivity reads "blur" and "orientation"; the "camera" flag tells it
                        // to read temp.jpg.
                        intent.putExtra("blur", utils.getBlur());
                        intent.putExtra("orientation", rotation);
                        startActivity(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(CameraActivity.this, getString(R.string.writeError).replace("%1", TEMP_JPG), Toast.LENGTH_LONG).show();
                        // takePicture stopped the preview, and the screen stays, so it starts again.
                        camera.startPreview();
                    }
                    // Reached after both a successful save and an IOException, so the next tap can
                    // capture again.
                    isTakingPicture = false;
                    findViewById(R.id.saving).setVisibility(View.GONE);
                }
            });
        } catch (Throwable error) {
            error.printStackTrace();
            Toast.makeText(this, R.string.cameraFailed, Toast.LENGTH_LONG).show();
            isTakingPicture = false;
            findViewById(R.id.saving).setVisibility(View.GONE);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            // The listener is enabled only when orientation can be detected; otherwise it was set
            // to null in onCreate.
            listener.disable();
        }
    }

    /**
     * Returns the id of the first camera whose facing equals type, or -1 if there is none.
     */
    private int findCamera(int type) {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == type) {
                Log.d(DEBUG_TAG, "Camera found");
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    public void release() {
        if (camera != null) {
            // Preview and frame callback are stopped before release, so no frames arrive on a
            // released camera.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            // A released camera hands over no picture, so a capture in flight is dropped.
            isTakingPicture = false;
            findViewById(R.id.saving).setVisibility(View.GONE);
            // With no camera, CameraPreview's surfaceChanged returns early and its processing
            // thread only sleeps.
            preview.setCamera(null);
        }
    }
}
