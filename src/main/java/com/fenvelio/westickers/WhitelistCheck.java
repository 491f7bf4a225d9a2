/*
 * Asks each installed and enabled WhatsApp variant, through that variant's own sticker whitelist
 * content provider, whether a pack identifier is already added. isWhitelisted uses
 * isPackageInstalled to see which variants are present, then queries each present one with
 * isWhitelistedFromProvider and stops at the first that does not answer yes. Nothing is kept
 * between calls, so every check repeats the package and provider lookups.
 */
package com.fenvelio.westickers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Asks the installed WhatsApp apps whether they already have a pack of this app.
 */
class WhitelistCheck {
    private static final String TAG = "WhitelistCheck";
    private static final String CONSUMER_WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    private static final String SMB_WHATSAPP_PACKAGE_NAME = "com.whatsapp.w4b";

    /**
     * True only when at least one WhatsApp is installed and every installed one reports the pack
     * as added. Any failure counts as not added.
     */
    static boolean isWhitelisted(Context context, String identifier) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final boolean consumerInstalled = isPackageInstalled(CONSUMER_WHATSAPP_PACKAGE_NAME, packageManager);
            final boolean smbInstalled = isPackageInstalled(SMB_WHATSAPP_PACKAGE_NAME, packageManager);
            if (!consumerInstalled && !smbInstalled) {
                return false;
            }
            // The business variant is only asked once the consumer variant has said yes, or when
            // the consumer variant is absent.
            if (consumerInstalled && !isWhitelistedFromProvider(context, identifier, CONSUMER_WHATSAPP_PACKAGE_NAME)) {
                return false;
            }
            if (smbInstalled && !isWhitelistedFromProvider(context, identifier, SMB_WHATSAPP_PACKAGE_NAME)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "could not check whether sticker pack " + identifier + " is whitelisted", e);
            return false;
        }
    }

    /**
     * The authority is built from the variant's package name, so each variant has its own
     * provider; this app's authority and the pack identifier go in as query parameters.
     */
    private static boolean isWhitelistedFromProvider(Context context, String identifier, String whatsappPackageName) {
        final Uri queryUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(whatsappPackageName + ".provider.sticker_whitelist_check")
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", BuildConfig.CONTENT_PROVIDER_AUTHORITY)
                .appendQueryParameter("identifier", identifier)
                .build();
        final Cursor cursor = context.getContentResolver().query(queryUri, null, null, null, null);
        // A null cursor counts as not added.
        if (cursor == null) {
            return false;
        }
        try {
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when there is no result column, and the catch in
                // isWhitelisted turns that into false.
                final int whitelistResult = cursor.getInt(cursor.getColumnIndexOrThrow("result"));
                // Only exactly 1 counts as added; 0 or any other value gives false.
                return whitelistResult == 1;
            }
            // An empty cursor counts as not added.
            return false;
        } finally {
            // The cursor is closed on every path, including when reading the column throws.
            cursor.close();
        }
    }

    private static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            // An app that is installed but disabled counts as absent, so it is neither queried nor
            // required to answer yes.
            return applicationInfo != null && applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
