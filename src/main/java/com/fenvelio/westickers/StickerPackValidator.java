/*
 * Checks a pack against fixed limits before it is offered to WhatsApp. The checks cover the text
 * fields, sticker count, tray icon, each sticker file and the optional links, in that order. Every
 * failure is an IllegalStateException whose message includes the pack identifier. Image files are
 * read fully into memory through the content resolver, and only their headers are decoded to get
 * width and height.
 */
package com.fenvelio.westickers;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * WhatsApp's published rules for a sticker pack. verifyStickerPackValidity throws on the first
 * rule a pack breaks.
 */
class StickerPackValidator {
    /**
     * Limit for the identifier, name and publisher, counted with String.length, so a character
     * outside the basic plane counts as two.
     */
    private static final int CHAR_COUNT_MAX = 128;
    private static final int STICKER_COUNT_MIN = 3;
    private static final int STICKER_COUNT_MAX = 30;
    private static final int TRAY_IMAGE_DIMENSION_MIN = 24;
    private static final int TRAY_IMAGE_DIMENSION_MAX = 512;
    /**
     * Kilobyte limits are compared against the byte count times 1024. 50 KB is 51200 bytes, and a
     * tray of exactly that size passes.
     */
    private static final long TRAY_IMAGE_FILE_SIZE_MAX_KB = 50;
    private static final int STICKER_DIMENSION = 512;
    private static final long STICKER_FILE_SIZE_MAX_KB = 100;
    private static final int EMOJI_COUNT_MAX = 3;
    /**
     * One or more letters, digits, underscores, hyphens, dots or spaces. "my pack_1" passes, and
     * "pack/1" fails.
     */
    private static final String IDENTIFIER_PATTERN = "[a-zA-Z0-9_\\-. ]+";

    static void verifyStickerPackValidity(Context context, StickerPack stickerPack) throws IllegalStateException {
        // The identifier is checked first because every later message includes it.
        if (TextUtils.isEmpty(stickerPack.identifier)) {
            throw new IllegalStateException("sticker pack identifier is empty");
        }
        if (stickerPack.identifier.length() > CHAR_COUNT_MAX) {
            throw new IllegalStateException("sticker pack identifier cannot exceed " + CHAR_COUNT_MAX + " characters, sticker pack identifier: " + stickerPack.identifier);
        }
        if (!stickerPack.identifier.matches(IDENTIFIER_PATTERN)) {
            throw new IllegalStateException("sticker pack identifier can only contain a-z, A-Z, 0-9, _, -, . and space, sticker pack identifier: " + stickerPack.identifier);
        }
        if (TextUtils.isEmpty(stickerPack.name)) {
            throw new IllegalStateException("sticker pack name is empty, sticker pack identifier: " + stickerPack.identifier);
        }
        if (stickerPack.name.length() > CHAR_COUNT_MAX) {
            throw new IllegalStateException("sticker pack name cannot exceed " + CHAR_COUNT_MAX + " characters, sticker pack identifier: " + stickerPack.identifier);
        }
        if (TextUtils.isEmpty(stickerPack.publisher)) {
            throw new IllegalStateException("sticker pack publisher is empty, sticker pack identifier: " + stickerPack.identifier);
        }
        if (stickerPack.publisher.length() > CHAR_COUNT_MAX) {
            throw new IllegalStateException("sticker pack publisher cannot exceed " + CHAR_COUNT_MAX + " characters, sticker pack identifier: " + stickerPack.identifier);
        }

        final List<Sticker> stickers = stickerPack.getStickers();
        // A null list counts as 0 and fails the range check, so the loop below never walks a null
        // list.
        final int stickerCount = stickers == null ? 0 : stickers.size();
        // The range is inclusive: 3 and 30 stickers pass, while 2 and 31 throw.
        if (stickerCount < STICKER_COUNT_MIN || stickerCount > STICKER_COUNT_MAX) {
            throw new IllegalStateException("sticker pack must have between " + STICKER_COUNT_MIN + " and " + STICKER_COUNT_MAX
                    + " stickers, it has " + stickerCount + ", sticker pack identifier: " + stickerPack.identifier);
        }

        checkTrayImage(context, stickerPack);

        for (Sticker sticker : stickers) {
            checkSticker(context, stickerPack, sticker);
        }

        // Each link is optional; any link that is present is checked in the order listed.
        checkLink(stickerPack, "android play store link", stickerPack.androidPlayStoreLink);
        checkLink(stickerPack, "ios app store link", stickerPack.iosAppStoreLink);
        checkLink(stickerPack, "publisher website", stickerPack.publisherWebsite);
        checkLink(stickerPack, "privacy policy website", stickerPack.privacyPolicyWebsite);
        checkLink(stickerPack, "license agreement website", stickerPack.licenseAgreementWebsite);
    }

