/*
 * Shows one sticker pack with its tray icon and sticker previews, and asks WhatsApp to enable it.
 * onCreate resolves the pack from the launching intent and finishes at once if none is found. A
 * pack made on the phone is sent to WhatsApp straight away. A server pack first has its missing
 * files fetched by DownloadPackAsyncTask, which keeps the add button disabled while it runs and
 * sends the request when it succeeds. WhatsApp's answer comes back through onActivityResult under
 * the ADD_PACK request code.
 */
package com.fenvelio.westickers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvelio.utils.Utility;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one pack and adds it to WhatsApp. The "sticker_pack" extra is either the pack's identifier
 * (looked up in the stickerbook) or the pack itself.
 */
public class StickerPackDetailsActivity extends BaseActivity {
    private static final String TAG = "StickerPackDetails";
    private static final String PREVIEW_PATH = "http://apps.stickerstore.example/apps/";
    /**
     * Request code for the WhatsApp intent, checked again in onActivityResult to pick out its
     * answer.
     */
    private static final int ADD_PACK = 200;

    /**
     * Set once in onCreate. Every other method assumes it is non-null, which holds because
     * onCreate returns before wiring any view when it is null.
     */
    private StickerPack stickerPack;
    /**
     * Kept as a field so the download task can turn the button off and back on around a fetch.
     */
    private Button addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_details);

        stickerPack = readStickerPack();
        // finish does not end onCreate, so the return is needed to keep the code below from
        // reading a null pack.
        if (stickerPack == null) {
            Log.e(TAG, "onCreate: no sticker pack for extra " + (getIntent().getExtras() != null ? getIntent().getExtras().get("sticker_pack") : null));
            Toast.makeText(this, R.string.details_pack_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (getSupportActionBar() != null) {
            // The up arrow shows only when the caller passes show_up_button as true.
            getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("show_up_button", false));
            getSupportActionBar().setTitle(stickerPack.name);
        }

        ((TextView) findViewById(R.id.pack_name)).setText(stickerPack.name);
        ((TextView) findViewById(R.id.author)).setText(stickerPack.publisher);
        showTrayImage((ImageView) findViewById(R.id.tray_image));
        showStickers((LinearLayout) findViewById(R.id.sticker_list));

        addButton = findViewById(R.id.add_to_whatsapp_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addStickerPackToWhatsApp();
            }
        });

        findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchInfoActivity();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // WhatsApp reports a rejected pack as a cancelled result. The reason is logged only in
        // that case and only when a validation_error extra is present; every other result is
        // ignored.
        if (requestCode == ADD_PACK && resultCode == Activity.RESULT_CANCELED && data != null) {
            final String validationError = data.getStringExtra("validation_error");
            if (validationError != null) {
                Log.e(TAG, "Validation failed:" + validationError);
            }
        }
    }

    /**
     * A StickerPack extra is used as it is. A String extra is treated as an identifier: the
     * stickerbook is initialised, then its packs are scanned in order and the first one with an
     * equal identifier is returned. Any other extra type, no extra, or no match gives null.
     */
    private StickerPack readStickerPack() {
        final Bundle extras = getIntent().getExtras();
        final Object extra = extras != null ? extras.get("sticker_pack") : null;
        if (extra instanceof StickerPack) {
            return (StickerPack) extra;
        }
        if (extra instanceof String) {
            StickerBook.init(this);
            if (StickerBook.allStickerPacks != null) {
                for (StickerPack pack : StickerBook.allStickerPacks) {
                    if (extra.equals(pack.identifier)) {
                        return pack;
                    }
                }
            }
        }
        return null;
    }

    private boolean isLocalPack() {
        // Null, or any text other than "true" in any letter case, counts as a server pack.
        return "true".equalsIgnoreCase(stickerPack.localStickerPack);
    }

    private void showTrayImage(ImageView trayImageView) {
        final Uri trayImageUri = stickerPack.trayImageUri;
        if (trayImageUri == null) {
            return;
        }
        final File trayFile = trayImageUri.getPath() != null ? new File(trayImageUri.getPath()) : null;
        // The pack's own uri is used when the pack is local or when the file it names already
        // exists on the device, for example after an earlier download.
        if (isLocalPack() || (trayFile != null && trayFile.exists())) {
            Picasso.with(this).load(trayImageUri).into(trayImageView);
        } else {
            // A server pack's tray icon is only on the catalogue server until it is added.
            Picasso.with(this).load(Utility.IMAGE_PATH + stickerPack.identifier + "/" + trayImageUri.getLastPathSegment()).into(trayImageView);
        }
    }

    private void showStickers(LinearLayout stickerList) {
        // 128 and 8 density-independent pixels converted to pixels. At density 2.0 each preview is
        // 256 by 256 pixels with 16-pixel margins; the cast truncates any fraction.
        final int size = (int) (128 * getResources().getDisplayMetrics().density);
        final int margin = (int) (8 * getResources().getDisplayMetrics().density);
        for (Sticker sticker : stickerPack.getStickers()) {
            final ImageView imageView = new ImageView(this);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            layoutParams.setMargins(margin, margin, margin, margin);
            imageView.setLayoutParams(layoutParams);
            imageView.setContentDescription(getString(R.string.details_sticker));
            // Local stickers show their display image and fall back to the WebP uri when no
            // display image is set. Server stickers show a PNG preview fetched by pack identifier
            // and image file name.
            if (isLocalPack()) {
                Picasso.with(this)
                        .load(sticker.localUri != null ? sticker.localUri : sticker.uri)
                        .into(imageView);
            } else {
                Picasso.with(this)
                        .load(PREVIEW_PATH + stickerPack.identifier + "/" + sticker.imageFileName + ".png")
                        .into(imageView);
            }
            stickerList.addView(imageView);
        }
    }

    private void addStickerPackToWhatsApp() {
        // A local pack's files are expected to be in place already, so only server packs go
        // through the download.
        if (isLocalPack()) {
            sendAddIntent();
        } else {
            // Stops a second tap from starting a parallel download. onPostExecute turns the button
            // back on, whether or not the fetch succeeded, as long as the activity is still alive.
            addButton.setEnabled(false);
            new DownloadPackAsyncTask(this).execute(stickerPack);
        }
    }

    private void sendAddIntent() {
        final Intent intent = new Intent();
        // The authority tells WhatsApp which content provider to query for this pack, so the
        // identifier must be one that provider serves.
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", stickerPack.identifier);
        intent.putExtra("sticker_pack_authority", BuildConfig.CONTENT_PROVIDER_AUTHORITY);
        intent.putExtra("sticker_pack_name", stickerPack.name);
        try {
            startActivityForResult(intent, ADD_PACK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }

    private void launchInfoActivity() {
        final Intent intent = new Intent(this, StickerPackInfoActivity.class);
        // A missing tray uri is passed as an empty string rather than null.
        intent.putExtra("sticker_pack_tray_icon", stickerPack.trayImageUri != null ? stickerPack.trayImageUri.toString() : "");
        intent.putExtra("sticker_pack_website", stickerPack.publisherWebsite);
        intent.putExtra("sticker_pack_email", stickerPack.publisherEmail);
        intent.putExtra("sticker_pack_privacy_policy", stickerPack.privacyPolicyWebsite);
        startActivity(intent);
    }

    /**
     * Fetches a server pack's missing files (tray icon and stickers) from the catalogue server,
     * each into the very file the pack names, then asks WhatsApp to add the pack.
     */
    static class DownloadPackAsyncTask extends AsyncTask<StickerPack, Void, Boolean> {
        /**
         * Held weakly so a running download does not keep a closed activity in memory.
         */
        private final WeakReference<StickerPackDetailsActivity> activityWeakReference;

        DownloadPackAsyncTask(StickerPackDetailsActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(StickerPack... stickerPacks) {
            // Only the first pack passed in is handled. The tray icon is fetched first, then the
            // stickers in list order.
            final StickerPack pack = stickerPacks[0];
            final List<Uri> files = new ArrayList<>();
            if (pack.trayImageUri != null) {
                files.add(pack.trayImageUri);
            }
            for (Sticker sticker : pack.getStickers()) {
                if (sticker.uri != null) {
                    files.add(sticker.uri);
                }
            }
            for (Uri uri : files) {
                // A uri with no usable path or file name can't be mapped to a local file or a
                // server name, so it is logged and skipped without failing the pack.
                if (uri.getPath() == null || uri.getPath().isEmpty() || uri.getLastPathSegment() == null) {
                    Log.e(TAG, "download: no file for " + uri);
                    continue;
                }
                final File file = new File(uri.getPath());
                // Files already on disk are not fetched again, so a retry after a failure only
                // fetches what is still missing.
                if (file.exists()) {
                    continue;
                }
                // The server name is the pack identifier plus the file name. For identifier p1 and
                // a file ending in 3.webp, the request is IMAGE_PATH followed by p1/3.webp.
                final String url = Utility.IMAGE_PATH + pack.identifier + "/" + uri.getLastPathSegment();
                // The first failed file ends the whole task with false. Files fetched before it
                // stay on disk.
                if (!download(url, file)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            // Runs on the main thread. Nothing is touched when the activity has been collected or
            // is finishing.
            final StickerPackDetailsActivity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.addButton.setEnabled(true);
            if (downloaded) {
                activity.sendAddIntent();
            } else {
                Toast.makeText(activity, R.string.details_download_failed, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Returns true only after the whole response body has been copied into the file. Any
         * non-200 status or I/O error gives false.
         */
        private static boolean download(String url, File file) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Allows 15 seconds to connect and 30 seconds between reads, so a stalled server
                // fails the task instead of hanging it.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "download: " + url + " answered " + connection.getResponseCode());
                    return false;
                }
                final File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    // Creates missing parent folders so FileOutputStream can create the file. If
                    // mkdirs fails, the failure surfaces as an IOException when the file is
                    // opened.
                    parent.mkdirs();
                }
                final InputStream inputStream = connection.getInputStream();
                try {
                    final OutputStream outputStream = new FileOutputStream(file);
                    try {
                        final byte[] buffer = new byte[8192];
                        int read;
                        while ((read = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, read);
                        }
                    } finally {
                        // Each stream is closed in its own finally, the output before the input,
                        // so neither is left open if the copy throws.
                        outputStream.close();
                    }
                } finally {
                    inputStream.close();
                }
                return true;
            } catch (IOException e) {
                Log.e(TAG, "download: could not fetch " + url + " into " + file, e);
                // A partly written file would look present next time, so it is removed.
                if (file.exists()) {
                    file.delete();
                }
                return false;
            } finally {
                if (connection != null) {
                    // Releases the connection on every path, including the early return for a bad
                    // status.
                    connection.disconnect();
                }
            }
        }
    }
}
