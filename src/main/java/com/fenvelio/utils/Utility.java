/*
 * Mixed app-wide static state and helpers: shared bitmaps, flags, crop keys and activity
 * references live in public static fields that any class can read or overwrite, with no
 * synchronization. The two file helpers build the same external-storage path, cacheDir plus a
 * sub-folder, and name each file after the last segment of a URL, so isFileExitsInLocal looks
 * exactly where saveBitmap writes. The remaining helpers check connectivity, show a one-button
 * message dialog and load an image into a view through Glide.
 */
package com.fenvelio.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvelio.westickers.R;
import com.fenvelio.westickers.StickerMyPackListActivity;
import com.fenvelio.westickers.StickerPackListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utility {
    public static final String IMAGE_PATH = "http://apps.example/apps/";
    /**
     * Bitmaps handed between screens through these statics stay in memory until some caller
     * reassigns them.
     */
    public static Bitmap FINGER_CROP_BITMAP, bitmap;
    public static final String STICKERBOOK = "stickerbook";
    public static final String MY_STICKERS = "my_stickers";
    public static final String SAVE_PICTURE = "save_picture";
    public static final String CROP_RATIO = "crop_ratio";
    public static final String CROP_RATIO_16_9 = "crop_ratio_16_9";
    public static final String CROP_RATIO_1_1 = "crop_ratio_1_1";
    public static boolean stickerCreated, stickerDeleted;
    public static StickerMyPackListActivity stickerMyPackListActivity;
    public static StickerPackListActivity stickerPackListActivity;
    public static final String cacheDir = "/Android/data/com.fenvelio.westickers/cache/";
    /**
     * Evaluated once, when the class is first loaded, from the external storage root.
     */
    public final static String STICKER_SHOW = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/.WhatsappStickers/";
    public static int MAX_STICKER = 30;
    public static int TRAY_ICON_SIZE = 96;
    public static int DEFAULT_WIDTH = 5;
    public static final String mIdentifier = "MyPack";
    public static final String mName = "My Pack ";


    /**
     * Shared geometry: all four start at 0 and stay there until some caller assigns them.
     */
    public static int BITMAP_X=0, BITMAP_Y=0, BITMAP_WIDTH=0, BITMAP_HEIGHT=0;


    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the null check turns
        // that case into false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String saveBitmap(Bitmap bitmap, String folder_name, String url, int type) {

        // The directory is the external storage root plus cacheDir plus folder_name, created with
        // its parents on first use; the result of mkdirs is not checked.
        File directory = new File(Environment.getExternalStorageDirectory().toString(), cacheDir + folder_name + "/");
        if (!directory.exists()) {
            Log.i("CACHE", "Directory doesn't exist");
            directory.mkdirs();
        }

        // File name is the last path segment of the url, including the leading '/'
        // A url with no '/' gives index -1, and substring(-1) throws.
        String fileName = url.substring(url.lastIndexOf('/'));

        // The leading '/' does not escape the directory, because File(String, String) joins the
        // two parts. For example, url "x/y/a.webp" gives "/a.webp", which lands in the folder as
        // a.webp. An existing file of that name is removed first, so the new bytes replace it.
        File file = new File(directory.toString(), fileName);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fos = null;
        try {
            // Type 1 writes PNG, which is lossless and ignores the quality value 80. Any other
            // type writes lossy WEBP at quality 80.
            fos = new FileOutputStream(file);
            // Use the compress method on the BitMap object to write image to the OutputStream
            if (type == 1)
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            else
                bitmap.compress(Bitmap.CompressFormat.WEBP, 80, fos);

        } catch (Exception e) {
            // Failures are only printed, and the method still returns the path, so the result does
            // not show whether the file was written.
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }


    /**
     * The context must be an Activity, because it is cast to one before showing; any other Context
     * throws ClassCastException at that cast.
     */
    public static void createInfoDialog(final Context activity, String message) {

        final Dialog dialog = new Dialog(activity, R.style.AlertDialogCustom);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // FLAG_DIM_BEHIND must be set for this dimAmount to apply, and 0.2 darkens the content
        // behind only lightly.
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.custom_dialog_errore);
        // A transparent window background lets the custom layout's own shape show in place of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Only this exact message, compared ignoring case, makes the dialog non-cancelable. Back
        // presses and outside taps are then ignored, and only OK closes it.
        if (message.equalsIgnoreCase("Your session has expired. Please login again.")) {
            dialog.setCancelable(false);
        }
        final Button btnOk = dialog.findViewById(R.id.btnOk);
        TextView txtDialogMessage = dialog.findViewById(R.id.txtDialogMessage);

        txtDialogMessage.setText(message);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Showing is skipped when the activity is finishing, so no window is added to an activity
        // that is going away, which can throw.
        if (!dialog.isShowing() && !((Activity) activity).isFinishing()) {
            dialog.show();
        }
    }


    public static void bindImage(final Context mContext, String imageUrl, final ImageView imageView) {
        // Glide ties the request to mContext's lifecycle and loads asynchronously, filling the
        // view when the load completes.
        Glide.with(mContext)
                .load(imageUrl)
                .into(imageView);
    }

    public static boolean isFileExitsInLocal(String subDirectory, String url) {

        // The path is built the same way as in saveBitmap, including creating the directory, so a
        // folder appears even when the method only checks.
        File directory = new File(Environment.getExternalStorageDirectory().toString(), cacheDir + subDirectory + "/");
        if (!directory.exists()) {
            Log.i("CACHE", "Directory doesn't exist");
            directory.mkdirs();
        }

        String fileName = url.substring(url.lastIndexOf('/'));

        // Only existence is checked, so a partly written file left by a failed saveBitmap still
        // counts as present.
        return new File(directory.toString(), fileName).exists();
    }


}
