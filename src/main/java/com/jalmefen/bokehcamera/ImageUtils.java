/*
 * Turns camera frames into bitmaps and renders a shallow depth-of-field effect on photos.
 * processImage finds the subject with OpenCV GrabCut, seeded from the box around detected faces or
 * from a rectangle that covers nearly the whole frame. It keeps the 0/1 result in lastMask,
 * softens its edges and uses it to blend the sharp image over a box-blurred copy, or over several
 * blur layers chosen from a sharpness map. The mask is shared with getMask and setMask, and is
 * reused by later calls in PREVIOUS and UPDATE mode. All three methods take the lock only while
 * locking is true.
 */
package com.jalmefen.bokehcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.media.FaceDetector;
import android.media.Image;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageUtils {
    /**
     * INIT always computes a new mask from a rectangle. PREVIOUS reuses lastMask and computes one
     * only when none exists. UPDATE seeds GrabCut with lastMask, so it needs a mask from an
     * earlier call or from setMask.
     */
    public enum MaskMode {
        INIT, PREVIOUS, UPDATE
    }

    /**
     * Blur sizes as fractions of the output image's diagonal, so the effect looks the same at any
     * resolution; MASK_BLUR is always 1.25 times BACKGROUND_BLUR.
     */
    private double BACKGROUND_BLUR;
    private double MASK_BLUR;
    private boolean locking;
    /**
     * True picks the layered blur driven by createDepthMask; false uses one uniformly blurred
     * background.
     */
    private boolean depthMask = true;

    /**
     * Single-channel 8-bit labels, 1 for subject and 0 for background, at the size of
     * processImage's analysis copy.
     */
    private Mat lastMask;

    private ReentrantLock lock = new ReentrantLock();

    int test = 1;

    public ImageUtils() {
        setBlur(15);
    }

    /**
     * Copies only the blur strength; locking, depthMask and the mask start fresh.
     */
    public ImageUtils(ImageUtils other) {
        this.setBlur(other.getBlur());
    }

    public boolean isLocking() {
        return locking;
    }

    public void setLocking(boolean locking) {
        this.locking = locking;
    }


    /**
     * Gets the blur "intensity". Higher is more intense.
     */
    public int getBlur() {
        // Inverse of setBlur; the int cast truncates rather than rounds.
        return (int) (BACKGROUND_BLUR * 2000 - 7);
    }

    /**
     * Sets the blur "intensity". Higher is more intense.
     */
    public void setBlur(int blur) {
        // Example: blur 15 gives (15 + 7) / 2000 = 0.011 of the diagonal, and a mask blur of
        // 0.01375. On a 4000x3000 photo (diagonal 5000) that is a 55 px background box and a 68.75
        // px mask box.
        this.BACKGROUND_BLUR = (((double) blur) + 7) / 2000;
        MASK_BLUR = BACKGROUND_BLUR * 1.25;
    }

    public boolean isDepthMask() {
        return depthMask;
    }

    public void setDepthMask(boolean depthMask) {
        this.depthMask = depthMask;
    }

    /**
     * Packs the planes into NV21 order with imageToByteBuffer, then converts them to ARGB with the
     * RenderScript YUV intrinsic. A RenderScript context is created and destroyed on every call.
     */
    public static Bitmap yuvToBitmap(Context context, Image yuvImage) {
        ByteBuffer buffer = ImageUtils.imageToByteBuffer(yuvImage);


        RenderScript rs = RenderScript.create(context);
        Bitmap bitmap = Bitmap.createBitmap(yuvImage.getWidth(), yuvImage.getHeight(), Bitmap.Config.ARGB_8888);
        Allocation output = Allocation.createFromBitmap(rs, bitmap);

        // imageToByteBuffer writes through array() and never moves the position, so remaining() is
        // the whole buffer.
        Allocation allocationYuv = Allocation.createSized(rs, Element.U8(rs), buffer.remaining());
        allocationYuv.copyFrom(buffer.array());

        ScriptIntrinsicYuvToRGB yuvToRGB = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
        yuvToRGB.setInput(allocationYuv);
        yuvToRGB.forEach(output);
        output.copyTo(bitmap);
        allocationYuv.destroy();
        output.destroy();
        rs.destroy();
        return bitmap;
    }

    /**
     * A null strides argument means the rows are tightly packed, which is the layout
     * imageToByteBuffer and convertYuv callers must supply. Quality is 75.
     */
    private static byte[] NV21toJPEG(byte[] nv21, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        yuv.compressToJpeg(new Rect(0, 0, width, height), 75, out);
        return out.toByteArray();
    }

    /**
     * JPEG round trip through the NV21 path, then drops the leftmost pixel column, so the result
     * is one pixel narrower than the image.
     */
    public static Bitmap convertImageYUV(Image image) {
        byte[] v = NV21toJPEG(imageToByteBuffer(image).array(), image.getWidth(), image.getHeight());

        Bitmap original = BitmapFactory.decodeByteArray(v, 0, v.length);
        return Bitmap.createBitmap(original, 1, 0, original.getWidth() - 1, original.getHeight());
    }

    /**
     * data must be tightly packed NV21 of exactly width by height.
     */
    public static Bitmap convertYuv(byte[] data, int width, int height) {
        byte[] v = NV21toJPEG(data, width, height);

        return BitmapFactory.decodeByteArray(v, 0, v.length);
    }

    private static byte[] YUV_420_888toNV21(Image image) {

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();

        byte[] nv21 = new byte[ySize + uSize + vSize];
        //U and V are swapped
        yBuffer.get(nv21, 0, ySize);
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);

        return nv21;
    }

    /**
     * Copies the crop area of a YUV_420_888 image into packed NV21: the full Y plane, then V and U
     * bytes alternating. Row and pixel strides are dropped. The capacity comes from the full image
     * size at 12 bits per pixel, so a 640x480 frame gives 307200 Y bytes plus 153600 chroma bytes,
     * 460800 in all.
     */
    private static ByteBuffer imageToByteBuffer(final Image image) {
        final Rect crop = image.getCropRect();
        Log.d("image", crop.toShortString());
        final int width = crop.width();
        final int height = crop.height();

        final Image.Plane[] planes = image.getPlanes();
        final byte[] rowData = new byte[planes[0].getRowStride()];
        final int bufferSize = image.getWidth() * image.getHeight() *
                ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8;
        final ByteBuffer output = ByteBuffer.allocateDirect(bufferSize);

        int channelOffset = 0;
        int outputStride = 0;


        for (int plane = 0; plane < 3; ++plane) {

                // Plane 1 (U) goes to the odd offsets after the Y block and plane 2 (V) to the
                // even ones, starting at width*height, which gives NV21's V-then-U order.
                if (plane == 0) {
                    channelOffset = 0;
                    outputStride = 1;
                } else if (plane == 1) {
                    channelOffset = width * height + 1;
                    outputStride = 2;
                } else if (plane == 2) {
                    channelOffset = width * height;
                    outputStride = 2;
                }


            final ByteBuffer buffer = planes[plane].getBuffer();
            final int rowStride = planes[plane].getRowStride();
            final int pixelStride = planes[plane].getPixelStride();

            // Chroma planes are half the width and half the height, so the crop and sizes are
            // shifted right by one.
            final int shift = (plane == 0) ? 0 : 1;
            final int widthShifted = width >> shift;
            final int heightShifted = height >> shift;

            // Moves to the crop's top-left sample inside this plane.
            buffer.position(
                    rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift));

            for (int row = 0; row < heightShifted; ++row) {
                final int length;

                // Only a plane with no gaps between samples that also goes to contiguous output
                // can be copied one row in a single bulk read.
                if (pixelStride == 1 && outputStride == 1) {
                    length = widthShifted;
                    buffer.get(output.array(), channelOffset, length);
                    channelOffset += length;
                } else {
                    // Reads up to the last sample the row needs, not a full pixelStride*width.
                    // Example: 320 chroma samples at stride 2 read 639 bytes.
                    length = (widthShifted - 1) * pixelStride + 1;
                    buffer.get(rowData, 0, length);

                    for (int col = 0; col < widthShifted; ++col) {
                        output.array()[channelOffset] = rowData[col * pixelStride];
                        channelOffset += outputStride;
                    }
                }

                // Skips the rest of the row stride. This is not done after the last row, where the
                // buffer can end before a full stride.
                if (row < heightShifted - 1) {
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }

        return output;
    }


    private static Bitmap convertImage(Image image) {
        Image.Plane[] planes = image.getPlanes();
        if (planes[0].getBuffer() == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();

        int pixelStride = planes[0].getPixelStride();
        int rowPadding = planes[0].getRowStride() - pixelStride * width;

        byte[] bitmapSource = new byte[width * height * 4];
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        ByteBuffer clrBuf = planes[0].getBuffer();
        int byteIndex = 0;
        for (int i = 0; i < height; ++i) {

            for (int j = 0; j < width; ++j) {
                int alpha = clrBuf.get(byteIndex + 3) & 0xff;
                int red = (clrBuf.get(byteIndex)) & 0xff;
                int green = (clrBuf.get(byteIndex + 1)) & 0xff;
                int blue = clrBuf.get(byteIndex + 2) & 0xff;

                bitmap.setPixel(j, i, (alpha << 24) | (red << 16) | (green << 8) | blue);

                byteIndex += pixelStride;
            }

            byteIndex += rowPadding;
        }
        return bitmap;
    }

    /**
     * Receives rough percentages from processImage; the default does nothing.
     */
    public static class Progress {
        public void onProgress(int value) {}
    }

    /**
     * Works at two sizes. bg is the output resolution, and original is a smaller copy used for
     * face detection, GrabCut and the sharpness map. The mask is scaled back up to bg before
     * blending.
     */
    public Bitmap processImage(Bitmap b, int downScaleFactor, boolean slow, MaskMode mode, Progress progress) {
        if (locking)
            lock.lock();
        try {
            long startTime = System.currentTimeMillis();

            Mat source = new Mat();
            Utils.bitmapToMat(b, source);
            Mat bg = new Mat();
            Mat original = new Mat();
            Imgproc.cvtColor(source, bg, Imgproc.COLOR_RGBA2RGB);

            // Each pyrDown halves both dimensions, so a factor of 1 keeps full size and 3 gives a
            // quarter.
            for (int i = 1; i < downScaleFactor; i++)
                Imgproc.pyrDown(bg, bg);
            bg.copyTo(original);
            // Example: 4000x3000 halves to 2000x1500, then 1000x750, then 500x375 (187500 px),
            // where slow mode stops. Fast mode goes on to 250x188.
            while (original.width() * original.height() > (slow ? 200000 : 80000)) {
                Imgproc.pyrDown(original, original);
            }

            int filterPasses = slow ? 3 : 1;

            progress.onProgress(7);

            int width = original.width(), height = original.height();
            if (mode != ImageUtils.MaskMode.PREVIOUS || lastMask == null) {
                FaceDetector.Face[] faces = new FaceDetector.Face[20];

                // Android's FaceDetector only accepts RGB_565 bitmaps.
                Bitmap rgb565 = Bitmap.createBitmap(original.width(), original.height(), Bitmap.Config.RGB_565);
                Utils.matToBitmap(original, rgb565);

                FaceDetector detector = new FaceDetector(rgb565.getWidth(), rgb565.getHeight(), faces.length);
                int foundFaces = detector.findFaces(rgb565, faces);
                org.opencv.core.Rect faceRect = new org.opencv.core.Rect();
                // Without faces GrabCut gets a rectangle inset by 1% and at least one pixel.
                // Example for 500x375: x 5, y 4, width 490, height 368.
                faceRect.x = (int) Math.max(1, Math.round(width * 0.01));
                faceRect.y = (int) Math.max(1, Math.round(height * 0.01));
                faceRect.width = (int) Math.max(1, Math.round(width * 0.98));
                faceRect.height = (int) Math.max(1, Math.round(height * 0.98));
                if (foundFaces > 0) {
                    Log.d("faces", "found " + foundFaces + " faces!");
                    faceRect.x = -1;
                    faceRect.y = -1;
                    int x2 = -1, y2 = -1;
                    // The detector fills the array from the start, so the first null ends the
                    // found faces.
                    for (FaceDetector.Face f : faces) {
                        if (f == null)
                            break;
                        RectF r = getFaceRect(f);
                        if (faceRect.x == -1 || r.left < faceRect.x) {
                            faceRect.x = (int) r.left;
                        }
                        if (x2 == -1 || r.right > x2) {
                            x2 = (int) r.right;
                        }
                        if (faceRect.y == -1 || r.top < faceRect.y) {
                            faceRect.y = (int) r.top;
                        }
                        if (y2 == -1 || r.bottom > y2) {
                            y2 = (int) r.bottom;
                        }
                    }
                    // The rectangle becomes the union of all face boxes.
                    faceRect.width = x2 - faceRect.x;
                    faceRect.height = y2 - faceRect.y;

                    // Compound assignment casts back to int, so x of 100 becomes 99 while width
                    // plus 0.04 stays unchanged.
                    faceRect.x -= 0.04;
                    faceRect.y -= 0.04;
                    faceRect.width += 0.04;
                    faceRect.height += 0.04;

                    // Clamps the rectangle into the same 1% margin as the default one, and keeps
                    // its right and bottom edges inside the image.
                    if (faceRect.x < Math.max(1, Math.round(width * 0.01))) {
                        faceRect.x = (int) Math.max(1, Math.round(width * 0.01));
                    }
                    if (faceRect.y < Math.max(1, Math.round(height * 0.01))) {
                        faceRect.y = (int) Math.max(1, Math.round(height * 0.01));
                    }
                    faceRect.width = (int) Math.min(width - faceRect.x - 0.01, faceRect.width);
                    faceRect.height = (int) Math.min(height - faceRect.y - 0.01, faceRect.height);

                    Log.d("face rect", faceRect.toString());
                }

                // In rectangle mode GrabCut fills every label, so the new mask needs no initial
                // values.
                Mat mask = new Mat(original.height(), original.width(), CvType.CV_8U);

                if (mode == ImageUtils.MaskMode.UPDATE) {
                    lastMask.copyTo(mask);
                }
                startTime = System.currentTimeMillis();
                Mat bgdModel = new Mat();
                Mat fgdModel = new Mat();

                progress.onProgress(10);

                // Slow mode runs 5 iterations. UPDATE starts from the stored labels instead of the
                // rectangle.
                Imgproc.grabCut(original, mask, faceRect, bgdModel, fgdModel, slow ? 5 : 1, mode == MaskMode.UPDATE ? Imgproc.GC_INIT_WITH_MASK : Imgproc.GC_INIT_WITH_RECT);

                progress.onProgress(30);
                long grabTime = System.currentTimeMillis() - startTime;
                Log.d("process grab time", grabTime + "ms");

                // ANDing with 1 maps GrabCut's labels (0 background, 1 foreground, 2 probable
                // background, 3 probable foreground) to 1 for sure or probable subject and 0 for
                // the rest.
                Mat mask2 = new Mat(mask.height(), mask.width(), CvType.CV_8U);
                mask2.setTo(new Scalar(1));
                Core.bitwise_and(mask2, mask, mask);

                progress.onProgress(40);
                // Stored at the analysis size, not the output size. A filled copy replaces the
                // mask at once, as the live preview reads it from another thread.
                lastMask = mask.clone();
            }

            Mat realMask = new Mat();
            // Works on a copy so that lastMask keeps its 0/1 labels.
            lastMask.copyTo(realMask);
            Core.multiply(realMask, new Scalar(255), realMask);
            Imgproc.cvtColor(realMask, realMask, Imgproc.COLOR_GRAY2RGB);
            Imgproc.resize(realMask,realMask,bg.size());

            progress.onProgress(45);
            // Example: 4000x3000 gives 5000.
            double diagonalCanvas = Math.sqrt(bg.width() * bg.width() + bg.height() * bg.height());


            // Feathers the subject's edge so that it fades into the blurred background.
            BoxFilter(realMask, Math.max(1, diagonalCanvas * MASK_BLUR), filterPasses);

            progress.onProgress(50);
            realMask.convertTo(realMask, CvType.CV_32FC3);
            // Turns the mask into per-pixel weights from 0 to 1. maskInverse below holds 1 minus
            // that weight.
            Core.divide(realMask, new Scalar(255, 255, 255), realMask);

            progress.onProgress(60);

            Mat maskInverse = new Mat(realMask.height(), realMask.width(), realMask.type(), new Scalar(1,1,1));
            Core.subtract(maskInverse, realMask, maskInverse);

            Mat blurred = new Mat();
            bg.copyTo(blurred);

            // At least 2 px, so a very low setting still blurs visibly.
            double blurRadius = Math.max(2, diagonalCanvas * BACKGROUND_BLUR);
            // In depth mode, 4 passes give BoxFilterArray four layers, matching createDepthMask's
            // four levels.
            int blurPasses = depthMask ? 4 : filterPasses;



            Mat out = Mat.zeros(bg.height(), bg.width(), CvType.CV_32FC3);
            Mat imageComponent = new Mat();

            if (depthMask)
            {
                // The sharpness map is computed at analysis size and then resized to bg.
                Mat depthMask = createDepthMask(original, 4);
                List<Mat> blurredImages = BoxFilterArray(blurred, blurRadius, blurPasses);

                bg.convertTo(bg, CvType.CV_32FC3);
                // The sharp subject goes into out first. Each layer then adds its background
                // share.
                Core.multiply(bg,realMask,imageComponent);
                Core.add(out,imageComponent,out);

                Imgproc.resize(depthMask, depthMask, bg.size());

                int layerIndex = 0;

                // Each blur layer covers the background pixels whose depth level equals its index
                for (Mat layer : blurredImages)
                {
                    layer.convertTo(layer, CvType.CV_32FC3);

                    Mat mask = new Mat();
                    // compare gives 255 where the level matches; dividing by 255 turns that into
                    // 0/1.
                    Core.compare(depthMask,new Scalar(layerIndex),mask, Core.CMP_EQ);
                    Core.divide(mask,new Scalar(255),mask);
                    mask.convertTo(mask, CvType.CV_32FC3);

                    Imgproc.cvtColor(mask, mask, Imgproc.COLOR_GRAY2BGR);
                    // Blurs the 0/1 selection so that neighbouring layers cross-fade rather than
                    // meet at hard edges.
                    Imgproc.boxFilter(mask,mask,-1,new Size(blurRadius, blurRadius));

                    // Limits the layer to the background weight so that it does not cover the
                    // subject.
                    Core.multiply(mask,maskInverse,mask);

                    imageComponent = new Mat();

                    Core.multiply(mask,layer,imageComponent);
                    Core.add(out, imageComponent, out);
                    layerIndex++;
                }
            }
            else
            {
                BoxFilter(blurred, blurRadius, filterPasses);

                progress.onProgress(80);
                bg.convertTo(bg, CvType.CV_32FC3);
                blurred.convertTo(blurred, CvType.CV_32FC3);

                //Use realMask to overlay the actual subject onto the final image
                Mat realForeground = new Mat();    //The sharp foreground
                Mat realBackground = new Mat();    //The blurred background, using the inverse mask

                //Principle: Stackedbg = foreground + background
                Core.multiply(bg,realMask,realForeground);    //foreground of real image, with black bg
                Core.multiply(blurred,maskInverse,realBackground);    //Blurred * maskInverse

                progress.onProgress(90);
                //Combine the foreground and background
                Core.add(realForeground, realBackground, out);
                progress.onProgress(100);
            }
            // Converting to 8-bit rounds and clamps the blended float values to 0..255.
            out.convertTo(out, CvType.CV_8UC3);

            Bitmap mBitmap = Bitmap.createBitmap(out.width(), out.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(out, mBitmap);
            return mBitmap;
        } finally {
            // The lock is taken and released only when locking is on, also when processing throws.
            if (locking)
                lock.unlock();
        }
    }

    /**
     * Estimates a head box from the detector's eye midpoint: 3 eye distances wide and 4 tall.
     * Example: midpoint (100, 80) and distance 20 give left 70, right 130, top 40, bottom 120.
     */
    private RectF getFaceRect(FaceDetector.Face f) {
        RectF result = new RectF();
        PointF pf = new PointF();
        f.getMidPoint(pf);
        result.left = pf.x - f.eyesDistance() * 1.5f;
        result.right = pf.x + f.eyesDistance() * 1.5f;
        result.top = pf.y - f.eyesDistance() * 2;
        result.bottom = pf.y + f.eyesDistance() * 2;
        return result;
    }


    /**
     * Builds a sharpness map: a 7-aperture Laplacian scaled by 0.1, averaged over a box of
     * diagonal/30 (20 px for 500x375), then scaled so that levels run from 0 to division-1.
     * Example with division 4: a response of 128 becomes 1.51, stored as 2.
     */
    private Mat createDepthMask(Mat source, int division) {
        Mat result = new Mat();
        double diagonal = Math.sqrt(source.width()*source.width()+source.height()*source.height());
        int blurRadius = (int) Math.round(diagonal);

        Imgproc.cvtColor(source,result,Imgproc.COLOR_RGB2GRAY);
        Imgproc.Laplacian(result, result, -1, 7, 0.1, 0);

        Imgproc.boxFilter(result, result, -1, new Size(blurRadius / 30, blurRadius / 30));
        Core.multiply(result, new Scalar((double)(division-1) / 255), result);
        return result;
    }

    /**
     * Blurs in place with growing boxes blurRadius/times, ..., blurRadius/1, each at least 1.5.
     * Three passes of 60 use boxes of 20, 30 and 60.
     */
    private static void BoxFilter(Mat source, double blurRadius, int times) {
        for (int i = 0; i < times; i++) {
            double val = blurRadius / (times - i);
            if (val < 1.5)
                val = 1.5;
            Imgproc.boxFilter(source, source, 0, new Size(val, val));
        }
    }

    /**
     * Blurs in place times+3 times with boxes blurRadius/(times+3) up to blurRadius. It keeps
     * snapshots only after the first three passes, so it returns times layers. Each is inserted at
     * the front, so index 0 is the most blurred and pairs with depth level 0, the least sharp
     * areas.
     */
    private static List<Mat> BoxFilterArray(Mat source, double blurRadius, int times) {
        List<Mat> result = new ArrayList<>();
        for (int i = 0; i < times + 3; i++) {
            double val = blurRadius / Math.pow((times + 3) - i, 1);
            if (val < 1.5)
                val = 1.5;
            Imgproc.boxFilter(source, source, 0, new Size(val, val));
            if (i < 3)
                continue;
            Mat clone = new Mat();
            source.copyTo(clone);
            result.add(0, clone);
        }
        return result;
    }

    /**
     * Bitmap pixel values are the raw 0/1 labels, not 0/255. Without a mask it returns null
     * without taking the lock.
     */
    public Bitmap getMask() {
        if (lastMask == null)
            return null;
        if (locking)
            lock.lock();
        Bitmap mBitmap = Bitmap.createBitmap(lastMask.width(), lastMask.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(lastMask, mBitmap);
        if (locking)
            lock.unlock();
        return mBitmap;
    }

    /**
     * Gray values are stored as given, so a bitmap from getMask restores the same labels. The
     * bitmap's size becomes the mask size and is rescaled when blending.
     */
    public void setMask(Bitmap mask) {
        if (locking)
            lock.lock();
        lastMask = new Mat();
        // Reduced to the single channel that GrabCut's mask input and the blend expect.
        Utils.bitmapToMat(mask, lastMask);
        Imgproc.cvtColor(lastMask, lastMask, Imgproc.COLOR_RGBA2GRAY);
        if (locking)
            lock.unlock();
    }
}
