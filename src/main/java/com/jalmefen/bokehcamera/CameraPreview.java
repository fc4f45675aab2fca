package com.jalmefen.bokehcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import java.util.Comparator;
import java.util.List;

/** A basic Camera preview class */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private ImageView mTarget;
    private final ImageUtils mUtils;

    /**
     * Swaps the camera and reconfigures at once. surfaceChanged ignores the format and size
     * arguments, so zeros are fine, and it returns early while the surface or camera is missing.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
        surfaceChanged(getHolder(), 0, 0, 0);
    }

    public CameraPreview(Context context, final ImageUtils utils, ImageView target) {
        super(context);
        mTarget = target;
        mUtils = utils;
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // deprecated setting
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Worker loop: it waits until the view is attached, then keeps running processImage with
        // MaskMode.INIT on the newest frame until detached. It sleeps 10 ms while stopped or
        // without a camera, and swallows errors so the loop keeps going.
        Thread processThread = new Thread() {
            @Override
            public void run() {
                while (!isAttachedToWindow()){};
                while (isAttachedToWindow()) {
                    try {
                        if (isStopped || mCamera == null) {
                            sleep(10);
                            continue;
                        }
                        if (lastBitmap != null) {
                            utils.processImage(lastBitmap, 2, false, ImageUtils.MaskMode.INIT, new ImageUtils.Progress());
                        }
                    } catch (Throwable t) {}
                }
            }
        };
        processThread.setPriority(Thread.MIN_PRIORITY);
        processThread.start();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            // Throws and is ignored if no camera is set yet; setCamera later starts the preview
            // through surfaceChanged.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Throwable e) {
        }
    }

    private boolean isStopped = false;

    public void stop(boolean stopped) {
        isStopped = stopped;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Orders sizes by pixel area, smallest first.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Stop the preview before resizing or reformatting it.

        if (mHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        if (mCamera == null)
            return;

        Log.d("surface", "changed");
        // stop preview before making changes
        try {
            mCamera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        // set preview and picture sizes, then start preview with new settings
        try {

            Camera.Parameters parameters;
            parameters = mCamera.getParameters();

            // preview size closest to 600x500 pixels
            Camera.Size size = null;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            // Picks the supported preview size whose area is nearest to 300000 pixels (600x500).
            // On a tie the earlier entry wins.
            int minDiff = Integer.MAX_VALUE;
            for (Camera.Size option : sizes) {

                int diff = Math.abs(option.width * option.height - 600 * 500);
                if (diff < minDiff) {
                    minDiff = diff;
                    size = option;
                }
            }

            // largest picture size
            Camera.Size sizeP = null;
            List<Camera.Size> sizesP = parameters.getSupportedPictureSizes();
            // Picks the largest supported picture area; on a tie the earlier entry wins.
            int maxDiff = 0;
            for (Camera.Size option : sizesP) {
                int diff =  Math.abs(option.width * option.height);
                if (diff > maxDiff) {
                    maxDiff = diff;
                    sizeP = option;
                }
            }


            // size or sizeP is null when its list is empty. That exception, and any rejection by
            // setParameters, lands in the catch and leaves the preview stopped. Continuous focus
            // is asked for only where the camera offers it, as setParameters refuses the rest.
            Log.d("size", size.width + "x" + size.height);
            parameters.setPreviewSize(size.width, size.height);
            parameters.setPictureSize(sizeP.width, sizeP.height);
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
                Log.d("size", "" + mCamera.getParameters().getPreviewSize().width);
            mCamera.setPreviewDisplay(mHolder);
            // Frames now also go to onPreviewFrame, which shows the processed image in mTarget.
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();

        } catch (Exception e){
            // ignore: camera could not be configured
        }
    }

    private Bitmap lastBitmap;
    private int count = 0;
    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
       // lastBitmap is also read by the worker thread. The preview size is read back from the
       // camera so the conversion uses the current frame dimensions.
       lastBitmap = ImageUtils.convertYuv(bytes, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height);
        Bitmap result = mUtils.processImage(lastBitmap, 2, false, ImageUtils.MaskMode.PREVIOUS, new ImageUtils.Progress());
        mTarget.setImageBitmap(result);
    }

}
