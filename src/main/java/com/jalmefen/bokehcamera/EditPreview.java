/*
 * Shows the edited image and turns finger strokes into marks on the ImageUtils mask. onTouch maps
 * each touch from view coordinates to mask pixels, using the displayed bitmap's box from
 * getBitmapPositionInsideImageView. While the finger moves, drawMask(true) paints the path on a
 * fresh transparent bitmap shown in maskView. On lift, drawMask(false) paints it into the real
 * mask, hides maskView and runs the onMaskChanged callback. Touch handling starts only after
 * enableEdit, and imageUtils, maskView and the callback must be set before the first stroke.
 */
package com.jalmefen.bokehcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class EditPreview extends ImageView implements View.OnTouchListener {
    private ImageUtils imageUtils;
    private boolean draw;
    private Path drawPath;
    private Mode mode = Mode.FOREGROUND;
    private ImageView maskView;
    private Runnable onMaskChanged;

    public EditPreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * NONE makes drawMask return at once, so strokes are still tracked but neither shown nor
     * written.
     */
    enum Mode {
        NONE, FOREGROUND, BACKGROUND
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public ImageView getMaskView() {
        return maskView;
    }

    public void setMaskView(ImageView maskView) {
        this.maskView = maskView;
    }

    public void enableEdit() {
        setOnTouchListener(this);
    }

    public void onMaskChanged(Runnable onMaskChanged) {
        this.onMaskChanged = onMaskChanged;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Log.d("event", "" + motionEvent.getAction());
        int bitmapPosition[] = getBitmapPositionInsideImageView();
        Log.d("event", motionEvent.getAction() + " " + bitmapPosition[0] + " " + bitmapPosition[1]);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            draw = true;
            drawPath = new Path();
            Bitmap mask = imageUtils.getMask();
            // View point to mask pixel, traced: x 300, bitmap left 100, shown width 400, mask
            // width 800 gives (300-100)/400*800 = 400.
            drawPath.moveTo(((motionEvent.getX() - bitmapPosition[0]) / bitmapPosition[2] * mask.getWidth()), ((motionEvent.getY() - bitmapPosition[1]) / bitmapPosition[3] * mask.getHeight()));
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            drawMask(false);
            draw = false;
        } else if (draw) {
            Bitmap mask = imageUtils.getMask();
            drawPath.lineTo(((motionEvent.getX() - bitmapPosition[0]) / bitmapPosition[2] * mask.getWidth()), ((motionEvent.getY() - bitmapPosition[1]) / bitmapPosition[3] * mask.getHeight()));
            drawMask(true);
        } else {
            // Moves without a preceding down are not consumed.
            return false;
        }
        return true;
    }

    /**
     * Returns the bitmap position inside an imageView.
     *
     * @return int array with left, top, width and height of the bitmap position inside the imageView
     */
    public int[] getBitmapPositionInsideImageView() {
        int[] ret = new int[4];
        if (getDrawable() == null) {
            // With no drawable, left, top, width and height are all zero.
            return ret;
        }
        // Get image dimensions
        // Get image matrix values and place them in an array
        float[] f = new float[9];
        getImageMatrix().getValues(f);
        // Extract the scale values using the constants (if aspect ratio maintained, scaleX == scaleY)
        final float scaleX = f[Matrix.MSCALE_X];
        final float scaleY = f[Matrix.MSCALE_Y];
        // Get the drawable (could also get the bitmap behind the drawable and getWidth/getHeight)
        final Drawable d = getDrawable();
        final int origW = d.getIntrinsicWidth();
        final int origH = d.getIntrinsicHeight();
        // Calculate the actual dimensions
        final int actW = Math.round(origW * scaleX);
        final int actH = Math.round(origH * scaleY);
        ret[2] = actW;
        ret[3] = actH;
        // Get image position
        // We assume that the image is centered into ImageView
        int imgViewW = getWidth();
        int imgViewH = getHeight();
        // Assumes the image is centred: a 1080-wide view showing a 900-wide image gives left
        // (1080-900)/2 = 90.
        int top = (imgViewH - actH) / 2;
        int left = (imgViewW - actW) / 2;

        ret[0] = left;
        ret[1] = top;
        return ret;
    }

    private void drawMask(boolean preview) {
        if (mode == Mode.NONE) {
            return;
        }
        Bitmap mask = imageUtils.getMask();
        if (preview) {
            // The live stroke goes on a new transparent bitmap of the mask's size, so the real
            // mask is untouched until the finger lifts.
            mask = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint();
        if (preview) {
            paint.setColor(0x66ff0000);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (!preview) {
            // The commit draws a wide band and then a narrower core over it, with colours
            // 0xff020202/0xff000000 for background and 0xff030303/0xff010101 for foreground.
            // Widths are the diagonal over 8 and over 20: an 800x600 mask has diagonal 1000,
            // giving a 125 px band and a 50 px core.
            paint.setStrokeWidth((float) (Math.sqrt(mask.getWidth() * mask.getWidth() + mask.getHeight() * mask.getHeight()) / 8.));
            paint.setColor(mode == Mode.BACKGROUND ? 0xff020202 : 0xff030303);
            canvas.drawPath(drawPath, paint);
            paint.setColor(mode == Mode.BACKGROUND ? 0xff000000 : 0xff010101);
        }
        paint.setStrokeWidth((float) (Math.sqrt(mask.getWidth() * mask.getWidth() + mask.getHeight() * mask.getHeight()) / 20.));
        canvas.drawPath(drawPath, paint);
        if (preview) {
            maskView.setVisibility(VISIBLE);
            maskView.setImageBitmap(mask);
        } else {
            maskView.setVisibility(GONE);
            imageUtils.setMask(mask);
            onMaskChanged.run();
        }
    }

    public void setImageUtils(ImageUtils imageUtils) {
        this.imageUtils = imageUtils;
    }
}
