package com.jalmefen.bokehcamera;

import android.graphics.Bitmap;
import android.os.Looper;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test pictures: a subject of red and yellow checks in the middle, on a blue background crossed
 * by light lines, and measures of how sharp a part of a picture is.
 */
final class Pictures {
    static final int WIDTH = 1600, HEIGHT = 1200;
    /** Parts of a picture as fractions of its width and height: left, top, right, bottom. */
    static final float[] SUBJECT = {0.4f, 0.35f, 0.6f, 0.65f};
    static final float[] BACKGROUND = {0.04f, 0.1f, 0.22f, 0.9f};

    private Pictures() {
    }

    static Bitmap scene() {
        int[] pixels = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                boolean subject = x >= WIDTH / 4 && x < WIDTH * 3 / 4 && y >= HEIGHT / 6 && y < HEIGHT * 5 / 6;
                if (subject) {
                    pixels[y * WIDTH + x] = (x / 32 + y / 32) % 2 == 0 ? 0xffd03020 : 0xfff0d030;
                } else {
                    pixels[y * WIDTH + x] = x % 64 < 8 ? 0xff80c0ff : 0xff000000 | (0x30 + y * 40 / HEIGHT) << 8 | 0x90;
                }
            }
        }
        return Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    }

    static File write(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Mean squared difference of the green channel between horizontal neighbours inside part of
     * the bitmap, relative to the same measure on the scene at the bitmap's size: near 1 where the
     * picture is as sharp as the scene, near 0 where it is blurred flat.
     */
    static double sharpness(Bitmap bitmap, float[] part) {
        return edges(bitmap, part) / edges(reference(bitmap.getWidth()), part);
    }

    static boolean sharp(Bitmap bitmap, float[] part) {
        double sharpness = sharpness(bitmap, part);
        return sharpness > 0.5 && sharpness < 1.5;
    }

    static boolean blurred(Bitmap bitmap, float[] part) {
        return sharpness(bitmap, part) < 0.35;
    }

    /**
     * The scene at the given width as the app sees it: full size, or scaled to twice the width
     * and halved by pyrDown, as ImageUtils does.
     */
    private static Bitmap reference(int width) {
        if (width == WIDTH) {
            return scene();
        }
        Mat mat = new Mat();
        Utils.bitmapToMat(Bitmap.createScaledBitmap(scene(), 2 * width, 2 * width * HEIGHT / WIDTH, true), mat);
        Imgproc.pyrDown(mat, mat);
        Bitmap reference = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, reference);
        return reference;
    }

    private static double edges(Bitmap bitmap, float[] part) {
        int left = (int) (part[0] * bitmap.getWidth()), right = (int) (part[2] * bitmap.getWidth());
        int top = (int) (part[1] * bitmap.getHeight()), bottom = (int) (part[3] * bitmap.getHeight());
        double sum = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right - 1; x++) {
                int step = ((bitmap.getPixel(x, y) >> 8) & 0xff) - ((bitmap.getPixel(x + 1, y) >> 8) & 0xff);
                sum += step * step;
            }
        }
        return sum / ((bottom - top) * (right - left - 1));
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
