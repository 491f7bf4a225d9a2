/*
 * Robolectric tests that drive sticker making through CreateStickerActivity, CropActivity and the
 * mask-cut drawing view, then check the saved PNG, the 512x512 WebP and the stickerbook JSON. The
 * pick, cut and done helpers must run in that order on one activity, and make chains all three.
 * Started activities are captured as intents and rebuilt by hand, and their results are fed back
 * through the shadow.
 */
package com.fenvelio.westickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvelio.utils.PrefUtils;
import com.fenvelio.utils.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * Job 7, "Make a sticker": pick a gallery picture, crop it 1:1, mask-cut it with a finger stroke
 * and save it into the user's pack. At 480x800 mdpi the cropped picture is shown 480x480, so
 * DrawView coordinates are the 480x480 picture's pixels; the red disc is centred at (240, 240).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class CreateStickerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Utility.bitmap is static and outlives a test, so it is cleared to keep one test's
        // picture out of the next.
        Utility.bitmap = null;
        // All three permissions start granted; the permission test below denies the two storage
        // ones again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @Test
    public void makesAStickerFromAGalleryPicture() throws Exception {
        Activity packs = Robolectric.buildActivity(StickerMyPackListActivity.class).setup().get();
        packs.findViewById(R.id.llCreateSticker).performClick();
        // Under Robolectric the click only records the intent, so the test builds the started
        // activity from it.
        CreateStickerActivity create = Robolectric.buildActivity(CreateStickerActivity.class,
                shadowOf(packs).getNextStartedActivity()).setup().get();
        pick(create);
        // A stroke from x 200 to 280 along y 240 crosses the disc centre.
        cut(create, 200, 280, 240);
        Intent next = done(create);

        assertEquals(StickerPackListActivity.class.getName(), next.getComponent().getClassName());
        Bitmap png = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), ".WhatsappStickers/11.png").getPath());
        // (240, 240) lies on the stroke, so it keeps the disc's red.
        assertEquals(Color.RED, png.getPixel(240, 240));
        // (240, 300) is 60 pixels below the stroke line and outside the painted band, so it is
        // transparent.
        assertEquals(0, Color.alpha(png.getPixel(240, 300)));
        Bitmap webp = BitmapFactory.decodeFile(new File(app.getFilesDir(), "mypack1/mypack1-1.webp").getPath());
        assertEquals(512, webp.getWidth());
        assertEquals(512, webp.getHeight());
        // Lossy WebP can shift colours, so the scaled centre is checked by channel ranges, not
        // exact equality.
        assertTrue(Color.red(webp.getPixel(256, 256)) > 200 && Color.green(webp.getPixel(256, 256)) < 60);
        // y 330 in the 512 image is about 309 in the 480 picture, well below the stroke.
        assertEquals(0, Color.alpha(webp.getPixel(256, 330)));
        List<StickerPack> book = DataArchiver.readStickerPackJSON(app, "stickerbook");
        assertEquals(1, book.size());
        assertEquals("MyPack1", book.get(0).getIdentifier());
        assertEquals(1, book.get(0).getStickers().size());
    }

    @Test
    public void aCutOutsideThePictureIsRefusedAndKeepsThePicture() throws Exception {
        CreateStickerActivity create = Robolectric.buildActivity(CreateStickerActivity.class).setup().get();
        pick(create);
        // y 560 lies below the 480-pixel-tall picture, so the stroke keeps nothing and a toast
        // refuses the cut.
        cut(create, 100, 300, 560);

        assertEquals(app.getString(R.string.can_not_add_empty_image), ShadowToast.getTextOfLatestToast());
        create.findViewById(R.id.rlClose).performClick();
        Bitmap shown = ((BitmapDrawable) ((ImageView) create.findViewById(R.id.ivCroppedImage)).getDrawable()).getBitmap();
        // After closing the mask the shown picture is unchanged, and its centre is still red.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void theNextStickerJoinsMyPack1UntilItHoldsThirty() throws Exception {
        make();
        make();
        List<StickerPack> book = DataArchiver.readStickerPackJSON(app, "stickerbook");
        assertEquals(1, book.size());
        // Both stickers went into the same first pack.
        assertEquals(2, book.get(0).getStickers().size());

        // MyPack1 full: 30 stickers, the counter at 30.
        while (book.get(0).getStickers().size() < 30) {
            // Repeats the first sticker until the pack holds 30.
            book.get(0).getStickers().add(book.get(0).getStickers().get(0));
        }
        DataArchiver.writeStickerBookJSON(book, app, "stickerbook");
        PrefUtils.save(app, "sticker_position", "30");
        // With the pack and the counter both at 30, this sticker has to start MyPack2.
        make();

        book = DataArchiver.readStickerPackJSON(app, "stickerbook");
        assertEquals(2, book.size());
        assertEquals(30, book.get(0).getStickers().size());
        assertEquals("MyPack2", book.get(1).getIdentifier());
        assertEquals(1, book.get(1).getStickers().size());
        assertTrue(new File(app.getFilesDir(), "mypack2/mypack2-1.webp").exists());
    }

    @Test
    public void selectAsksForStorageWhenOnlyTheCameraIsAllowed() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreateStickerActivity create = Robolectric.buildActivity(CreateStickerActivity.class).setup().get();
        create.findViewById(R.id.llSelectImage).performClick();
        // A non-null value shows that the select click asked for permissions.
        assertNotNull(shadowOf(create).getLastRequestedPermission());
    }

    @Test
    public void cropWithoutARatioStillCrops() {
        // A 300x200 picture that is not square, and the crop intent carries no CROP_RATIO extra.
        Utility.bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Activity crop = Robolectric.buildActivity(CropActivity.class,
                new Intent(app, CropActivity.class).putExtra("source", "gallery")).setup().get();
        crop.findViewById(R.id.txtDone).performClick();
        // CropActivity reports REQUEST_CODE_CROP_PICTURE as its result code; pick passes that same
        // code back to CreateStickerActivity.
        assertEquals(CreateStickerActivity.REQUEST_CODE_CROP_PICTURE, shadowOf(crop).getResultCode());
    }

    private void make() throws Exception {
        CreateStickerActivity create = Robolectric.buildActivity(CreateStickerActivity.class).setup().get();
        pick(create);
        cut(create, 200, 280, 240);
        assertNotNull(done(create));
    }

    /** Select → gallery → a 600x400 white picture with a red disc → crop 1:1. */
    private void pick(CreateStickerActivity create) throws IOException {
        Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Disc of radius 150 centred at (300, 200), spanning y 50 to 350 inside the 400-pixel
        // height.
        new Canvas(picture).drawCircle(300, 200, 150, red);
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        create.findViewById(R.id.llSelectImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttongallery).performClick();
        Intent gallery = shadowOf(create).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Returns the saved file as a file URI, as a gallery pick would.
        shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        Intent crop = shadowOf(create).getNextStartedActivity();
        // The crop must be asked for a 1:1 ratio.
        assertEquals(Utility.CROP_RATIO_1_1, crop.getStringExtra(Utility.CROP_RATIO));
        Activity cropActivity = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        cropActivity.findViewById(R.id.txtDone).performClick();
        // Passes CropActivity's result code and intent back exactly as it set them.
        shadowOf(create).receiveResult(crop, shadowOf(cropActivity).getResultCode(), shadowOf(cropActivity).getResultIntent());
        // Runs the main-thread work that is still pending so the cropped picture is in place
        // before cutting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Mask cut → one horizontal stroke on the DrawView → Done of the mask. */
    private static void cut(CreateStickerActivity create, float fromX, float toX, float y) {
        create.findViewById(R.id.llMaskCut).performClick();
        ViewGroup main = create.findViewById(R.id.ll_main);
        // Relies on mask cut adding its drawing view as the last child of ll_main.
        View draw = main.getChildAt(main.getChildCount() - 1);
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Steps of 10 pixels exceed DrawView's 2-pixel tolerance, so each move extends the stroke;
        // 200 to 280 gives 9 moves.
        for (float x = fromX; x <= toX; x += 10) {
            draw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, y, 0));
        create.findViewById(R.id.rlDoneMask).performClick();
        // Lets the mask's Done work finish before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Done: waits for the save task and returns what it starts. */
    private static Intent done(CreateStickerActivity create) throws InterruptedException {
        create.findViewById(R.id.btDone).performClick();
        Intent next = null;
        // Polls up to 100 rounds of 20 ms real sleep plus 250 ms of looper time, about 2 s of wall
        // time in all, while the save task finishes.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            next = shadowOf(create).getNextStartedActivity();
        }
        // Null if nothing was started within the rounds; make's assertNotNull catches that.
        return next;
    }
}
