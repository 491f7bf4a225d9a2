/*
 * Answers content queries with cursors built from the stickerbook JSON and opens sticker image
 * files for reading. The UriMatcher set up in onCreate sorts each URI: a metadata path gives one
 * row per pack, and a stickers path gives one row per sticker. A stickers_asset path is turned
 * into a file by finding the pack and matching the file name against its stickers' and tray icon's
 * Uris. Insert, delete and update are refused.
 */
package com.fenvelio.westickers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the saved stickerbook to WhatsApp. The packs are read again from the saved JSON on every
 * call, so a pack saved a moment ago is visible at once.
 */
public class StickerContentProvider extends ContentProvider {
    private static final String TAG = "StickerContentProvider";

    /**
     * These path segments and the column names below make up the URIs and cursor columns callers
     * see, so renaming any of them changes what a caller can query.
     */
    static final String METADATA = "metadata";
    static final String STICKERS = "stickers";
    static final String STICKERS_ASSET = "stickers_asset";

    static final String STICKER_PACK_IDENTIFIER_IN_QUERY = "sticker_pack_identifier";
    static final String STICKER_PACK_NAME_IN_QUERY = "sticker_pack_name";
    static final String STICKER_PACK_PUBLISHER_IN_QUERY = "sticker_pack_publisher";
    static final String STICKER_PACK_ICON_IN_QUERY = "sticker_pack_icon";
    static final String ANDROID_APP_DOWNLOAD_LINK_IN_QUERY = "android_play_store_link";
    static final String IOS_APP_DOWNLOAD_LINK_IN_QUERY = "ios_app_download_link";
    static final String PUBLISHER_EMAIL = "sticker_pack_publisher_email";
    static final String PUBLISHER_WEBSITE = "sticker_pack_publisher_website";
    static final String PRIVACY_POLICY_WEBSITE = "sticker_pack_privacy_policy_website";
    static final String LICENSE_AGREEMENT_WEBSITE = "sticker_pack_license_agreement_website";

    static final String STICKER_FILE_NAME_IN_QUERY = "sticker_file_name";
    static final String STICKER_FILE_EMOJI_IN_QUERY = "sticker_emoji";

    /**
     * DataArchiver adds the .json suffix, so packs are read from stickerbook.json in the files
     * folder.
     */
    private static final String STICKERBOOK = "stickerbook";

    private static final int METADATA_CODE = 1;
    private static final int METADATA_CODE_FOR_SINGLE_PACK = 2;
    private static final int STICKERS_CODE = 3;
    private static final int STICKERS_ASSET_CODE = 4;

