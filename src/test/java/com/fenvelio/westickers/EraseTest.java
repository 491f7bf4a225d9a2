/*
 * Drives EraseActivity on Robolectric with clicks and synthetic touch events, then reads pixels
 * back from its bitmapMaster or from the bitmap that CreateStickerActivity shows. Each test first
 * writes a generated picture to the cache directory and delivers it as the intent's data, either
 * through the store and background chooser or directly. The drag helper turns bitmap points into
 * touch points by adding an offset to each y, so the asserted pixel coordinates are the points the
 * stroke was meant to draw through. Every test builds a fresh activity, so no edit carries over
 * from one test to the next.
 */
package com.fenvelio.westickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Job 8, "Remove a background": a 400x400 white picture with a blue square (150..249) is edited in
 * EraseActivity. At 480x800 mdpi it is not resized, so bitmap pixel = view pixel; the drawing
 * point sits 250 px above the finger (erase, lasso) or 66 px (auto).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class EraseTest {

    /**
     * drag adds one of these to every y, so drag(erase, OFFSET, 10, 50) sends touches at (10, 300)
     * to draw at bitmap point (10, 50).
     */
    private static final int OFFSET = 250, TARGET_OFFSET = 66;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void erasesTheBackgroundAndHandsTheStickerOn() throws Exception {
        // Granted before any activity is built, so any permission checks made while the screens
        // are set up see these as granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity store = Robolectric.buildActivity(StickerPackListActivity.class).setup().get();
        store.findViewById(R.id.llCreateSticker).performClick();
        // Each screen is built from the intent that the previous one started, so the test walks
        // the same chain that a tap would start.
        BackgroundActivity background = Robolectric.buildActivity(BackgroundActivity.class,
                shadowOf(store).getNextStartedActivity()).setup().get();
        background.findViewById(R.id.buttongallery).performClick();
        Intent gallery = shadowOf(background).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Hands the generated picture back as the gallery result, and BackgroundActivity then
        // starts the EraseActivity that the next line builds.
        shadowOf(background).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture()));
        EraseActivity erase = Robolectric.buildActivity(EraseActivity.class,
                shadowOf(background).getNextStartedActivity()).setup().get();

        // A horizontal stroke along y = 50 from x = 10 to x = 390, which runs over white pixels
        // only, well above the blue square at 150..249.
        drag(erase, OFFSET, 10, 50, 390, 50);
        erase.findViewById(R.id.buttonSave).performClick();

        // The next screen is read from BackgroundActivity, not from EraseActivity, because saving
        // starts CreateStickerActivity from there.
        Intent next = shadowOf(background).getNextStartedActivity();
        assertEquals(CreateStickerActivity.class.getName(), next.getComponent().getClassName());
        CreateStickerActivity create = Robolectric.buildActivity(CreateStickerActivity.class, next).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) create.findViewById(R.id.ivCroppedImage)).getDrawable()).getBitmap();
        // The same object, not an equal copy, so the edited bitmap reaches the next screen through
        // the static MyApplication.finalBitmap field.
        assertSame(MyApplication.finalBitmap, shown);
        // The erased row is fully transparent, the white at y = 120 (70 px below the stroke) is
        // untouched, and the square's middle stays blue.
        assertEquals(0, Color.alpha(shown.getPixel(200, 50)));
        assertEquals(Color.WHITE, shown.getPixel(200, 120));
        assertEquals(Color.BLUE, shown.getPixel(200, 200));
    }

    @Test
    public void undoBringsTheErasedPixelsBackAndRedoTakesThemAgain() throws Exception {
        // Opens EraseActivity straight from an intent, skipping the store and the background
        // chooser.
        EraseActivity erase = open();
        drag(erase, OFFSET, 10, 50, 390, 50);
        assertEquals(0, Color.alpha(erase.bitmapMaster.getPixel(200, 50)));

        // Undo and redo act on bitmapMaster in place, so the same pixel goes from transparent to
        // white and back again.
        erase.findViewById(R.id.undoBtn).performClick();
        assertEquals(Color.WHITE, erase.bitmapMaster.getPixel(200, 50));
        erase.findViewById(R.id.redoBtn).performClick();
        assertEquals(0, Color.alpha(erase.bitmapMaster.getPixel(200, 50)));
    }

    @Test
    public void autoClearsTheTappedBackgroundToTheEdgesAndKeepsTheSquare() throws Exception {
        EraseActivity erase = open();
        // Switches to auto mode; its touches use TARGET_OFFSET instead of OFFSET.
        erase.findViewById(R.id.targetAreaBtn).performClick();
        // A single point gives just a DOWN and an UP at (10, 10), which lands on the white
        // background.
        drag(erase, TARGET_OFFSET, 10, 10);
        // The cleared result is read only after the main looper has run 300 ms of posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Both edge columns at the top, middle and bottom rows must be cleared, so the fill spread
        // over the whole white area connected to the tap.
        for (int y : new int[]{0, 200, 399}) {
            assertEquals(0, Color.alpha(erase.bitmapMaster.getPixel(0, y)));
            assertEquals(0, Color.alpha(erase.bitmapMaster.getPixel(399, y)));
        }
        // Opposite corners of the square (150, 150) and (249, 249) keep their blue, so the fill
        // stopped at the colour edge.
        assertEquals(Color.BLUE, erase.bitmapMaster.getPixel(150, 150));
        assertEquals(Color.BLUE, erase.bitmapMaster.getPixel(249, 249));
    }

    @Test
    public void lassoKeepsOnlyTheInsideAndResetRestoresThePicture() throws Exception {
        EraseActivity erase = open();
        erase.findViewById(R.id.lassoBtn).performClick();
        // A closed square path from (140, 140) to (260, 260) and back to its start, enclosing the
        // blue square with a 10 px white margin.
        drag(erase, OFFSET, 140, 140, 260, 140, 260, 260, 140, 260, 140, 140);
        assertEquals(Color.BLUE, erase.bitmapMaster.getPixel(200, 200));
        // (145, 200) lies inside the lasso but outside the blue, so it stays white; (100, 200) and
        // (300, 300) lie outside and are cleared.
        assertEquals(Color.WHITE, erase.bitmapMaster.getPixel(145, 200));
        assertEquals(0, Color.alpha(erase.bitmapMaster.getPixel(100, 200)));
        assertEquals(0, Color.alpha(erase.bitmapMaster.getPixel(300, 300)));

        // Reset asks for confirmation first; in this dialog it is the negative button that carries
        // out the reset.
        erase.findViewById(R.id.resetBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets work posted by the reset run before the pixels are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.WHITE, erase.bitmapMaster.getPixel(100, 200));
        assertEquals(Color.WHITE, erase.bitmapMaster.getPixel(300, 300));
    }

    @Test
    public void aLassoCancelledByASecondFingerLeavesNoTraceInTheNextOne() throws Exception {
        EraseActivity erase = open();
        erase.findViewById(R.id.lassoBtn).performClick();
        View view = erase.findViewById(R.id.drawingImageView);
        // The first finger traces three sides of a square from (20, 20) to (20, 120) in bitmap
        // points, but never closes it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20 + OFFSET, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 120, 20 + OFFSET, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 120, 120 + OFFSET, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 120 + OFFSET, 0));
        // A second finger goes down and up in the middle of the path; the lasso under way is
        // cancelled, and the final UP ends that gesture.
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 120 + OFFSET, 0));

        // The same lasso as in the lasso test, now drawn after the cancelled one.
        drag(erase, OFFSET, 140, 140, 260, 140, 260, 260, 140, 260, 140, 140);
        assertEquals(Color.BLUE, erase.bitmapMaster.getPixel(200, 200));
        // (70, 70) is inside the cancelled path; if those points had joined the new lasso, the
        // pixel would count as inside and keep its white.
        assertEquals(0, Color.alpha(erase.bitmapMaster.getPixel(70, 70)));
    }

    @Test
    public void leavingRestoreForEraseDropsTheGreenTintWithNoHistory() throws Exception {
        // On a transparent background, any tint left in bitmapMaster after leaving restore mode
        // would give (50, 50) a non-zero alpha.
        EraseActivity erase = open(Color.TRANSPARENT);
        erase.findViewById(R.id.restoreBtn).performClick();
        erase.findViewById(R.id.eraseBtn).performClick();
        assertEquals(0, Color.alpha(erase.bitmapMaster.getPixel(50, 50)));
    }

    private EraseActivity open() throws IOException {
        return open(Color.WHITE);
    }

    /**
     * Each call overwrites the same picked.png, so a test gets the picture it just asked for.
     */
    private EraseActivity open(int background) throws IOException {
        Intent intent = new Intent(app, EraseActivity.class).setData(picture(background));
        return Robolectric.buildActivity(EraseActivity.class, intent).setup().get();
    }

    private Uri picture() throws IOException {
        return picture(Color.WHITE);
    }

    /**
     * 400x400 ARGB_8888 filled with the given colour, with a blue square over x and y from 150 to
     * 249 inclusive, saved as PNG so the pixels come back unchanged.
     */
    private Uri picture(int background) throws IOException {
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(background);
        for (int x = 150; x < 250; x++) {
            for (int y = 150; y < 250; y++) {
                picture.setPixel(x, y, Color.BLUE);
            }
        }
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** A second finger at (300, 300 + OFFSET) going down or up beside the first. */
    private static MotionEvent twoFingers(int action) {
        // Pointer 0 keeps id 0 and sits where the first finger last moved (20, 120 + OFFSET), so
        // that finger does not jump; pointer 1 gets id 1.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 20;
        coords[0].y = 120 + OFFSET;
        coords[1].x = 300;
        coords[1].y = 300 + OFFSET;
        // Shifting index 1 into the action marks the second pointer as the one going down or up;
        // the trailing arguments are meta state, button state, x and y precision of 1, device,
        // edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A finger drag whose drawing point passes the given bitmap points (x, y, x, y, ...). */
    private static void drag(EraseActivity erase, int offset, int... points) {
        // The first pair becomes ACTION_DOWN, each later pair ACTION_MOVE, and an ACTION_UP
        // repeats the last pair; with no pairs, or an odd count, the index reads throw.
        View view = erase.findViewById(R.id.drawingImageView);
        int action = MotionEvent.ACTION_DOWN;
        for (int i = 0; i < points.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, points[i], points[i + 1] + offset, 0));
            action = MotionEvent.ACTION_MOVE;
        }
        // Index of the final x; for a single pair it is 0, so that gesture is just a DOWN and an
        // UP at the same point.
        int last = points.length - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, points[last], points[last + 1] + offset, 0));
    }
}
