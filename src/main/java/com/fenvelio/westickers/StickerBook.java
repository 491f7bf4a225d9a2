/*
 * Keeps the stickerbook list in a static field, loads it from the saved JSON in init, and saves
 * the whole list again after each pack is added.
 */
package com.fenvelio.westickers;

import android.content.Context;

import com.fenvelio.utils.Utility;

import java.util.ArrayList;

/**
 * The saved stickerbook held in memory.
 */
public class StickerBook {

    public static ArrayList<StickerPack> allStickerPacks = new ArrayList<>();
    private static Context context;

    public static void init(Context context) {
        // The application context is kept so this static field does not hold an activity; init
        // must run before addStickerPackExisting, which writes through it.
        StickerBook.context = context.getApplicationContext();
        ArrayList<StickerPack> saved = DataArchiver.readStickerPackJSON(context, Utility.STICKERBOOK);
        allStickerPacks = saved != null ? saved : new ArrayList<StickerPack>();
    }

    public static void addStickerPackExisting(StickerPack stickerPack) {
        allStickerPacks.add(stickerPack);
        DataArchiver.writeStickerBookJSON(allStickerPacks, context, Utility.STICKERBOOK);
    }
}
