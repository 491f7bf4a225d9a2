/*
 * Test helper that builds a sticker catalogue under target/catalogue and serves it over HTTP with
 * CatalogueServer on port 80. Tests call serve, compose JSON with catalogue and pack (pack also
 * writes the pack's images), publish it with write, and afterwards use titles to read what a list
 * screen shows. The server handle is static and shared by every test in the JVM until stop is
 * called.
 */
package com.fenvelio.westickers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelio.server.CatalogueServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts a catalogue in the folder the catalogue server stand-in serves on 127.0.0.1:80 (the hosts
 * file points the app's server names there).
 */
class Catalogue {

    /**
     * A relative path, so it resolves against the JVM working directory.
     */
    static final File ROOT = new File("target/catalogue");
    private static CatalogueServer server;

    static void serve() throws IOException {
        ROOT.mkdirs();
        // Only one start per JVM; later serve calls reuse the running server.
        if (server == null) {
            try {
                // If binding fails, server stays null, so the next serve call tries again.
                server = CatalogueServer.start(ROOT, 80);
            } catch (BindException e) {
                // Another test sandbox of this JVM already serves ROOT.
            }
        }
    }

    static void stop() {
        if (server != null) {
            server.stop();
            // Clearing the handle lets a later serve start a fresh server.
            server = null;
        }
    }

    static void write(String json) throws IOException {
        // The catalogue is always apps/stickers.json, and each write replaces the previous one.
        File file = new File(ROOT, "apps/stickers.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Nothing is escaped, so every argument must already be valid JSON text; with no packs the
     * stickers array is empty.
     */
    static String catalogue(String detailScreenOpen, String... packs) {
        return "{\"home_screen_add_to_whatsapp\":\"0\",\"home_screen_app_open\":\"0\",\"header\":\"\","
                + "\"detail_screen_open\":\"" + detailScreenOpen + "\",\"click_count\":\"1\",\"detail_screen_add_to_whatsapp\":\"0\","
                + "\"stickers\":[" + String.join(",", packs) + "]}";
    }

    /**
     * A pack entry; its sticker files (512x512 WebP), tray icon and previews go on the server.
     */
    static String pack(String key, String name, String sortOrder, String visible, int count) throws IOException {
        File dir = new File(ROOT, "apps/" + key);
        dir.mkdirs();
        // Files are numbered from 1 to count, so count 0 writes only the tray icon; the red
        // channel is 40*i, so sticker 1 is rgb(40, 90, 200) and sticker 3 is rgb(120, 90, 200).
        for (int i = 1; i <= count; i++) {
            save(picture(512, Color.rgb(40 * i, 90, 200)), Bitmap.CompressFormat.WEBP, new File(dir, key + "-" + i + ".webp"));
            // Previews are 96-pixel PNGs named by number only.
            save(picture(96, Color.rgb(40 * i, 90, 200)), Bitmap.CompressFormat.PNG, new File(dir, i + ".png"));
        }
        save(picture(96, Color.YELLOW), Bitmap.CompressFormat.WEBP, new File(dir, key + "-icon.webp"));
        // count and sort-order are written as JSON strings, not numbers.
        return "{\"visible\":\"" + visible + "\",\"count\":\"" + count + "\",\"name\":\"" + name + "\",\"publisher\":\"Pet Studio\","
                + "\"app-url-ios\":\"\",\"app-url-android\":\"\",\"sort-order\":\"" + sortOrder + "\",\"key\":\"" + key + "\"}";
    }

    static Bitmap picture(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static void save(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90; PNG is lossless and ignores the quality value.
            bitmap.compress(format, 90, out);
        }
    }

    /** The titles of the rows a list screen shows, top to bottom. */
    static List<String> titles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);
        List<String> titles = new ArrayList<>();
        // RecyclerView children are the rows currently laid out, so rows off screen are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.sticker_pack_title)).getText().toString());
        }
        return titles;
    }
}
