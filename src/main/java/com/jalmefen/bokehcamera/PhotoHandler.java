/*
 * Receives camera JPEG data, processes it off the UI thread with ImageUtils.processImage, writes
 * the result as a JPEG under DCIM and opens it in a viewer app. A progress dialog shown from the
 * constructor tracks processImage's progress and is closed in the write-error and success paths.
 * On success saveImage runs its onFinish callback after the viewer starts; on a write error it
 * runs it only when a preview exists. keepMask decides whether the photo reuses the shared
 * instance's mask or gets a fresh one.
 */
package com.jalmefen.bokehcamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoHandler implements Camera.PictureCallback {

    private final Activity activity;
    private final CameraPreview preview;
    private final ProgressDialog dialog;
    private final ImageUtils utils;
    private final boolean keepMask;

    /**
     * Shows the dialog at once, so it must be built on the UI thread. The dialog cannot be
     * cancelled by the user.
     */
    public PhotoHandler(Activity activity, CameraPreview preview, ImageUtils utils, boolean keepMask) {
        this.activity = activity;
        this.preview = preview;
        this.keepMask = keepMask;
        // Sharing the instance lets PREVIOUS mode reuse its mask. The copy keeps only the blur
        // strength, so it computes a new mask.
        if (keepMask) {
            this.utils = utils;
        } else {
            this.utils = new ImageUtils(utils);
        }
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(R.string.processing);
        dialog.setMessage(activity.getString(R.string.processingInfo));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.show();
        this.dialog = dialog;
    }

    @Override
    public void onPictureTaken(byte[] data, final Camera camera) {
        // The camera preview stays stopped while the photo is processed. onFinish restarts it and
        // calls preview.stop(false).
        camera.stopPreview();
        preview.stop(true);

        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        saveImage(bitmap, new Runnable() {
            @Override
            public void run() {
                camera.startPreview();
                preview.stop(false);
            }
        });
    }

    /**
     * Runs processing and the file write on a new thread. UI changes are posted to the main
     * looper.
     */
    public void saveImage(final Bitmap b, final Runnable onFinish) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                final Handler handler = new Handler(Looper.getMainLooper());

                File pictureFileDir = getDir();
                String format = "yyyy-MM-dd-HH-mm-ss";
                // Names have one-second resolution, so two saves in the same second share a file
                // name and the later one overwrites the first.
                String date = new SimpleDateFormat(format).format(new Date());
                final String filename = "Picture" + "-" + date + ".jpg";
                pictureFileDir.mkdirs();

                String s = pictureFileDir.getPath() + File.separator + filename;
                final File pictureFile = new File(s);
                // Full resolution (factor 1) and the slow, more thorough settings.
                Bitmap bitmap = utils.processImage(b, 1, true, keepMask ? ImageUtils.MaskMode.PREVIOUS : ImageUtils.MaskMode.INIT, new ImageUtils.Progress() {
                    @Override
                    public void onProgress(final int value) {
                        // Each progress value is posted because the dialog may only be changed on
                        // the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setProgress(value);
                            }
                        });
                    }
                });
                try {
                    FileOutputStream out = new FileOutputStream(pictureFile);
                    boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    out.close();
                    // compress reports a failed write, such as a full storage, by returning false.
                    if (!written)
                        throw new IOException("could not write " + pictureFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.writeError).replace("%1", pictureFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                            dialog.cancel();
                            // A capture gets its camera preview back. Without a preview, as on the
                            // edit screen, onFinish would close the screen, so it stays for a retry.
                            if (preview != null)
                                onFinish.run();
                        }
                    });
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        // FileProvider resolves this authority only if a provider is declared with
                        // the package name plus ".provider".
                        intent.setDataAndType(FileProvider.getUriForFile(activity,activity.getApplicationContext().getPackageName() + ".provider",pictureFile),"image/jpeg");

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Lets the viewer app read the file behind the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        try {

                            // Without an app that handles the intent the user is shown the saved
                            // path instead, and the code still reaches onFinish.
                            activity.startActivity(intent);
                        }
                        catch(Throwable e)
                        {
                            e.printStackTrace();
                            Toast.makeText(activity, activity.getString(R.string.noAppFound).replace("%1", pictureFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                        }
                        dialog.cancel();
                        // After a successful write onFinish always runs.
                        onFinish.run();
                    }
                });
            }
        };
        // MAX_PRIORITY only hints to the scheduler.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    private File getDir() {
        // Shared public photo folder, so the saved images are visible to other apps.
        File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        return new File(sdDir, "Bokeh Camera");
    }
}