    /**
     * The patterns are added in onCreate; until then every URI gives NO_MATCH.
     */
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        // The authority comes from BuildConfig and has to equal the provider's manifest authority
        // for URIs to be routed to this provider.
        final String authority = BuildConfig.CONTENT_PROVIDER_AUTHORITY;
        // metadata: every pack; metadata/<id>: one pack; stickers/<id>: the stickers of a pack;
        // stickers_asset/<id>/<file name>: one sticker or tray file of a pack.
        matcher.addURI(authority, METADATA, METADATA_CODE);
        matcher.addURI(authority, METADATA + "/*", METADATA_CODE_FOR_SINGLE_PACK);
        matcher.addURI(authority, STICKERS + "/*", STICKERS_CODE);
        // Example: stickers_asset/pack1/a.webp matches here, and openFile then takes pack1 and
        // a.webp from the last two segments.
        matcher.addURI(authority, STICKERS_ASSET + "/*/*", STICKERS_ASSET_CODE);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int code = matcher.match(uri);
        if (code == METADATA_CODE) {
            // Every saved pack gets a row; with no file or an unreadable one the cursor has its
            // columns and no rows.
            return getPackInfo(uri, getStickerPackList());
        } else if (code == METADATA_CODE_FOR_SINGLE_PACK) {
            final List<StickerPack> packs = new ArrayList<>();
            // An unknown or empty identifier leaves the list empty, so the answer is a cursor with
            // no rows rather than an error.
            final StickerPack stickerPack = findStickerPack(uri.getLastPathSegment());
            if (stickerPack != null) {
                packs.add(stickerPack);
            }
            return getPackInfo(uri, packs);
        } else if (code == STICKERS_CODE) {
            // An unknown pack still gives a cursor with both columns and no rows, because
            // getStickersForAStickerPack accepts null.
            return getStickersForAStickerPack(uri, findStickerPack(uri.getLastPathSegment()));
        } else {
            // Asset URIs also end up here: they are served only through openFile, never as a
            // cursor.
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Start 0 with UNKNOWN_LENGTH describes the whole file behind the descriptor.
        return new AssetFileDescriptor(openFile(uri, mode), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (matcher.match(uri) != STICKERS_ASSET_CODE) {
            throw new FileNotFoundException("Not a sticker asset: " + uri);
        }
        final List<String> pathSegments = uri.getPathSegments();
        final String identifier = pathSegments.get(pathSegments.size() - 2);
        final String fileName = pathSegments.get(pathSegments.size() - 1);
        // findStickerPack gives null for an unknown pack, and findAssetFile then gives null too,
        // so both an unknown pack and an unknown name end in FileNotFoundException.
        final File file = findAssetFile(findStickerPack(identifier), fileName);
        if (file == null) {
            throw new FileNotFoundException("No file " + fileName + " in sticker pack " + identifier);
        }
        // Whatever mode is asked for, the file is only ever handed out for reading.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        final String authority = BuildConfig.CONTENT_PROVIDER_AUTHORITY;
        switch (matcher.match(uri)) {
            case METADATA_CODE:
                return "vnd.android.cursor.dir/vnd." + authority + "." + METADATA;
            case METADATA_CODE_FOR_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + authority + "." + METADATA;
            case STICKERS_CODE:
                return "vnd.android.cursor.dir/vnd." + authority + "." + STICKERS;
            case STICKERS_ASSET_CODE:
                final String fileName = uri.getLastPathSegment();
                // Only a name ending in .png, in any letter case, is typed as PNG; every other
                // asset name, including one with no extension, is reported as WebP.
                if (fileName != null && fileName.toLowerCase().endsWith(".png")) {
                    return "image/png";
                }
                return "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider only reads: insert, delete and update all throw.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    private List<StickerPack> getStickerPackList() {
        // Each call loads and parses the whole JSON file, so every query and file open pays for a
        // full read; a missing or unreadable file counts as no packs.
        final ArrayList<StickerPack> stickerPacks = DataArchiver.readStickerPackJSON(getContext(), STICKERBOOK);
        if (stickerPacks == null) {
            return new ArrayList<>();
        }
        return stickerPacks;
    }

    private StickerPack findStickerPack(String identifier) {
        // A null or empty identifier returns before the file is read.
        if (TextUtils.isEmpty(identifier)) {
            return null;
        }
        for (StickerPack stickerPack : getStickerPackList()) {
            // If two packs share an identifier, the first one in the saved list is used.
            if (identifier.equals(stickerPack.identifier)) {
                return stickerPack;
            }
        }
        return null;
    }

    /**
     * The file of the pack's sticker, or else of its tray icon, whose file name is fileName; null
     * when the pack has none of that name.
     */
    private File findAssetFile(StickerPack stickerPack, String fileName) {
        if (stickerPack == null || TextUtils.isEmpty(fileName)) {
            return null;
        }
        // Stickers are checked before the tray icon, so when a sticker and the tray icon share a
        // file name, the sticker's file is returned.
        for (Sticker sticker : stickerPack.getStickers()) {
            // Only the last segment is compared, then the file is built from the Uri's full path;
            // for example, a sticker Uri ending in pack1/pack1-3.webp answers for the name
            // pack1-3.webp.
            if (sticker.uri != null && fileName.equals(sticker.uri.getLastPathSegment()) && sticker.uri.getPath() != null) {
                return new File(sticker.uri.getPath());
            }
        }
        final Uri trayImageUri = stickerPack.trayImageUri;
        if (trayImageUri != null && fileName.equals(trayImageUri.getLastPathSegment()) && trayImageUri.getPath() != null) {
            return new File(trayImageUri.getPath());
        }
        Log.e(TAG, "no asset " + fileName + " in sticker pack " + stickerPack.identifier);
        return null;
    }

    private Cursor getPackInfo(Uri uri, List<StickerPack> stickerPackList) {
        // MatrixCursor places values by position, so this column order must match the order of the
        // values in addRow below.
        final MatrixCursor cursor = new MatrixCursor(new String[]{
                STICKER_PACK_IDENTIFIER_IN_QUERY,
                STICKER_PACK_NAME_IN_QUERY,
                STICKER_PACK_PUBLISHER_IN_QUERY,
                STICKER_PACK_ICON_IN_QUERY,
                ANDROID_APP_DOWNLOAD_LINK_IN_QUERY,
                IOS_APP_DOWNLOAD_LINK_IN_QUERY,
                PUBLISHER_EMAIL,
                PUBLISHER_WEBSITE,
                PRIVACY_POLICY_WEBSITE,
                LICENSE_AGREEMENT_WEBSITE
        });
        for (StickerPack stickerPack : stickerPackList) {
            // The icon column holds only the tray file's name, which a caller then opens through a
            // stickers_asset URI handled by openFile.
            cursor.addRow(new Object[]{
                    stickerPack.identifier,
                    stickerPack.name,
                    stickerPack.publisher,
                    stickerPack.trayImageUri != null ? stickerPack.trayImageUri.getLastPathSegment() : null,
                    stickerPack.androidPlayStoreLink,
                    stickerPack.iosAppStoreLink,
                    stickerPack.publisherEmail,
                    stickerPack.publisherWebsite,
                    stickerPack.privacyPolicyWebsite,
                    stickerPack.licenseAgreementWebsite
            });
        }
        // With a notification URI set, observers of this URI are told when notifyChange is called
        // for it; this is skipped when the provider has no context.
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    private Cursor getStickersForAStickerPack(Uri uri, StickerPack stickerPack) {
        final MatrixCursor cursor = new MatrixCursor(new String[]{STICKER_FILE_NAME_IN_QUERY, STICKER_FILE_EMOJI_IN_QUERY});
        if (stickerPack != null) {
            for (Sticker sticker : stickerPack.getStickers()) {
                // Emojis are joined with commas; a sticker with no emoji list gets an empty
                // string, and one with no Uri gets a null file name.
                cursor.addRow(new Object[]{
                        sticker.uri != null ? sticker.uri.getLastPathSegment() : null,
                        sticker.emojis != null ? TextUtils.join(",", sticker.emojis) : ""
                });
            }
        }
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }
}