    private static void checkLink(StickerPack stickerPack, String what, String link) {
        // Null or empty links are allowed.
        if (TextUtils.isEmpty(link)) {
            return;
        }
        final String scheme = Uri.parse(link).getScheme();
        // The scheme test and the WEB_URL pattern must both pass, so a link with an ftp scheme
        // fails even if the pattern matches it.
        if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) || !Patterns.WEB_URL.matcher(link).matches()) {
            throw new IllegalStateException(what + " must be a valid http or https url: " + link + ", sticker pack identifier: " + stickerPack.identifier);
        }
    }

    private static void checkTrayImage(Context context, StickerPack stickerPack) {
        final Uri trayImageUri = stickerPack.trayImageUri;
        if (trayImageUri == null || TextUtils.isEmpty(trayImageUri.toString())) {
            throw new IllegalStateException("sticker pack has no tray image, sticker pack identifier: " + stickerPack.identifier);
        }
        final byte[] bytes;
        try {
            bytes = readBytes(context, trayImageUri);
        } catch (IOException e) {
            throw new IllegalStateException("cannot open tray image " + trayImageUri + ", sticker pack identifier: " + stickerPack.identifier, e);
        }
        // Size is checked before decoding, so an oversized file is reported as too large even if
        // it is not an image.
        if (bytes.length > TRAY_IMAGE_FILE_SIZE_MAX_KB * 1024) {
            throw new IllegalStateException("tray image should be less than " + TRAY_IMAGE_FILE_SIZE_MAX_KB + " KB, tray image size: "
                    + bytes.length + " bytes, sticker pack identifier: " + stickerPack.identifier);
        }
        final BitmapFactory.Options options = decodeBounds(bytes);
        // Bounds-only decoding leaves width or height non-positive when the bytes are not a
        // readable image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IllegalStateException("tray image cannot be decoded: " + trayImageUri + ", sticker pack identifier: " + stickerPack.identifier);
        }
        // Each side must lie between 24 and 512 inclusive, checked separately. The icon need not
        // be square, so 24x512 passes.
        if (options.outWidth < TRAY_IMAGE_DIMENSION_MIN || options.outWidth > TRAY_IMAGE_DIMENSION_MAX
                || options.outHeight < TRAY_IMAGE_DIMENSION_MIN || options.outHeight > TRAY_IMAGE_DIMENSION_MAX) {
            throw new IllegalStateException("tray image width and height must be between " + TRAY_IMAGE_DIMENSION_MIN + " and "
                    + TRAY_IMAGE_DIMENSION_MAX + " pixels, tray image is " + options.outWidth + "x" + options.outHeight
                    + ", sticker pack identifier: " + stickerPack.identifier);
        }
    }

    private static void checkSticker(Context context, StickerPack stickerPack, Sticker sticker) {
        final Uri uri = sticker.uri;
        // Messages name the sticker by its uri's file name, or by imageFileName when the uri has
        // none.
        final String stickerName = uri != null && uri.getLastPathSegment() != null ? uri.getLastPathSegment() : sticker.imageFileName;
        final String where = ", sticker: " + stickerName + ", sticker pack identifier: " + stickerPack.identifier;
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            throw new IllegalStateException("sticker has no file" + where);
        }
        // For file uris, a missing file is reported here directly. Other schemes rely on
        // openInputStream failing, which is turned into the same message below.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && (uri.getPath() == null || !new File(uri.getPath()).exists())) {
            throw new IllegalStateException("sticker file does not exist: " + uri + where);
        }
        final byte[] bytes;
        try {
            bytes = readBytes(context, uri);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("sticker file does not exist: " + uri + where, e);
        } catch (IOException e) {
            throw new IllegalStateException("cannot open sticker file: " + uri + where, e);
        }
        // The header is checked before decoding, so a PNG or JPEG of the right size is still
        // rejected.
        if (!isWebP(bytes)) {
            throw new IllegalStateException("sticker must be a WebP file" + where);
        }
        final BitmapFactory.Options options = decodeBounds(bytes);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IllegalStateException("sticker cannot be decoded as WebP" + where);
        }
        // Stickers must be exactly 512 by 512; unlike the tray, no range is accepted.
        if (options.outWidth != STICKER_DIMENSION || options.outHeight != STICKER_DIMENSION) {
            throw new IllegalStateException("sticker must be exactly " + STICKER_DIMENSION + "x" + STICKER_DIMENSION + " pixels, it is "
                    + options.outWidth + "x" + options.outHeight + where);
        }
        // Checked after the dimensions, so an oversized WebP with wrong dimensions is reported for
        // its dimensions. The limit is 102400 bytes inclusive.
        if (bytes.length > STICKER_FILE_SIZE_MAX_KB * 1024) {
            throw new IllegalStateException("sticker should be less than " + STICKER_FILE_SIZE_MAX_KB + " KB, sticker size: " + bytes.length + " bytes" + where);
        }
        // A null emoji list passes; otherwise up to three entries are allowed.
        if (sticker.emojis != null && sticker.emojis.size() > EMOJI_COUNT_MAX) {
            throw new IllegalStateException("sticker can have at most " + EMOJI_COUNT_MAX + " emojis, it has " + sticker.emojis.size() + where);
        }
    }

    /**
     * A WebP file starts with "RIFF", four bytes of length, then "WEBP".
     */
    private static boolean isWebP(byte[] bytes) {
        // Fewer than 12 bytes is never WebP. Bytes 4 to 7, the length, are not checked.
        return bytes.length >= 12
                && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
                && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P';
    }

    private static BitmapFactory.Options decodeBounds(byte[] bytes) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is parsed, so no pixels are allocated and decodeByteArray returns null.
        // The result is read from the options instead.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options;
    }

    /**
     * Reads the whole content into memory in 16 KB chunks and closes the stream once it is open. A
     * null stream is raised as FileNotFoundException, so checkSticker reports it as a missing
     * file.
     */
    private static byte[] readBytes(Context context, Uri uri) throws IOException {
        final InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            throw new FileNotFoundException("cannot open " + uri);
        }
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] data = new byte[16384];
            int read;
            while ((read = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, read);
            }
            return buffer.toByteArray();
        } finally {
            inputStream.close();
        }
    }
}
