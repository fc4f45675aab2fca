/*
 * Stand-in for the camera device. It sees one picture, the image file named by the system
 * property "camera.picture". While the preview runs it hands that picture as NV21 frames at the
 * current preview size to the preview callback, every FRAME_MILLIS on the main looper, and
 * takePicture hands the picture as JPEG at the current picture size to the jpeg callback, later on
 * the main looper and not after release. Only cameras added with ShadowCamera.addCameraInfo can be
 * opened, and, as on a device, setParameters refuses a focus mode that the camera does not list
 * (Robolectric's cameras list only auto focus).
 */
package com.jalmefen.bokehcamera.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    public static final String PICTURE_PROPERTY = "camera.picture";
    public static final long FRAME_MILLIS = 100;

    @RealObject
    private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private byte[] frame;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            invokePreviewCallback(frame);
            handler.postDelayed(this, FRAME_MILLIS);
        }
    };

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Override
    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode())) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        handler.removeCallbacks(nextFrame);
        Bitmap picture = picture(camera.getParameters().getPreviewSize());
        if (picture != null) {
            frame = toNv21(picture);
            handler.postDelayed(nextFrame, FRAME_MILLIS);
        }
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        handler.removeCallbacks(nextFrame);
    }

    @Override
    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        Bitmap picture = picture(camera.getParameters().getPictureSize());
        if (picture == null || jpeg == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        super.takePicture(shutter, raw, null);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isReleased()) {
                    jpeg.onPictureTaken(out.toByteArray(), camera);
                }
            }
        });
    }

    /**
     * The picture cropped to the size's aspect ratio around its centre and scaled to the size, or
     * null when no readable picture is set.
     */
    private static Bitmap picture(Camera.Size size) {
        String path = System.getProperty(PICTURE_PROPERTY);
        Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
        if (source == null) {
            return null;
        }
        int width = source.getWidth(), height = source.getHeight();
        if ((long) width * size.height > (long) height * size.width) {
            width = (int) ((long) height * size.width / size.height);
        } else {
            height = (int) ((long) width * size.height / size.width);
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        return Bitmap.createScaledBitmap(cropped, size.width, size.height, true);
    }

    /**
     * Converts to NV21 with the BT.601 integer formulas: a full Y plane, then V and U interleaved
     * for each 2x2 block.
     */
    private static byte[] toNv21(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int r = (pixel >> 16) & 0xff, g = (pixel >> 8) & 0xff, b = pixel & 0xff;
                nv21[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    nv21[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
