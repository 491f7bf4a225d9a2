/*
 * Rebuilds the list of packs by querying this app's content provider for pack metadata and then,
 * pack by pack, for its stickers. It merges in the JSON saved under "stickerbook" for data the
 * provider does not expose. Packs are matched to saved data by identifier, and stickers by file
 * name. fetchStickerPacks throws when the provider gives no cursor or no packs, but a pack whose
 * stickers can't be queried just gets an empty list.
 */
package com.fenvelio.westickers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the packs back through this app's own StickerContentProvider, the same way WhatsApp reads
 * them.
 */
class StickerPackLoader {
    private static final String TAG = "StickerPackLoader";

    /**
     * Every pack the provider lists, with its stickers. A sticker's uri is the file saved for it in
     * the stickerbook, or else its stickers_asset uri; its size is the byte count of that asset as
     * read through the resolver (0 when it cannot be opened).
     */
    static ArrayList<StickerPack> fetchStickerPacks(Context context) throws IllegalStateException {
        final ContentResolver resolver = context.getContentResolver();
        // Builds the content uri for the metadata path, which lists every pack the provider
        // serves.
        final Uri metadataUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(BuildConfig.CONTENT_PROVIDER_AUTHORITY)
                .appendPath(StickerContentProvider.METADATA)
                .build();
        final Cursor cursor = resolver.query(metadataUri, null, null, null, null);
        // A null cursor means the provider could not be reached or queried; callers receive this
        // as an IllegalStateException.
        if (cursor == null) {
            throw new IllegalStateException("could not fetch from content provider, " + BuildConfig.CONTENT_PROVIDER_AUTHORITY);
        }

        // The provider has no columns for these app-only fields, so they come from the saved pack
        // with the same identifier.
        final HashMap<String, StickerPack> savedPacks = new HashMap<>();
        final ArrayList<StickerPack> saved = DataArchiver.readStickerPackJSON(context, "stickerbook");
        if (saved != null) {
            for (StickerPack stickerPack : saved) {
                // If two saved packs share an identifier, the later one in the file wins. When
                // nothing is saved, the map stays empty and every pack is built from provider data
                // alone.
                savedPacks.put(stickerPack.identifier, stickerPack);
            }
        }

        final ArrayList<StickerPack> stickerPackList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                final String identifier = getString(cursor, StickerContentProvider.STICKER_PACK_IDENTIFIER_IN_QUERY);
                final String trayImage = getString(cursor, StickerContentProvider.STICKER_PACK_ICON_IN_QUERY);
                final StickerPack savedPack = savedPacks.get(identifier);

                Uri trayImageUri = getAssetUri(identifier, trayImage);
                // The saved tray uri replaces the asset uri only when its file name equals the
                // icon name the provider reports. With a provider icon tray.png, a saved uri
                // ending in /tray.png is kept, but one ending in /old.png is not.
                if (savedPack != null && savedPack.trayImageUri != null && trayImage != null
                        && trayImage.equals(savedPack.trayImageUri.getLastPathSegment())) {
                    trayImageUri = savedPack.trayImageUri;
                }

                // The local flag and tray file name come from the saved pack when there is one.
                // Otherwise the pack counts as non-local, and the provider's icon name is used as
                // its file name.
                final StickerPack stickerPack = new StickerPack(
                        savedPack != null ? savedPack.localStickerPack : "false",
                        identifier,
                        getString(cursor, StickerContentProvider.STICKER_PACK_NAME_IN_QUERY),
                        savedPack != null ? savedPack.trayImageFile : trayImage,
                        getString(cursor, StickerContentProvider.STICKER_PACK_PUBLISHER_IN_QUERY),
                        trayImageUri,
                        getString(cursor, StickerContentProvider.PUBLISHER_EMAIL),
                        getString(cursor, StickerContentProvider.PUBLISHER_WEBSITE),
                        getString(cursor, StickerContentProvider.PRIVACY_POLICY_WEBSITE),
                        getString(cursor, StickerContentProvider.LICENSE_AGREEMENT_WEBSITE),
                        context);
                stickerPack.setAndroidPlayStoreLink(getString(cursor, StickerContentProvider.ANDROID_APP_DOWNLOAD_LINK_IN_QUERY));
                stickerPack.setIosAppStoreLink(getString(cursor, StickerContentProvider.IOS_APP_DOWNLOAD_LINK_IN_QUERY));
                stickerPackList.add(stickerPack);
            }
        } finally {
            // Closed before the sticker queries run, so only one cursor is open at a time.
            cursor.close();
        }

        // An empty result is treated as a failure rather than returned.
        if (stickerPackList.isEmpty()) {
            throw new IllegalStateException("could not find any packs");
        }
        for (StickerPack stickerPack : stickerPackList) {
            // Makes one more provider query per pack and matches the results against the same
            // saved data.
            stickerPack.setStickers(fetchStickers(context, stickerPack, savedPacks.get(stickerPack.identifier)));
        }
        return stickerPackList;
    }

    private static List<Sticker> fetchStickers(Context context, StickerPack stickerPack, StickerPack savedPack) {
        final ContentResolver resolver = context.getContentResolver();
        final Uri stickersUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(BuildConfig.CONTENT_PROVIDER_AUTHORITY)
                .appendPath(StickerContentProvider.STICKERS)
                .appendPath(stickerPack.identifier)
                .build();
        final List<Sticker> stickers = new ArrayList<>();
        final Cursor cursor = resolver.query(stickersUri, null, null, null, null);
        if (cursor == null) {
            Log.e(TAG, "no stickers cursor for pack " + stickerPack.identifier);
            return stickers;
        }
        try {
            while (cursor.moveToNext()) {
                final String fileName = getString(cursor, StickerContentProvider.STICKER_FILE_NAME_IN_QUERY);
                final String emojiConcatenated = getString(cursor, StickerContentProvider.STICKER_FILE_EMOJI_IN_QUERY);
                final ArrayList<String> emojis = new ArrayList<>();
                // Emojis arrive as one comma-separated string. Each part is trimmed and empty
                // parts are dropped, so "x, ,y" gives [x, y], and a null or empty value gives an
                // empty list.
                if (!TextUtils.isEmpty(emojiConcatenated)) {
                    for (String emoji : emojiConcatenated.split(",")) {
                        if (!TextUtils.isEmpty(emoji.trim())) {
                            emojis.add(emoji.trim());
                        }
                    }
                }

                final Uri assetUri = getAssetUri(stickerPack.identifier, fileName);
                final Sticker savedSticker = findSavedSticker(savedPack, fileName);
                final Sticker sticker;
                // A saved sticker keeps its own name and file uri, and its display uri falls back
                // to that file uri. Only the emojis come from the provider.
                if (savedSticker != null) {
                    sticker = new Sticker(savedSticker.imageFileName, savedSticker.uri,
                            savedSticker.localUri != null ? savedSticker.localUri : savedSticker.uri, emojis);
                } else {
                    // Without saved data, the asset uri serves as both the file uri and the
                    // display uri, and a null file name becomes an empty name.
                    sticker = new Sticker(fileName != null ? fileName : "", assetUri, assetUri, emojis);
                }
                // The size always comes from the provider asset, even when the sticker's uri
                // points at a saved file.
                sticker.setSize(readAssetSize(resolver, assetUri));
                stickers.add(sticker);
            }
        } finally {
            cursor.close();
        }
        return stickers;
    }

    /**
     * Returns the first saved sticker whose uri ends in the given file name. It returns null when
     * there is no saved pack, no name or no match.
     */
    private static Sticker findSavedSticker(StickerPack savedPack, String fileName) {
        if (savedPack == null || fileName == null) {
            return null;
        }
        for (Sticker sticker : savedPack.getStickers()) {
            if (sticker.uri != null && fileName.equals(sticker.uri.getLastPathSegment())) {
                return sticker;
            }
        }
        return null;
    }

    /**
     * Null parts become empty segments, so the builder always receives the asset path, an
     * identifier segment and a file name segment.
     */
    private static Uri getAssetUri(String identifier, String fileName) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(BuildConfig.CONTENT_PROVIDER_AUTHORITY)
                .appendPath(StickerContentProvider.STICKERS_ASSET)
                .appendPath(identifier != null ? identifier : "")
                .appendPath(fileName != null ? fileName : "")
                .build();
    }

    /**
     * Counts the bytes by reading the asset to its end, so the cost grows with the file size. A
     * null stream or any I/O or runtime error gives 0 instead of failing the load.
     */
    private static long readAssetSize(ContentResolver resolver, Uri assetUri) {
        InputStream inputStream = null;
        try {
            inputStream = resolver.openInputStream(assetUri);
            if (inputStream == null) {
                return 0;
            }
            long size = 0;
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                size += read;
            }
            return size;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "could not read asset " + assetUri, e);
            return 0;
        } finally {
            // A failure to close is only logged and does not change the size already returned.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "could not close asset " + assetUri, e);
                }
            }
        }
    }

    private static String getString(Cursor cursor, String column) {
        // getColumnIndex returns -1 for a missing column; in that case the method returns null
        // instead of letting the cursor throw.
        final int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getString(index) : null;
    }
}
