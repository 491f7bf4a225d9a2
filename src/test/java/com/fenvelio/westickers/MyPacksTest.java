/*
 * Tests the start screen's list of saved packs, the details screen on both tap paths and the pack
 * info screen, with all of them reading a stickerbook JSON that setUp writes. That file holds two
 * local packs with real sticker, preview and tray files, plus one pack flagged "false" whose files
 * are never written. The screens are reached the way the app reaches them: through StartActivity's
 * button, and through an intent that is parcelled and unparcelled before the details are built.
 * Picasso and list loading run off the main thread, so the helpers combine real sleeps with looper
 * idling until the views are filled.
 */
package com.fenvelio.westickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelio.utils.Constants;
import com.fenvelio.utils.Utility;
import com.fenvelio.westickers.webapi.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * My packs: the start screen's "my packs" list of the saved local packs, a pack's details on both
 * tap paths, and its info screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPacksTest {

    private Application app;
    private final List<StickerPack> saved = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Two local packs with 3 and 4 stickers, followed by a pack flagged "false" that the
        // my-packs list is expected to leave out.
        saved.add(localPack(1, 3));
        saved.add(localPack(2, 4));
        StickerPack server = new StickerPack("false", "owls", "Owls", "", "Pet Studio",
                Uri.fromFile(new File(app.getFilesDir(), "owls/owls-icon.webp")), "info@publisher.example", "http://www.publisher.example/", "", "", app);
        server.addLocalSticker("1", Uri.fromFile(new File(app.getFilesDir(), "owls/owls-1.webp")), app, Uri.fromFile(new File(app.getFilesDir(), "owls/owls-1.webp")));
        saved.add(server);
        // Persisted before any screen opens, since the activities read the packs from this file.
        DataArchiver.writeStickerBookJSON(saved, app, "stickerbook");
        // clicked_count is static and outlives a test, so it is reset here to make the first tap
        // in each test take the direct path.
        Constants.clicked_count = 0;
    }

    /**
     * A pack as the sticker maker saves it: WebP stickers under filesDir/mypackN, their PNG
     * previews and the tray icon under external storage's .WhatsappStickers.
     */
    private StickerPack localPack(int n, int count) throws IOException {
        // One shared folder for the tray icon and every pack's PNG previews.
        File shown = new File(Environment.getExternalStorageDirectory(), ".WhatsappStickers");
        shown.mkdirs();
        File tray = new File(shown, "icon.png");
        // Every pack points at the same 96 px green icon.png, which each call rewrites.
        Catalogue.save(Catalogue.picture(96, Color.GREEN), Bitmap.CompressFormat.PNG, tray);
        StickerPack pack = new StickerPack("true", "MyPack" + n, "My Pack " + n, "MyPack" + n, "Yo-Yo!", Uri.fromFile(tray),
                "info@stickerstudio.example", "http://www.stickerstudio.example/", "", "", app);
        for (int i = 1; i <= count; i++) {
            // Sticker i of pack n goes to filesDir/mypackN/mypackN-i.webp, so pack 2's third
            // sticker is mypack2/mypack2-3.webp.
            File webp = new File(app.getFilesDir(), "mypack" + n + "/mypack" + n + "-" + i + ".webp");
            webp.getParentFile().mkdirs();
            // Each sticker gets its own colour, red 30 times its number, so 1 gives (30, 60, 90);
            // counts up to 8 keep that red part within 0..255.
            Catalogue.save(Catalogue.picture(512, Color.rgb(30 * i, 60, 90)), Bitmap.CompressFormat.WEBP, webp);
            // The preview name joins pack and sticker numbers, so pack 2's third sticker previews
            // as 23.png.
            File png = new File(shown, n + "" + i + ".png");
            Catalogue.save(Catalogue.picture(512, Color.rgb(30 * i, 60, 90)), Bitmap.CompressFormat.PNG, png);
            pack.addLocalSticker(String.valueOf(i), Uri.fromFile(webp), app, Uri.fromFile(png));
        }
        return pack;
    }

    /**
     * Ten rounds of 20 ms real sleep, each followed by running what other threads posted to the
     * main looper, about 200 ms in all.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the controller rather than the activity so that a test can pause and resume the
     * screen.
     */
    private ActivityController<StickerMyPackListActivity> openMyPacks() throws InterruptedException {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.btnMyPacks).performClick();
        ActivityController<StickerMyPackListActivity> controller =
                Robolectric.buildActivity(StickerMyPackListActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        idle();
        return controller;
    }

    /**
     * Builds the details screen from the intent as Android hands it over: through a Parcel.
     */
    private static StickerPackDetailsActivity details(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The unparcelled extras need the app's class loader to rebuild a StickerPack extra on the
        // ad path.
        delivered.setExtrasClassLoader(StickerPack.class.getClassLoader());
        return Robolectric.buildActivity(StickerPackDetailsActivity.class, delivered).setup().get();
    }

    /**
     * The pack's name, publisher and stickers, and its tray icon and stickers once Picasso has
     * loaded them from their files.
     */
    private static void assertDetails(StickerPackDetailsActivity details, String name, int stickers) throws InterruptedException {
        assertEquals(name, ((TextView) details.findViewById(R.id.pack_name)).getText().toString());
        // Every localPack sets "Yo-Yo!" as the publisher.
        assertEquals("Yo-Yo!", ((TextView) details.findViewById(R.id.author)).getText().toString());
        LinearLayout list = details.findViewById(R.id.sticker_list);
        assertEquals(stickers, list.getChildCount());
        ImageView tray = details.findViewById(R.id.tray_image);
        // The last sticker row is the one that loads last; a stickers count of 0 would give no
        // child here.
        ImageView last = (ImageView) list.getChildAt(stickers - 1);
        // Picasso hands its pictures over in batches after a delay on the looper clock.
        for (int i = 0; i < 50 && (tray.getDrawable() == null || last.getDrawable() == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(tray.getDrawable());
        assertNotNull(last.getDrawable());
    }

    @Test
    public void myPacksListsTheLocalPacksAndReloadsAfterAStickerIsMade() throws Exception {
        ActivityController<StickerMyPackListActivity> controller = openMyPacks();
        // The "false" pack Owls is missing from the list, which shows only the local packs.
        assertEquals(Arrays.asList("My Pack 1", "My Pack 2"), Catalogue.titles(controller.get()));

        // Inserted at index 2, ahead of the server pack, so the local packs stay first in the
        // file.
        saved.add(2, localPack(3, 3));
        DataArchiver.writeStickerBookJSON(saved, app, "stickerbook");
        // The flag makes the resumed screen reload from the file instead of keeping its current
        // list.
        Utility.stickerCreated = true;
        controller.pause().resume();
        idle();

        assertEquals(Arrays.asList("My Pack 1", "My Pack 2", "My Pack 3"), Catalogue.titles(controller.get()));
    }

    @Test
    public void aTapOpensThePacksDetailsOnTheDirectAndTheAdPath() throws Exception {
        StickerMyPackListActivity myPacks = openMyPacks().get();
        // With this at 1 and clicked_count at 0, the first tap passes the pack's identifier as a
        // string and the second passes the whole pack as a Parcelable.
        myPacks.detail_screen_open = 1;
        RecyclerView list = myPacks.findViewById(R.id.sticker_pack_list);

        // Row 1 is My Pack 2, which has 4 stickers.
        list.getChildAt(1).performClick();
        Intent direct = shadowOf(myPacks).getNextStartedActivity();
        assertEquals("MyPack2", direct.getStringExtra("sticker_pack"));
        assertDetails(details(direct), "My Pack 2", 4);

        list.getChildAt(1).performClick();
        Intent adPath = shadowOf(myPacks).getNextStartedActivity();
        assertEquals("MyPack2", ((StickerPack) adPath.getParcelableExtra("sticker_pack")).identifier);
        assertDetails(details(adPath), "My Pack 2", 4);
    }

    @Test
    public void infoShowsTheTrayIconAndOnlyTheLinksThePackHas() throws Exception {
        // Opened by identifier alone, as on the direct path.
        StickerPackDetailsActivity details = details(new Intent(app, StickerPackDetailsActivity.class).putExtra("sticker_pack", "MyPack1"));
        details.findViewById(R.id.info_button).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        // The tray icon reaches the info screen as a file Uri string.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), ".WhatsappStickers/icon.png")).toString(),
                intent.getStringExtra("sticker_pack_tray_icon"));

        StickerPackInfoActivity info = Robolectric.buildActivity(StickerPackInfoActivity.class, intent).setup().get();

        // Index 0 is the start-side drawable of the TextView, where the tray icon is set.
        assertNotNull(((TextView) info.findViewById(R.id.tray_icon)).getCompoundDrawables()[0]);
        // MyPack1 has a website and an email but an empty privacy policy, so only that link is
        // hidden.
        assertEquals(View.VISIBLE, info.findViewById(R.id.view_webpage).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.send_email).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.privacy_policy).getVisibility());
    }
}
