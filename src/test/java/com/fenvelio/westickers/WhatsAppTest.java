/*
 * Robolectric tests that play WhatsApp's side of the sticker hand-over. setUp saves two packs as
 * the "stickerbook" JSON. MyPack1 has its sticker, preview and tray files on the device. The owls
 * pack only names files under filesDir that do not exist yet. setUp then registers
 * StickerContentProvider under the build's authority. The helpers query that provider and read its
 * assets through the application's ContentResolver, as WhatsApp would. The tests drive the details
 * screen's add button, check the provider's rows, files and errors, and check the validator's
 * refusal messages. Each test starts from the state setUp builds.
 */
package com.fenvelio.westickers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * "Add to WhatsApp" from the details screen, and WhatsApp reading the packs through the app's
 * StickerContentProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class WhatsAppTest {

    /**
     * Intent action the add button must send; the first test registers a WhatsApp activity whose
     * filter matches it, so the intent can resolve.
     */
    private static final String ENABLE = "com.whatsapp.intent.action.ENABLE_STICKER_PACK";

    private Application app;
    /**
     * Resolver the tests use to stand in for WhatsApp reading the provider.
     */
    private ContentResolver whatsApp;
    /**
     * The on-device pack, which the validator tests change one field at a time.
     */
    private StickerPack local;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Made by the sticker maker: WebP stickers under filesDir/mypack1, tray icon and previews
        // under external storage's .WhatsappStickers.
        File shown = new File(Environment.getExternalStorageDirectory(), ".WhatsappStickers");
        // The folder must exist before the tray icon and previews are saved into it.
        shown.mkdirs();
        File tray = new File(shown, "icon.png");
        Catalogue.save(Catalogue.picture(96, Color.GREEN), Bitmap.CompressFormat.PNG, tray);
        local = new StickerPack("true", "MyPack1", "My Pack 1", "MyPack1", "Yo-Yo!", Uri.fromFile(tray),
                "info@stickerstudio.example", "http://www.stickerstudio.example/", "", "", app);
        // The provider's android_play_store_link column is later compared with this field.
        local.setAndroidPlayStoreLink("https://play.google.com/store/apps/details?id=com.example.stickers");
        // Three stickers, the fewest the validator accepts. Their red channel is 50, 100 and 150,
        // so each file's bytes differ and assertServes would catch a file served under another
        // name.
        for (int i = 1; i <= 3; i++) {
            File webp = new File(app.getFilesDir(), "mypack1/mypack1-" + i + ".webp");
            webp.getParentFile().mkdirs();
            Catalogue.save(Catalogue.picture(512, Color.rgb(50 * i, 20, 20)), Bitmap.CompressFormat.WEBP, webp);
            // Previews are named 11.png, 12.png and 13.png beside the tray icon.
            File png = new File(shown, "1" + i + ".png");
            Catalogue.save(Catalogue.picture(512, Color.rgb(50 * i, 20, 20)), Bitmap.CompressFormat.PNG, png);
            local.addLocalSticker(String.valueOf(i), Uri.fromFile(webp), app, Uri.fromFile(png));
        }
        // Saved by the store list: its files are still only on the catalogue server.
        StickerPack server = new StickerPack("false", "owls", "Owls", "", "Pet Studio", Uri.fromFile(new File(app.getFilesDir(), "owls/owls-icon.webp")),
                "info@publisher.example", "http://www.publisher.example/", "", "", app);
        for (int i = 1; i <= 3; i++) {
            Uri uri = Uri.fromFile(new File(app.getFilesDir(), "owls/owls-" + i + ".webp"));
            // None of these owls files is written here, so the provider cannot open them until the
            // pack's files are fetched.
            server.addLocalSticker(String.valueOf(i), uri, app, uri);
        }
        // The JSON is written before the provider is set up, so both packs exist whenever the
        // provider reads them.
        DataArchiver.writeStickerBookJSON(new ArrayList<>(Arrays.asList(local, server)), app, "stickerbook");
        Robolectric.setupContentProvider(StickerContentProvider.class, BuildConfig.CONTENT_PROVIDER_AUTHORITY);
        whatsApp = app.getContentResolver();
        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves a started intent; the first click depends on this.
        shadowOf(app).checkActivities(true);
    }

    private static Uri uri(String... path) {
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(BuildConfig.CONTENT_PROVIDER_AUTHORITY);
        for (String segment : path) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    /**
     * Collects one column from every row in cursor order; getColumnIndexOrThrow fails the test if
     * the column is missing, and the try closes the cursor.
     */
    private List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = whatsApp.query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    /**
     * Opens the asset read-only and copies it in 8192-byte chunks until read returns -1.
     */
    private byte[] asset(String identifier, String fileName) throws IOException {
        try (InputStream in = whatsApp.openAssetFileDescriptor(uri("stickers_asset", identifier, fileName), "r").createInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * WhatsApp lists the pack's stickers and tray icon and opens each one: it gets these files.
     */
    private void assertServes(String identifier, File... files) throws IOException {
        // Sticker file names come first and the tray icon last, so callers must pass the files in
        // that order; the counts must match before names and bytes are compared.
        List<String> fileNames = column(uri("stickers", identifier), "sticker_file_name");
        fileNames.addAll(column(uri("metadata", identifier), "sticker_pack_icon"));
        assertEquals(files.length, fileNames.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i].getName(), fileNames.get(i));
            assertArrayEquals(fileNames.get(i), Files.readAllBytes(files[i].toPath()), asset(identifier, fileNames.get(i)));
        }
    }

    /**
     * setup() runs the activity through create, start and resume, with the pack chosen by the
     * "sticker_pack" extra.
     */
    private StickerPackDetailsActivity details(String identifier) {
        return Robolectric.buildActivity(StickerPackDetailsActivity.class,
                new Intent(app, StickerPackDetailsActivity.class).putExtra("sticker_pack", identifier)).setup().get();
    }

    /**
     * Checks request code 200, the action, and the pack id, authority and name extras of the
     * intent sent to WhatsApp.
     */
    private static void assertSentToWhatsApp(ShadowActivity.IntentForResult sent, String identifier, String name) {
        assertEquals(200, sent.requestCode);
        assertEquals(ENABLE, sent.intent.getAction());
        assertEquals(identifier, sent.intent.getStringExtra("sticker_pack_id"));
        assertEquals(BuildConfig.CONTENT_PROVIDER_AUTHORITY, sent.intent.getStringExtra("sticker_pack_authority"));
        assertEquals(name, sent.intent.getStringExtra("sticker_pack_name"));
    }

    @Test
    public void addToWhatsAppHandsThePackOverOrSaysNoAppTakesIt() throws Exception {
        Catalogue.serve();
        Catalogue.pack("owls", "Owls", "1", "1", 3);
        StickerPackDetailsActivity details = details("MyPack1");
        // No activity handles the action yet, so the click must end in the error toast.
        details.findViewById(R.id.add_to_whatsapp_button).performClick();
        assertEquals(app.getString(R.string.error_adding_sticker_pack), ShadowToast.getTextOfLatestToast());

        ComponentName enable = new ComponentName("com.whatsapp", "com.whatsapp.StickerPackActivity");
        // An implicit intent started as an activity resolves only through a filter with
        // CATEGORY_DEFAULT, so both the action and the category are registered.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(enable);
        IntentFilter filter = new IntentFilter(ENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(enable, filter);
        details.findViewById(R.id.add_to_whatsapp_button).performClick();
        // The on-device pack is sent at once, on the same click.
        assertSentToWhatsApp(shadowOf(details).getNextStartedActivityForResult(), "MyPack1", "My Pack 1");

        // The owls files are not on the device, so the hand-over is not immediate. The loop polls
        // up to 100 times at 50 ms (about 5 s), idling the main looper so posted work runs. If
        // nothing arrives, sent stays null and the assertion fails.
        StickerPackDetailsActivity serverDetails = details("owls");
        serverDetails.findViewById(R.id.add_to_whatsapp_button).performClick();
        ShadowActivity.IntentForResult sent = null;
        for (int i = 0; i < 100 && sent == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            sent = shadowOf(serverDetails).getNextStartedActivityForResult();
        }
        assertSentToWhatsApp(sent, "owls", "Owls");
        File owls = new File(Catalogue.ROOT, "apps/owls");
        // After the hand-over, the provider must serve the catalogue's owls files byte for byte.
        assertServes("owls", new File(owls, "owls-1.webp"), new File(owls, "owls-2.webp"), new File(owls, "owls-3.webp"),
                new File(owls, "owls-icon.webp"));
    }

    @Test
    public void providerListsThePacksWithTheirColumnsAndStickersAndOpensTheirFiles() throws Exception {
        // Without an identifier, the metadata path lists every pack in the order they were
        // written.
        assertEquals(Arrays.asList("MyPack1", "owls"), column(uri("metadata"), "sticker_pack_identifier"));
        try (Cursor cursor = whatsApp.query(uri("metadata", "MyPack1"), null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("My Pack 1", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("Yo-Yo!", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher")));
            assertEquals("icon.png", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_icon")));
            assertEquals(local.androidPlayStoreLink, cursor.getString(cursor.getColumnIndexOrThrow("android_play_store_link")));
            assertEquals("info@stickerstudio.example", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher_email")));
            assertEquals("http://www.stickerstudio.example/", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher_website")));
        }
        assertEquals(Arrays.asList("owls-1.webp", "owls-2.webp", "owls-3.webp"), column(uri("stickers", "owls"), "sticker_file_name"));
        // Each of the three stickers reports the same emoji value.
        assertEquals(Arrays.asList("\uD83D\uDE00", "\uD83D\uDE00", "\uD83D\uDE00"), column(uri("stickers", "MyPack1"), "sticker_emoji"));
        File stickers = new File(app.getFilesDir(), "mypack1");
        // The tray icon lives on external storage, not under filesDir, yet it is served under the
        // pack's id.
        assertServes("MyPack1", new File(stickers, "mypack1-1.webp"), new File(stickers, "mypack1-2.webp"), new File(stickers, "mypack1-3.webp"),
                new File(local.trayImageUri.getPath()));
        // The MIME type follows the file extension.
        assertEquals("image/png", whatsApp.getType(uri("stickers_asset", "MyPack1", "icon.png")));
        assertEquals("image/webp", whatsApp.getType(uri("stickers_asset", "MyPack1", "mypack1-1.webp")));
    }

    @Test
    public void providerHasNothingForUnknownPacksFilesOrPaths() throws Exception {
        // Unknown packs give empty cursors rather than errors.
        assertEquals(0, column(uri("metadata", "nope"), "sticker_pack_identifier").size());
        assertEquals(0, column(uri("stickers", "nope"), "sticker_file_name").size());
        // The four cases are an unknown file in a known pack, an unknown pack, an owls file not
        // yet on the device, and a path without pack and file segments.
        for (Uri missing : Arrays.asList(uri("stickers_asset", "MyPack1", "other.webp"), uri("stickers_asset", "nope", "icon.png"),
                uri("stickers_asset", "owls", "owls-1.webp"), uri("metadata"))) {
            try {
                whatsApp.openAssetFileDescriptor(missing, "r");
                fail(missing + " opened");
            } catch (FileNotFoundException expected) {
                // WhatsApp is told there is no such file.
            }
        }
        try {
            whatsApp.query(uri("packs"), null, null, null, null);
            fail("packs answered");
        } catch (IllegalArgumentException expected) {
            // Not a path of the provider.
        }
    }

    /**
     * Messages are matched by prefix, so the validator may add detail after the expected text.
     */
    private void assertRefused(String message) {
        try {
            StickerPackValidator.verifyStickerPackValidity(app, local);
            fail("passed, expected: " + message);
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void validatorRefusesAPackBreakingWhatsAppsRules() throws Exception {
        // The unchanged pack passes first, so each later refusal comes from the one change made
        // just before it; every change is undone before the next.
        StickerPackValidator.verifyStickerPackValidity(app, local);
        List<Sticker> three = local.getStickers();
        local.setStickers(three.subList(0, 2));
        assertRefused("sticker pack must have between 3 and 30 stickers, it has 2");
        local.setStickers(three);
        local.identifier = "My/Pack";
        assertRefused("sticker pack identifier can only contain");
        local.identifier = "MyPack1";
        local.publisherWebsite = "ftp://www.stickerstudio.example/";
        assertRefused("publisher website must be a valid http or https url");
        // An empty website is accepted, since the next refusal is about the tray image.
        local.publisherWebsite = "";
        File small = new File(app.getFilesDir(), "small.png");
        Catalogue.save(Catalogue.picture(16, Color.GREEN), Bitmap.CompressFormat.PNG, small);
        local.trayImageUri = Uri.fromFile(small);
        // 16x16 is below the 24-pixel minimum.
        assertRefused("tray image width and height must be between 24 and 512 pixels, tray image is 16x16");
    }

    @Test
    public void validatorRefusesAStickerWhatsAppCannotTake() throws Exception {
        File half = new File(app.getFilesDir(), "half.webp");
        Catalogue.save(Catalogue.picture(256, Color.RED), Bitmap.CompressFormat.WEBP, half);
        Sticker good = local.getStickers().get(2);
        // The third sticker is swapped in turn for a missing file, a PNG, a 256x256 WebP, and four
        // emojis; the first two stickers stay valid throughout.
        local.getStickers().set(2, new Sticker("3", Uri.fromFile(new File(app.getFilesDir(), "gone.webp")), Arrays.asList("a")));
        assertRefused("sticker file does not exist");
        // localUri is the PNG preview, which the validator rejects as not being WebP.
        local.getStickers().set(2, new Sticker("3", good.localUri, Arrays.asList("a")));
        assertRefused("sticker must be a WebP file");
        local.getStickers().set(2, new Sticker("3", Uri.fromFile(half), Arrays.asList("a")));
        assertRefused("sticker must be exactly 512x512 pixels, it is 256x256");
        // good.uri passes the file checks, so only the fourth emoji is refused.
        local.getStickers().set(2, new Sticker("3", good.uri, Arrays.asList("a", "b", "c", "d")));
        assertRefused("sticker can have at most 3 emojis, it has 4");
    }
}
