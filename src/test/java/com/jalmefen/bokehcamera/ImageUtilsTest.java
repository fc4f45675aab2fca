/*
 * Tests ImageUtils processing modes on the generated scene. INIT segments the subject, PREVIOUS
 * keeps a stored mask or segments when there is none, and UPDATE refines a mask that has been
 * painted and set back. Each check measures the foreground share of mask regions or the sharpness
 * of results. A separate test enables locking and makes sure a failed call does not leave setMask
 * blocked. OpenCV is initialised before each test, and the test fails if that does not succeed.
 */
package com.jalmefen.bokehcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    /**
     * JUnit makes a new instance per test, so the stored mask carries over only between calls
     * within one test.
     */
    private final ImageUtils utils = new ImageUtils();

    @Before
    public void setUp() {
        assertTrue(OpenCVLoader.initDebug());
    }

    /** Share of the mask's pixels inside part that are labelled foreground. */
    private static double foreground(Bitmap mask, float[] part) {
        // Fractions become pixel bounds truncated toward zero; on a 400-wide mask, 0.05 to 0.15
        // gives columns 20 to 59. Masking with 1 counts labels with the low bit set, such as 1 and
        // 3. An empty region divides by zero and yields NaN.
        int left = (int) (part[0] * mask.getWidth()), right = (int) (part[2] * mask.getWidth());
        int top = (int) (part[1] * mask.getHeight()), bottom = (int) (part[3] * mask.getHeight());
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                count += mask.getPixel(x, y) & 1;
            }
        }
        return count / (double) ((right - left) * (bottom - top));
    }

    /** Paints part of the mask as foreground, as an Add stroke does. */
    private static void paintForeground(Bitmap mask, float[] part) {
        Paint foreground = new Paint();
        // Every colour channel is 1, so the low byte carries label 1, the same value
        // EditPreviewTest reads for a stroke's core.
        foreground.setColor(0xff010101);
        new Canvas(mask).drawRect(part[0] * mask.getWidth(), part[1] * mask.getHeight(),
                part[2] * mask.getWidth(), part[3] * mask.getHeight(), foreground);
    }

    private Bitmap process(Bitmap picture, ImageUtils.MaskMode mode) {
        return utils.processImage(picture, 2, true, mode, new ImageUtils.Progress());
    }

    @Test
    public void initSegmentsThenPreviousKeepsAndUpdateRefinesTheMask() {
        Bitmap scene = Pictures.scene();
        process(scene, ImageUtils.MaskMode.INIT);
        Bitmap mask = utils.getMask();
        // Tolerance 0.01: the subject must be almost wholly foreground and the background almost
        // wholly not.
        assertEquals(1, foreground(mask, Pictures.SUBJECT), 0.01);
        assertEquals(0, foreground(mask, Pictures.BACKGROUND), 0.01);

        Bitmap plain = Bitmap.createBitmap(Pictures.WIDTH, Pictures.HEIGHT, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.BLUE);
        // PREVIOUS on a plain blue picture must return an unchanged mask, showing the mask is not
        // recomputed from the new picture.
        process(plain, ImageUtils.MaskMode.PREVIOUS);
        assertTrue(mask.sameAs(utils.getMask()));

        float[] painted = {0.05f, 0.3f, 0.15f, 0.7f};
        paintForeground(mask, painted);
        utils.setMask(mask);
        // After UPDATE, the painted band must stay foreground beside the subject, while a
        // far-right region stays background.
        process(scene, ImageUtils.MaskMode.UPDATE);
        Bitmap updated = utils.getMask();
        assertEquals(1, foreground(updated, painted), 0.01);
        assertEquals(1, foreground(updated, Pictures.SUBJECT), 0.01);
        assertEquals(0, foreground(updated, new float[]{0.8f, 0.1f, 0.95f, 0.9f}), 0.01);
    }

    @Test
    public void previousWithoutAMaskSegments() {
        // With no stored mask, PREVIOUS must still segment and blur as INIT would.
        Bitmap result = process(Pictures.scene(), ImageUtils.MaskMode.PREVIOUS);

        assertEquals(1, foreground(utils.getMask(), Pictures.SUBJECT), 0.01);
        assertEquals(0, foreground(utils.getMask(), Pictures.BACKGROUND), 0.01);
        assertTrue(Pictures.sharp(result, Pictures.SUBJECT));
        assertTrue(Pictures.blurred(result, Pictures.BACKGROUND));
    }

    @Test
    public void updateAfterInitAndPreviousAfterSetMaskUseTheStoredMask() {
        Bitmap scene = Pictures.scene();
        process(scene, ImageUtils.MaskMode.INIT);
        process(scene, ImageUtils.MaskMode.UPDATE);
        Bitmap mask = utils.getMask();
        assertEquals(1, foreground(mask, Pictures.SUBJECT), 0.01);

        float[] painted = {0.05f, 0.3f, 0.15f, 0.7f};
        paintForeground(mask, painted);
        utils.setMask(mask);
        // PREVIOUS must use the mask just set, so the painted band comes out sharp.
        Bitmap result = process(scene, ImageUtils.MaskMode.PREVIOUS);

        assertTrue(Pictures.sharp(result, painted));
        assertTrue(Pictures.sharp(result, Pictures.SUBJECT));
    }

    @Test
    public void failedProcessingReleasesTheLock() throws Exception {
        utils.setLocking(true);
        try {
            // UPDATE with no stored mask is expected to throw NullPointerException while locking
            // is on.
            process(Pictures.scene(), ImageUtils.MaskMode.UPDATE);
            fail("UPDATE needs a stored mask");
        } catch (NullPointerException expected) {
        }

        // If the failed call left the lock held, setMask on another thread would block and still
        // be alive after the 10-second join.
        Thread other = new Thread(() -> utils.setMask(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        other.start();
        other.join(10000);
        assertFalse(other.isAlive());
    }
}
