/*
 * Tests how StickerPackListActivity merges the saved local packs with the catalogue that Catalogue
 * serves, and the error dialogs for an empty, failing or missing server. setUp starts the server
 * and writes a stickerbook holding one local pack, whose single red WebP is both its tray icon and
 * its sticker. open waits for the list adapter or an error dialog, then gives loading some more
 * time. dialogMessage finds whichever dialog is showing. Each test writes its own catalogue or
 * changes the network before opening.
 */
package com.fenvelio.westickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelio.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Catalogue.serve();
        File sticker = new File(app.getFilesDir(), "mypack1/mypack1-1.webp");
        sticker.getParentFile().mkdirs();
        Catalogue.save(Catalogue.picture(512, Color.RED), Bitmap.CompressFormat.WEBP, sticker);
        StickerPack local = new StickerPack("true", "MyPack1", "My Pack 1", "MyPack1", "Yo-Yo!", Uri.fromFile(sticker),
                "", "", "", "", app);
        local.addLocalSticker("1", Uri.fromFile(sticker), app, Uri.fromFile(sticker));
        DataArchiver.writeStickerBookJSON(new ArrayList<>(Arrays.asList(local)), app, "stickerbook");
    }

    private StickerPackListActivity open() throws InterruptedException {
        StickerPackListActivity activity = Robolectric.buildActivity(StickerPackListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);
        // Up to 100 rounds of 50 ms, stopping once the adapter exists or a message dialog is
        // showing, whichever comes first.
        for (int i = 0; i < 100 && list.getAdapter() == null && dialogMessage() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Twenty more rounds so that rows and previews posted after the adapter can finish.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static String dialogMessage() {
        // Returns the text of the first showing dialog that has a message view, or null when there
        // is none.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.txtDialogMessage) != null) {
                return ((TextView) dialog.findViewById(R.id.txtDialogMessage)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void showsLocalPacksThenVisibleCatalogueInSortOrder() throws Exception {
        Catalogue.write(Catalogue.catalogue("0",
                Catalogue.pack("alpha", "Alpha", "10", "1", 3),
                Catalogue.pack("beta", "Beta", "3", "1", 4),
                Catalogue.pack("gamma", "Gamma", "7", "0", 3)));

        StickerPackListActivity activity = open();

        // Local packs come first, then catalogue packs by ascending sort value: Beta (3) before
        // Alpha (10), while Gamma, with visibility "0", is left out.
        assertEquals(Arrays.asList("My Pack 1", "Beta", "Alpha"), Catalogue.titles(activity));
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);
        // Row 1 is Beta, whose publisher comes from Catalogue.pack.
        assertEquals("Pet Studio", ((TextView) list.getChildAt(1).findViewById(R.id.sticker_pack_publisher)).getText().toString());
        assertEquals(4, ((LinearLayout) list.getChildAt(1).findViewById(R.id.sticker_packs_list_item_image_list)).getChildCount());
        // The stickerbook is rewritten in the same order as the list shows it, with the catalogue
        // packs after the local one.
        List<StickerPack> saved = DataArchiver.readStickerPackJSON(app, "stickerbook");
        assertEquals(3, saved.size());
        assertEquals(Arrays.asList("MyPack1", "beta", "alpha"), Arrays.asList(saved.get(0).identifier, saved.get(1).identifier, saved.get(2).identifier));
        assertEquals(4, saved.get(1).getStickers().size());
        // Sticker 2 of beta is stored under filesDir/beta/beta-2.webp, the same layout local packs
        // use.
        assertEquals(Uri.fromFile(new File(app.getFilesDir(), "beta/beta-2.webp")), saved.get(1).getStickers().get(1).getUri());
        assertNull(dialogMessage());
    }

    @Test
    public void emptyCatalogueSaysNotAvailable() throws Exception {
        // A catalogue with no packs gives the "not available" message instead of an empty list.
        Catalogue.write(Catalogue.catalogue("0"));

        open();

        assertEquals("Stickers are not available on server.", dialogMessage());
    }

    @Test
    public void failedCallShowsLocalPacksAndTheError() throws Exception {
        // With the server stopped the call fails; the finally block starts it again even when an
        // assertion fails.
        Catalogue.stop();
        try {
            StickerPackListActivity activity = open();

            assertEquals(Arrays.asList("My Pack 1"), Catalogue.titles(activity));
            assertEquals("Problem in getting response from server. Please try again later.", dialogMessage());
        } finally {
            Catalogue.serve();
        }
    }

    @Test
    public void offlineShowsLocalPacksOnly() throws Exception {
        // A null active network makes the screen treat the device as offline, so the catalogue is
        // not fetched and no error dialog shows.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        StickerPackListActivity activity = open();

        assertEquals(Arrays.asList("My Pack 1"), Catalogue.titles(activity));
        assertNull(dialogMessage());
    }

    @Test
    public void tapsPastClickCountTakeTheAdPathToTheDetails() throws Exception {
        // With this catalogue's "1" and clicked_count at 0, the first tap goes straight to the
        // details and the second takes the ad path.
        Catalogue.write(Catalogue.catalogue("1", Catalogue.pack("beta", "Beta", "3", "1", 3)));
        Constants.clicked_count = 0;
        StickerPackListActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);

        // Row 1 is beta, after the local pack at row 0.
        list.getChildAt(1).performClick();
        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals("beta", direct.getStringExtra("sticker_pack"));

        list.getChildAt(1).performClick();
        Intent adPath = shadowOf(activity).getNextStartedActivity();
        assertEquals(StickerPackDetailsActivity.class.getName(), adPath.getComponent().getClassName());
        assertEquals("beta", ((StickerPack) adPath.getParcelableExtra("sticker_pack")).identifier);
        // The ad path also asks the details screen to show its up button.
        assertTrue(adPath.getBooleanExtra("show_up_button", false));
    }
}
