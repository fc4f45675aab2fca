/*
 * Checks that a touch stroke on the edit preview is painted into the ImageUtils mask at the
 * touched image position, scaled to the mask's resolution, and that the mask view and change
 * listener react. The setup order matters: the mask is set, utils and mask view are attached, the
 * listener is registered and the image is set, all before measure, layout and enableEdit. The mask
 * is 200x150, half the 400x300 image, so view point (100, 180) becomes image point (100, 80) and
 * mask point (50, 40).
 */
package com.jalmefen.bokehcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditPreviewTest {

    @Test
    public void strokeIsPaintedWhereTheShownImageIsTouched() {
        OpenCVLoader.initDebug();
        Context context = RuntimeEnvironment.getApplication();
        ImageUtils utils = new ImageUtils();
        utils.setMask(Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888));
        EditPreview preview = new EditPreview(context, null);
        preview.setImageUtils(utils);
        ImageView maskView = new ImageView(context);
        preview.setMaskView(maskView);
        boolean[] changed = {false};
        preview.onMaskChanged(() -> changed[0] = true);
        // A 400x300 image in a 400x500 view is shown unscaled, 100 pixels from the top.
        preview.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        preview.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        preview.layout(0, 0, 400, 500);
        preview.enableEdit();

        EditActivityTest.touch(preview, MotionEvent.ACTION_DOWN, 100, 180);
        EditActivityTest.touch(preview, MotionEvent.ACTION_MOVE, 300, 180);
        // The mask view is shown while a stroke is in progress, and hidden again after ACTION_UP.
        assertEquals(View.VISIBLE, maskView.getVisibility());
        EditActivityTest.touch(preview, MotionEvent.ACTION_UP, 300, 180);

        assertTrue(changed[0]);
        assertEquals(View.GONE, maskView.getVisibility());
        // The stroke runs along mask row 40 from column 50 to 150: the core is labelled sure
        // foreground (1), the band around it probable foreground (3), the rest is untouched.
        Bitmap mask = utils.getMask();
        // The low byte of each pixel holds the label. Row 52 is 12 rows below the stroke, inside
        // the band; row 70 is 30 below, and column 20 lies left of the stroke's start at 50.
        assertEquals(1, mask.getPixel(100, 40) & 0xff);
        assertEquals(3, mask.getPixel(100, 52) & 0xff);
        assertEquals(0, mask.getPixel(100, 70) & 0xff);
        assertEquals(0, mask.getPixel(20, 40) & 0xff);
    }
}
