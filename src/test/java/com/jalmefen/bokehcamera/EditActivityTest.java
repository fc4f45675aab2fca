/*
 * Drives the edit screen, which is started either with EXTRA_STREAM pointing at a scene image or
 * with the camera flag after TEMP_JPG has been written. Processing finishes off the test thread,
 * so each check waits through Pictures.waitFor for a visible sign: the save button appears, or a
 * new drawable appears with the loading indicator hidden. Both storage roots point at one fixed
 * folder, and setUp empties the save folder DCIM/"Bokeh Camera" so each test sees only its own
 * files. touch and stroke synthesize MotionEvents, and stroke maps image fractions to view
 * coordinates. Saved pictures are shared through the FileProvider authority.
 */
package com.jalmefen.bokehcamera;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    /**
     * Must match the authority of the app's FileProvider; the viewer intent and the provider test
     * both check against it.
     */
    private static final String AUTHORITY = "com.jalmefen.bokehcamera.provider";
    /** One folder for all tests: FileProvider keeps the roots it read first. */
    private static final File STORAGE = new File("target/storage").getAbsoluteFile();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Robolectric's application; its files directory is where the camera path expects TEMP_JPG.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start; it stays null if a test fails before building, which tearDown checks.
     */
    private ActivityController<EditActivity> controller;
    private File saved;

    @Before
    public void setUp() throws Exception {
        useStorage();
        // If saveReportsAWriteError left a plain file here, listFiles returns null, the loop is
        // skipped, and delete removes that file.
        saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Bokeh Camera");
        File[] old = saved.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        saved.delete();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** As on a device, the public DCIM folder lies inside external storage. */
    static void useStorage() {
        // Both roots share one path, so DCIM resolves inside external storage as on a device.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
    }

    private EditActivity start(Intent intent) {
        controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        return controller.get();
    }

    private EditActivity open() throws Exception {
        // The picture lies in the temporary folder. A visible save button is the sign that the
        // first processing pass has finished.
        File picture = Pictures.write(Pictures.scene(), folder.newFile("scene.png"));
        EditActivity activity = start(new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
        Pictures.waitFor(() -> activity.findViewById(R.id.save).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static Bitmap shown(EditActivity activity) {
        // Assumes the preview holds a BitmapDrawable, which holds once processing has shown a
        // result.
        return ((BitmapDrawable) ((EditPreview) activity.findViewById(R.id.editPreview)).getDrawable()).getBitmap();
    }

    /** Runs the action and waits until the edit screen shows a newly processed image. */
    private static Bitmap reprocessed(EditActivity activity, Runnable action) throws Exception {
        // The comparison is by identity, so any new drawable counts, even one with equal pixels.
        // The loading check stops the wait from ending before processing has finished.
        Drawable before = ((EditPreview) activity.findViewById(R.id.editPreview)).getDrawable();
        action.run();
        Pictures.waitFor(() -> ((EditPreview) activity.findViewById(R.id.editPreview)).getDrawable() != before
                && activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        return shown(activity);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with no meta state. recycle after dispatch
        // returns the event to the pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A stroke from (x0, y0) to (x1, y1), given as fractions of the shown image, on editPreview. */
    private static void stroke(EditActivity activity, float x0, float y0, float x1, float y1) {
        EditPreview view = activity.findViewById(R.id.editPreview);
        Bitmap image = shown(activity);
        // The image is fitted into the view at uniform scale and centred. For example, a 400x300
        // image in a 400x500 view gives scale min(1, 1.67) = 1, left 0 and top 100, so the
        // fraction (0.25, 0.5) lands at (100, 250).
        float scale = Math.min(view.getWidth() / (float) image.getWidth(), view.getHeight() / (float) image.getHeight());
        float width = image.getWidth() * scale, height = image.getHeight() * scale;
        float left = (view.getWidth() - width) / 2, top = (view.getHeight() - height) / 2;
        touch(view, MotionEvent.ACTION_DOWN, left + x0 * width, top + y0 * height);
        // Ten evenly spaced moves between the ends, so the stroke is continuous rather than two
        // isolated points.
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, left + (x0 + (x1 - x0) * i / 10) * width, top + (y0 + (y1 - y0) * i / 10) * height);
        }
        touch(view, MotionEvent.ACTION_UP, left + x1 * width, top + y1 * height);
    }

    @Test
    public void openFromTheCameraTurnsAndProcessesThePicture() throws Exception {
        // The camera path reads the scene from TEMP_JPG, and orientation 3 means three quarter
        // turns.
        Pictures.write(Pictures.scene(), new File(app.getFilesDir(), CameraActivity.TEMP_JPG));
        EditActivity activity = start(new Intent().putExtra("camera", true).putExtra("blur", 15).putExtra("orientation", 3));
        // The edit layout stays hidden until the first result is ready.
        assertEquals(View.GONE, activity.findViewById(R.id.editLayout).getVisibility());

        Pictures.waitFor(() -> activity.findViewById(R.id.save).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.editLayout).getVisibility());
        Bitmap shown = shown(activity);
        // The shown image is half size with width and height swapped by the turn. A further 90°
        // rotation brings it upright so the region checks line up with the scene.
        assertEquals(Pictures.HEIGHT / 2, shown.getWidth());
        assertEquals(Pictures.WIDTH / 2, shown.getHeight());
        Matrix back = new Matrix();
        back.postRotate(90);
        Bitmap upright = Bitmap.createBitmap(shown, 0, 0, shown.getWidth(), shown.getHeight(), back, true);
        assertTrue(Pictures.sharp(upright, Pictures.SUBJECT));
        assertTrue(Pictures.blurred(upright, Pictures.BACKGROUND));
    }

    @Test
    public void unreadableImageClosesTheScreen() throws Exception {
        // The camera flag with no TEMP_JPG written in this test leaves nothing to read, and
        // neither does a text file; both must close the screen.
        assertTrue(start(new Intent().putExtra("camera", true)).isFinishing());

        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "not a picture".getBytes());
        assertTrue(start(new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text))).isFinishing());
    }

    @Test
    public void releasingTheBlurSliderReprocesses() throws Exception {
        EditActivity activity = open();
        double before = Pictures.sharpness(shown(activity), Pictures.BACKGROUND);
        SeekBar blurStrength = activity.findViewById(R.id.blurStrength);

        Bitmap after = reprocessed(activity, () -> {
            // Touches at 90% of the track between the paddings; the release is what triggers
            // reprocessing.
            float x = blurStrength.getPaddingLeft() + 0.9f * (blurStrength.getWidth() - blurStrength.getPaddingLeft() - blurStrength.getPaddingRight());
            touch(blurStrength, MotionEvent.ACTION_DOWN, x, blurStrength.getHeight() / 2f);
            touch(blurStrength, MotionEvent.ACTION_UP, x, blurStrength.getHeight() / 2f);
        });

        assertTrue(blurStrength.getProgress() > 80);
        assertTrue(Pictures.sharpness(after, Pictures.BACKGROUND) < before / 2);
        assertTrue(Pictures.sharp(after, Pictures.SUBJECT));
    }

    @Test
    public void depthMappingTogglesTheDepthLayers() throws Exception {
        EditActivity activity = open();
        Bitmap withDepth = shown(activity);
        assertTrue(Pictures.sharp(withDepth, Pictures.SUBJECT));
        assertTrue(Pictures.blurred(withDepth, Pictures.BACKGROUND));
        View depthMapping = activity.findViewById(R.id.depthMapping);

        Bitmap withoutDepth = reprocessed(activity, depthMapping::performClick);
        Bitmap again = reprocessed(activity, depthMapping::performClick);

        // Depth mapping must change the picture when toggled off and reproduce it pixel for pixel
        // when toggled back on.
        assertFalse(withDepth.sameAs(withoutDepth));
        assertTrue(withDepth.sameAs(again));
    }

    @Test
    public void strokesCorrectTheMask() throws Exception {
        EditActivity activity = open();
        // Regions are {left, top, right, bottom} fractions. stroked is a narrow vertical band in
        // the background, blurred at first; removed is a central horizontal band.
        float[] stroked = {0.1f, 0.3f, 0.16f, 0.7f};
        float[] removed = {0.4f, 0.47f, 0.6f, 0.53f};
        assertTrue(Pictures.blurred(shown(activity), stroked));

        activity.findViewById(R.id.add).performClick();
        assertEquals(activity.getString(R.string.drawTip) + " " + activity.getString(R.string.drawForeground), ShadowToast.getTextOfLatestToast());
        // A vertical stroke at x = 0.13 runs through the stroked band, which must turn sharp.
        Bitmap added = reprocessed(activity, () -> stroke(activity, 0.13f, 0.2f, 0.13f, 0.8f));
        assertTrue(Pictures.sharp(added, stroked));

        // The test expects a second click on add to leave the following stroke without effect, so
        // the shown image stays pixel-identical.
        activity.findViewById(R.id.add).performClick();
        stroke(activity, 0.5f, 0.5f, 0.9f, 0.5f);
        Pictures.waitFor(() -> true);
        assertTrue(added.sameAs(shown(activity)));

        activity.findViewById(R.id.remove).performClick();
        assertEquals(activity.getString(R.string.drawTip) + " " + activity.getString(R.string.drawBackground), ShadowToast.getTextOfLatestToast());
        // The remove stroke must blur the central band while keeping the earlier foreground band
        // sharp.
        Bitmap subtracted = reprocessed(activity, () -> stroke(activity, 0.35f, 0.5f, 0.65f, 0.5f));
        assertTrue(Pictures.blurred(subtracted, removed));
        assertTrue(Pictures.sharp(subtracted, stroked));
    }

    @Test
    public void saveWritesTheFullSizePictureAndOpensAViewer() throws Exception {
        EditActivity activity = open();

        activity.findViewById(R.id.save).performClick();
        Pictures.waitFor(activity::isFinishing);

        // Exactly one file is expected, named Picture-<digits and dashes>.jpg, at the scene's full
        // size rather than the half-size preview.
        File[] files = saved.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("Picture-[0-9-]+\\.jpg"));
        Bitmap picture = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(Pictures.WIDTH, picture.getWidth());
        assertEquals(Pictures.HEIGHT, picture.getHeight());
        assertTrue(Pictures.blurred(picture, Pictures.BACKGROUND));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        // The viewer gets a content URI from the provider with read permission granted, and the
        // progress dialog must be dismissed by then.
        assertEquals(AUTHORITY, view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void saveReportsAWriteError() throws Exception {
        EditActivity activity = open();
        // A plain file where the save folder belongs makes the write fail. The toast must name the
        // target path in place of %1, and the screen stays open with nothing started.
        Files.write(saved.toPath(), new byte[0]);

        activity.findViewById(R.id.save).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        Pictures.waitFor(() -> !progress.isShowing());

        File target = new File(saved, "Picture");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.writeError).replace("%1", target.getPath())));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void viewerReadsTheSavedPictureThroughTheProvider() throws Exception {
        saved.mkdirs();
        File picture = Pictures.write(Pictures.scene(), new File(saved, "Picture-1.jpg"));

        // Files under the save folder are served through the provider byte for byte. A file
        // outside the configured roots makes FileProvider throw IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(app, AUTHORITY, picture);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }
        try {
            FileProvider.getUriForFile(app, AUTHORITY, folder.newFile("elsewhere.jpg"));
            fail("a file outside DCIM/Bokeh Camera is not shared");
        } catch (IllegalArgumentException expected) {
        }
    }
}
