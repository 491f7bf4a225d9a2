/*
 * Turns a list of sticker packs into JSON with Gson and back, writing one UTF-8 file per name. A
 * custom adapter stores each Uri as its string form and rebuilds it with Uri.parse, so Uri fields
 * survive the round trip as text. Read and write errors are logged rather than thrown, so readers
 * get either a list or null.
 */
package com.fenvelio.westickers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves sticker pack lists as JSON files in the app's files folder, one file per name.
 */
public class DataArchiver {

    private static final String TAG = "DataArchiver";

    /**
     * A hierarchy adapter also matches subclasses, which matters because Uri is abstract and the
     * objects held at runtime are concrete subclasses.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Uri.class, new UriAdapter())
            .create();

    private static File fileFor(Context context, String name) {
        // The .json suffix is added here, so the name "stickerbook" maps to stickerbook.json in
        // getFilesDir().
        return new File(context.getFilesDir(), name + ".json");
    }

    public static void writeStickerBookJSON(List<StickerPack> stickerPacks, Context context, String name) {
        // FileOutputStream truncates an existing file, so each call replaces the whole saved list
        // rather than adding to it.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(fileFor(context, name)), StandardCharsets.UTF_8)) {
            gson.toJson(stickerPacks, writer);
        } catch (IOException e) {
            // A failed write is only logged, and the caller gets no signal of it.
            Log.e(TAG, "writeStickerBookJSON: " + name, e);
        }
    }

    /**
     * Returns null when nothing was saved under this name or the file can't be read.
     */
    public static ArrayList<StickerPack> readStickerPackJSON(Context context, String name) {
        File file = fileFor(context, name);
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // The anonymous TypeToken subclass keeps the generic type ArrayList<StickerPack>, so
            // Gson builds StickerPack objects instead of generic maps.
            Type type = new TypeToken<ArrayList<StickerPack>>() {
            }.getType();
            // An empty file makes fromJson return null, which callers treat the same as a missing
            // file.
            return gson.fromJson(reader, type);
        } catch (Exception e) {
            Log.e(TAG, "readStickerPackJSON: " + name, e);
            return null;
        }
    }

    private static class UriAdapter implements JsonSerializer<Uri>, JsonDeserializer<Uri> {
        @Override
        public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }

        @Override
        public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return Uri.parse(json.getAsString());
        }
    }
}
