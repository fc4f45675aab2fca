/*
 * Lets the user refine and save a blurred version of one image, read from temp.jpg after a capture
 * or from a content Uri picked in the gallery. onCreate decodes and rotates the image, then every
 * change is processed by ImageUtils.processImage on a new background thread: INIT first, PREVIOUS
 * after blur or depth changes, UPDATE after a mask stroke. Each result is posted to the UI thread,
 * shown in EditPreview, and turns on drawing and the hidden edit controls and save button. Saving
 * hands the rotated original to PhotoHandler and finishes the activity from its callback.
 */
package com.jalmefen.bokehcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.jalmefen.bokehcamera.ImageUtils.MaskMode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.android.OpenCVLoader;

public class EditActivity extends Activity {
    private EditPreview preview;
    private Bitmap original;
    private View loading;
    private ImageUtils utils;

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        OpenCVLoader.initDebug();
        final CheckBox depthMapping = (CheckBox) findViewById(R.id.depthMapping);
        final SeekBar blurStrength = (SeekBar) findViewById(R.id.blurStrength);
        loading = findViewById(R.id.loading);
        utils = new ImageUtils();
        utils.setLocking(true);

        // Only captures send "blur"; gallery images keep the ImageUtils default.
        if (getIntent().hasExtra("blur")) {
            utils.setBlur(getIntent().getIntExtra("blur", 0));
        }

        // Neither intent sent by CameraActivity carries "depthMask", so in those cases the default
        // of true is used.
        utils.setDepthMask(getIntent().getBooleanExtra("depthMask", true));
        depthMapping.setChecked(utils.isDepthMask());
        depthMapping.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                utils.setDepthMask(b);
                updatePreview(MaskMode.PREVIOUS);
            }
        });

        blurStrength.setProgress(utils.getBlur());
        blurStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The value is stored on every move, but reprocessing waits until the thumb is
                // released, which avoids one run per tick.
                utils.setBlur(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updatePreview(MaskMode.PREVIOUS);
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        findViewById(R.id.save).setVisibility(View.GONE);
        findViewById(R.id.editLayout).setVisibility(View.GONE);
        preview = (EditPreview) findViewById(R.id.editPreview);
        preview.setImageUtils(utils);
        preview.setMaskView((ImageView) findViewById(R.id.liveMask));
        // EditPreview runs this after a finished stroke has been written into the mask; UPDATE
        // reprocesses using the edited mask.
        preview.onMaskChanged(new Runnable() {
            @Override
            public void run() {
                updatePreview(MaskMode.UPDATE);
            }
        });
        // EditPreview starts in FOREGROUND, so this call switches drawing off and dims both
        // buttons.
        setMode(EditPreview.Mode.NONE);
        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(EditPreview.Mode.FOREGROUND);
            }
        });
        findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(EditPreview.Mode.BACKGROUND);
            }
        });

        // The stream is closed by try-with-resources. A null or undecodable stream leaves original
        // null, and the activity finishes before any processing.
        try (InputStream stream = getStream()) {
            original = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (original == null) {
            // image could not be opened or decoded
            finish();
            return;
        }
        // Turns the image by the quarter turns sent by CameraActivity.
        original = rotate(original);
        preview.setImageBitmap(original);

        updatePreview(MaskMode.INIT);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private Bitmap rotate(Bitmap bitmap) {
        int degrees = 0;
        if (getIntent().hasExtra("orientation")) {
            int shift = getIntent().getIntExtra("orientation", 0);
            Log.d("orientation", "" + shift);
            // Example: an orientation of 1 gives 90 degrees; 0 or a missing extra returns the
            // bitmap unchanged. createBitmap is called with filtering on.
            degrees = shift * 90;
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            return bitmap;
        }
    }

    private void setMode(EditPreview.Mode mode) {
        // Pressing the button of the active mode again switches drawing off; for example, pressing
        // add while in FOREGROUND gives NONE.
        if (preview.getMode() == mode) {
            mode = EditPreview.Mode.NONE;
        }
        findViewById(R.id.add).setAlpha(mode == EditPreview.Mode.FOREGROUND ? 1f : .5f);
        findViewById(R.id.remove).setAlpha(mode == EditPreview.Mode.BACKGROUND ? 1f : .5f);
        preview.setMode(mode);
        if (mode == EditPreview.Mode.NONE) {
            return;
        }
        // The tip appears only when a drawing mode is switched on.
        Toast.makeText(this, getString(R.string.drawTip) + " " + getString(mode == EditPreview.Mode.FOREGROUND ? R.string.drawForeground : R.string.drawBackground), Toast.LENGTH_SHORT).show();
    }

    private void save() {
        new PhotoHandler(this, null, utils, true).saveImage(original, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private void updatePreview(final MaskMode maskMode) {
        loading.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                // Runs off the UI thread; only the posted Runnable touches views.
                final Bitmap bitmap = utils.processImage(original, 2, true, maskMode, new ImageUtils.Progress());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        preview.setImageBitmap(bitmap);
                        // Touch drawing is enabled once the first result is shown; later calls
                        // just set the same listener again.
                        preview.enableEdit();
                        loading.setVisibility(View.GONE);
                        findViewById(R.id.editLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.save).setVisibility(View.VISIBLE);
                    }
                });

            }
        }.start();
    }

    public InputStream getStream() {
        try {
            // The "camera" extra takes priority; gallery picks arrive without it, with a Uri in
            // EXTRA_STREAM.
            if (getIntent().hasExtra("camera")) {
                return openFileInput(CameraActivity.TEMP_JPG);
            }
            Uri imagePath = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            return getContentResolver().openInputStream(imagePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The activity is asked to finish and null is returned, so onCreate also finishes when
            // it gets no bitmap.
            finish();
        }
        return null;
    }
}
