/*
 * Lets the user pick a picture from the camera or gallery, crop it square in CropActivity, cut a
 * freehand region out of it by painting strokes, and save the result as a sticker in a local pack
 * kept in the "stickerbook" JSON file. Pictures move through static fields: Utility.bitmap holds
 * the cropped original, Utility.FINGER_CROP_BITMAP holds the scaled base that cutImage cuts from,
 * and DrawView.paths holds the strokes, next to the instance fields mBitmap (current base) and
 * resultingImage (last cut). Each new base goes through initFingerCropLayout, which fits it to the
 * screen and rebuilds the DrawView, and finishing a mask pass calls cutImage. Done renders the
 * square llImage to a bitmap, saves it as PNG and WebP, advances the pack and sticker counters
 * kept in PrefUtils, rewrites the sticker book and restarts the pack list screen. Two interstitial
 * ads are created and loaded along the way.
 */
package com.fenvelio.westickers;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.fenvelio.utils.PrefUtils;
import com.fenvelio.utils.Utility;
import com.fenvelio.westickers.fingercrop.DrawView;
import com.fenvelio.westickers.webapi.TinyDB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The activity is its own click listener, so the single onClick below serves every button
 * registered in initViewAction, told apart by view id.
 */
public class CreateStickerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * onActivityResult routes on these codes: 1 and 2 bring in a new picture, which is then sent
     * to CropActivity under 10.
     */
    public static final int REQUEST_CODE_GALLERY = 1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 2;
    public static final int REQUEST_CODE_CROP_PICTURE = 10;
    /**
     * Interstitial for the save step, created in initViews, which also starts loading it; being
     * static, it outlives this activity instance.
     */
    public static InterstitialAd mInterstitialAdSave;
    CreateStickerActivity activity;
    Bitmap bitmap;
    /**
     * Layout geometry filled by initFingerCropLayout: mDensity turns the reserved dp into pixels,
     * viewWidth and viewHeight are the space left for the picture, and bmWidth and bmHeight are
     * the picture size fitted into that space.
     */
    double mDensity;
    int actionBarHeight;
    int bottombarHeight;
    int viewWidth;
    int viewHeight;
    DrawView drawView;
    double viewRatio;
    double bmRatio;
    int bmWidth;
    int bmHeight;
    TinyDB tinyDB;
    KProgressHUD progressbarfull;
    /**
     * Current base picture for cutting; replaced by the last cut when a new mask pass starts, and
     * by Utility.bitmap on reset or after a new crop, and rescaled by initFingerCropLayout to
     * bmWidth x bmHeight.
     */
    Bitmap mBitmap;
    /**
     * Set by cutImage when the strokes produced a fully transparent result, cleared at the start
     * of every cut.
     */
    boolean isEmptyBitmap = false;
    public static int stroke_width = 20;
    /**
     * Last successful cut, or null when there is none yet; setBitmap shows it in preference to
     * mBitmap, and a new mask pass uses it as its base.
     */
    Bitmap resultingImage;
    LinearLayout btDone;
    /**
     * True when the next save must start a new local pack rather than append to the last one; set
     * on first run in initViews and decided again on every Done.
     */
    boolean addNewSticker = false;
    /**
     * On Done, stickerPackList gathers the stored packs flagged local ("true", case ignored),
     * arrayFromJsonList gets all the others, and stickerPackListAll holds everything read from the
     * stickerbook file.
     */
    ArrayList<StickerPack> stickerPackList = new ArrayList<>();
    ArrayList<StickerPack> stickerPackListAll = new ArrayList<>();
    /**
     * Measured size of llImage, recorded once by the global layout listener in initViews; only
     * width is used, for both sides of the rendered sticker.
     */
    public int width, height;
    ArrayList<StickerPack> arrayFromJsonList = new ArrayList<>();
    private LinearLayout llMain;
    private ImageView ivImage;
    private LinearLayout llImage;
    private RelativeLayout rl_main_cut;
    private RelativeLayout mainLayout;
    private RelativeLayout ll_main;
    private ImageView im_crop_image_view;
    private ImageView ivCroppedImage;
    private LinearLayout llSelectImage, llMaskCut, llReset;
    private ImageView ivSelectImage, ivMaskCut, ivReset;
    private LinearLayout llTools;
    private RelativeLayout rlClose, rlDoneMask;
    private ImageView ivCancel, ivDoneMask;
    private LinearLayout llMaskInfo;
    private InterstitialAd mInterstitialAd;
    public SeekBar sbBrushSize;
    private KProgressHUD progressBar;
    public int brushSize;
    /**
     * Brush size bounds for the seek bar: 2 to 80, starting at 67; the minimum takes effect only
     * on API 26 and above.
     */
    private final int MINIMUM_BRUSH_SIZE = 2;
    private final int DEFAULT_BRUSH_SIZE = 67;
    private final int MAXIMUM_BRUSH_SIZE = 80;
    Button btAddImage;
    private static final String TAG = "CreateStickerActivity";
    private final int STORAGE_REQUEST_CODE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_sticker);
        activity = this;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.create_sticker);
        }
        findViews();
        initViews();
        initViewAction();
    }

    /**
     * Must run before initViews and initViewAction, which both use these views.
     */
    private void findViews() {
        btAddImage = findViewById(R.id.btAddImage);
        ivImage = findViewById(R.id.ivImage);
        llImage = findViewById(R.id.llImage);
        rl_main_cut = findViewById(R.id.rl_main_cut);
        mainLayout = findViewById(R.id.mainLayout);
        ll_main = findViewById(R.id.ll_main);
        im_crop_image_view = findViewById(R.id.im_crop_image_view);
        ivCroppedImage = findViewById(R.id.ivCroppedImage);
        btDone = findViewById(R.id.btDone);
        llSelectImage = findViewById(R.id.llSelectImage);
        llMaskCut = findViewById(R.id.llMaskCut);
        llReset = findViewById(R.id.llReset);
        ivSelectImage = findViewById(R.id.ivSelectImage);
        ivMaskCut = findViewById(R.id.ivMaskCut);
        ivReset = findViewById(R.id.ivReset);
        llTools = findViewById(R.id.llTools);
        ivCancel = findViewById(R.id.ivCancel);
        ivDoneMask = findViewById(R.id.ivDoneMask);
        rlClose = findViewById(R.id.rlClose);
        rlDoneMask = findViewById(R.id.rlDoneMask);
        llMaskInfo = findViewById(R.id.llMaskInfo);
        sbBrushSize = findViewById(R.id.sbBrushSize);
        llMain = findViewById(R.id.llMain);
    }

    /**
     * Sets up the starting state: two interstitials, the first picture as cut base, the pack
     * counters on first run, square view sizes and the brush seek bar.
     */
    private void initViews() {
        btDone.setEnabled(true);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.after_photo_selection_unit_id_interstitial));

        mInterstitialAdSave = new InterstitialAd(this);
        mInterstitialAdSave.setAdUnitId(getString(R.string.created_sticker_unit_id_interstitial));

        // No cut exists yet, so setBitmap and a new mask pass fall back to mBitmap.
        resultingImage = null;

        ivCroppedImage.setVisibility(View.GONE);
        ll_main.setVisibility(View.VISIBLE);

        // Utility.bitmap is the picture passed in from the previous screen; it becomes both the
        // cut source and the base, and the static strokes are cleared so the new DrawView starts
        // empty.
        Utility.FINGER_CROP_BITMAP = Utility.bitmap;
        mBitmap = Utility.bitmap;
        ivCroppedImage.setImageBitmap(mBitmap);
        DrawView.paths.clear();

        // The preview is shown and the drawing surface hidden; mask mode only starts from the
        // llMaskCut button.
        ivCroppedImage.setVisibility(View.VISIBLE);
        ll_main.setVisibility(View.GONE);
        initFingerCropLayout();


        // After 100 ms the first interstitial is shown if it has already loaded, and a new load
        // starts in both branches so a later show has an ad ready.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                } else {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }
        }, 100);

        mInterstitialAdSave.loadAd(new AdRequest.Builder().build());

        // First run only: both counters start at "0", and a sticker_position of 0 makes the first
        // Done open pack 1, as traced in onClick.
        if (!PrefUtils.contain(activity, "sticker_position")) {
            PrefUtils.save(activity, "sticker_position", "0");
            addNewSticker = true;
        }
        if (!PrefUtils.contain(activity, "sticker_pack_position")) {
            PrefUtils.save(activity, "sticker_pack_position", "0");
        }

        tinyDB = new TinyDB(activity);
        String loadedData = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("my_stickers", "");
        Gson gson = new Gson();
        StickerPack stickerPack = gson.fromJson(loadedData, StickerPack.class);
        Log.e(TAG, "initViews:stickerPackList tinyDB:: " + stickerPack);

        // llImage, the preview and llMain are all sized to the screen width, so the rendered
        // sticker is square; on a 1080 px wide screen llImage is 1080 x 1080.
        llImage.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
        llImage.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;
        ivCroppedImage.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;
        llMain.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;
        // The listener removes itself on its first call, so width and height keep the first
        // measured size only; removeGlobalOnLayoutListener is the older name of the same call,
        // used below API 16.
        llImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    llImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    llImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                width = llImage.getMeasuredWidth();
                height = llImage.getMeasuredHeight();
            }
        });

        // SeekBar.setMin exists only from API 26; on older devices the bar keeps its default
        // minimum of 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sbBrushSize.setMin(MINIMUM_BRUSH_SIZE);
        }
        sbBrushSize.setMax(MAXIMUM_BRUSH_SIZE);
        brushSize = DEFAULT_BRUSH_SIZE;
        sbBrushSize.setProgress(brushSize);

        // Both mask-mode buttons are tinted grey by multiplying their pixels with the colour.
        ivCancel.setColorFilter(ContextCompat.getColor(activity, R.color.grey), android.graphics.PorterDuff.Mode.MULTIPLY);
        ivDoneMask.setColorFilter(ContextCompat.getColor(activity, R.color.grey), android.graphics.PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Wires the buttons to onClick, the brush seek bar to the DrawView, and a logging listener to
     * the first interstitial.
     */
    private void initViewAction() {
        btAddImage.setOnClickListener(this);
        btDone.setOnClickListener(this);

        llSelectImage.setOnClickListener(this);
        llMaskCut.setOnClickListener(this);
        llReset.setOnClickListener(this);

        rlClose.setOnClickListener(this);
        rlDoneMask.setOnClickListener(this);

        // initViews has already run, so this replaces the preview picture set there with
        // MyApplication.finalBitmap until setBitmap or a cut changes it.
        ivCroppedImage.setImageBitmap(MyApplication.finalBitmap);
        sbBrushSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The brush size is applied only when the thumb is released, not during the drag;
                // drawView stays null until initFingerCropLayout has built one.
                brushSize = seekBar.getProgress();
                if (drawView != null) drawView.changeBrushSize(seekBar.getProgress());
            }
        });

        // Only logs ad lifecycle events; showing and reloading are driven from initViews and the
        // select-image tap.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.v("TAG", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.v("TAG", "onAdFailedToLoad");
            }

            @Override
            public void onAdOpened() {
                Log.v("TAG", "onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                Log.v("TAG", "onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                Log.v("TAG", "onAdClosed");
            }
        });

    }

    /**
     * Creates the HUD on first use and shows the same instance on later calls.
     */
    protected void showProgressDialog() {
        if (progressbarfull == null) {
            progressbarfull = KProgressHUD.create(activity)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setMaxProgress(300)
                    .setLabel("Please wait...")
                    .show();
        } else {
            progressbarfull.show();
        }
    }

    /**
     * Does nothing when the HUD was never created or is already hidden.
     */
    protected void hideDialog() {
        if (progressbarfull != null && progressbarfull.isShowing()) {
            progressbarfull.dismiss();
        }
    }

    /**
     * Offers camera, gallery or cancel in an untitled dialog with a transparent window; each
     * button dismisses the dialog before starting its action.
     */
    private void showChooser() {

        final Dialog dialog = new Dialog(activity);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.changeprofilepic_dialog);
        Button btnCamera = dialog.findViewById(R.id.buttoncamera);
        Button btnGallery = dialog.findViewById(R.id.buttongallery);
        Button btnCancel = dialog.findViewById(R.id.buttoncancel);
        TextView tv_popup_titile = dialog.findViewById(R.id.tv_popup_titile);
        tv_popup_titile.setText(getResources().getString(R.string.choose_picture));

        btnCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                takePicture();

            }

        });

        btnGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                openGallery();
            }

        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Any exception from show is printed, and the tap then has no visible effect.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the EXIF orientation from the URI's path, so selectedImage must point at a readable
     * image file, and ExifInterface throws IOException when it can't be read. Rotations of 90, 180
     * and 270 are undone by rotating the bitmap by that angle; every other value, flips included,
     * returns img unchanged.
     */
    public Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {

        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Log.e(TAG, "rotateImageIfRequired: " + orientation);
        // Rotate the bitmap if required

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return TransformationUtils.rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return TransformationUtils.rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return TransformationUtils.rotateImage(img, 270);
            default:
                return img;
        }
    }

    /**
     * Builds the cut by drawing every stored stroke opaque white into a transparent bitmap the
     * size of FINGER_CROP_BITMAP, then drawing the picture over it with SRC_IN, which keeps
     * picture pixels only where a stroke left alpha. For example, one 60 px stroke across a 1080 x
     * 1080 base leaves a 60 px band of the picture and transparency everywhere else.
     */
    private void cutImage() {
        Bitmap secondBitmap = Utility.FINGER_CROP_BITMAP;

        // Same-size rescale whose config is reused for the result and for the blank comparison
        // bitmap, since Bitmap.sameAs only matches bitmaps with equal size and config.
        Bitmap originalBitmapforscaling = Bitmap.createScaledBitmap(secondBitmap, secondBitmap.getWidth(), secondBitmap.getHeight(), true);

        resultingImage = Bitmap.createBitmap(secondBitmap.getWidth(), secondBitmap.getHeight(), originalBitmapforscaling.getConfig());
        Bitmap blankBitmap = Bitmap.createBitmap(resultingImage.getWidth(), resultingImage.getHeight(), resultingImage.getConfig());

        isEmptyBitmap = false;
        Canvas canvas = new Canvas(resultingImage);
        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setAntiAlias(true);

        paint.setStrokeWidth(brushSize);
        paint.setStyle(Paint.Style.STROKE);

        // Each path is stroked at the width it was recorded with.
        for (Pair<Path, Float> p : DrawView.paths) {
            paint.setStrokeWidth(p.second);
            canvas.drawPath(p.first, paint);
        }

        // From here the paint composites instead of stroking: SRC_IN scales the drawn picture by
        // the alpha already on the canvas, so unstroked areas stay transparent.
        paint.setXfermode(new android.graphics.PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(originalBitmapforscaling, 0, 0, paint);

        // The result is compared with a fully transparent bitmap of the same size and config. If
        // no stroke covered the bitmap, the cut is rejected: the blank result is dropped (the
        // picture stays in mBitmap) and the strokes are kept so the user can keep drawing.
        if (resultingImage != null && resultingImage.sameAs(blankBitmap)) {
            isEmptyBitmap = true;
            resultingImage = null;
            Toast.makeText(activity, getString(R.string.can_not_add_empty_image), Toast.LENGTH_SHORT).show();
        } else {
            // On success the cut replaces the preview, mask mode closes and the strokes are
            // cleared, so the next mask pass starts empty on top of resultingImage.
            ivCroppedImage.setImageBitmap(resultingImage);
            ivCroppedImage.setVisibility(View.VISIBLE);
            ll_main.setVisibility(View.GONE);
            llMaskInfo.setVisibility(View.GONE);
            llTools.setVisibility(View.VISIBLE);
            btDone.setVisibility(View.VISIBLE);
            llMaskCut.setBackgroundResource(R.drawable.rounded_border_drawable);
            ivMaskCut.setImageResource(R.drawable.mask);
            DrawView.paths.clear();
        }

    }

    /**
     * Lays v out at the origin with its layout-param size and draws it into a new ARGB_8888 bitmap
     * of width x height; anything outside that bitmap is dropped. Width and height must be
     * positive, which holds once llImage has been measured; with llImage at 1080 x 1080 and width
     * 1080 the whole square is captured.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
        v.draw(c);
        return b;
    }

    /**
     * Writes the bitmap as full-quality PNG into the app-private directory "imageDir" under a
     * fixed file name, so each call replaces the previous file, and returns the directory's path
     * rather than the file's. A write failure is only printed.
     */
    private String saveToInternalStorage(Bitmap bitmapImage) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, "profile.jpg");

        Log.e(TAG, "saveToInternalStorage: mypath::" + mypath);
        Log.e(TAG, "saveToInternalStorage: " + getStickerIconUri("MyPack1", "1"));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return directory.getAbsolutePath();
    }

    /**
     * Builds a file URI of the form <filesDir>/<parentFolder>/<parentFolder>-<fileName>.webp, so
     * "MyPack1" and "1" give .../MyPack1/MyPack1-1.webp. ImageManipulation.dirChecker is called on
     * the folder first; the file itself need not exist for the URI to be returned.
     */
    public Uri getStickerIconUri(String parentFolder, String fileName) {
        try {
            ImageManipulation.dirChecker(getFilesDir() + "/" + parentFolder);
            String dir = getFilesDir() + "/" + parentFolder + "/";
            String name = parentFolder + "-" + fileName + ".webp";
            String wholePath = dir + name;
            Log.e("Sticker Icon: ", "path: " + wholePath);
            return Uri.fromFile(new File(wholePath));

        } catch (Exception e) {
            e.printStackTrace();
            return Uri.parse("");
        }
    }

    /**
     * Writes finalBitmap as <image_name>.png into a dot-prefixed folder at the root of external
     * storage, creating the folder on first use and replacing any file with that name. An
     * IOException is printed, not thrown, and the media-scan broadcast asks the system to index
     * the file.
     */
    private File saveImage(Bitmap finalBitmap, String image_name) {

        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        root = root + "/.WhatsappStickers";

        File myDir = new File(root);

        if (!myDir.exists()) {
            myDir.mkdirs();
        }

        String fname = image_name + ".png";
        File file = new File(myDir, fname);
        Log.e(TAG, "saveImage: file.getAbsolutePath()::" + file.getAbsolutePath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "saveImage::: " + file.getAbsolutePath());
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file;
    }


    /**
     * Height comes before width in the arguments. Each scale factor is target over source, so a
     * 200 x 100 bitmap with newHeight 50 and newWidth 50 is scaled by 0.25 across and 0.5 down;
     * filtering is off.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    /**
     * Encodes to JPEG at quality 100, then re-encodes at 90, 80 and so on while the result exceeds
     * 100 KB in whole kilobytes, so up to 103,423 bytes still passes. Example: 300 KB at 100, 140
     * KB at 90 and 95 KB at 80 stops after the 80 pass. The decoded result has no transparency,
     * since JPEG has no alpha channel.
     */
    private Bitmap compressImage(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int quality = 90;
        while ((baos.toByteArray().length / 1024) > 100) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality = quality - 10;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(in, null, null);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btDone:

                // Done stays disabled from here on, so a second tap can't start a second save; the
                // activity finishes once the save completes.
                btDone.setEnabled(false);
                showProgressDialog();
                // After a 200 ms delay an AsyncTask starts, but its doInBackground only logs and
                // posts the whole save through runOnUiThread, so reading, file writing and the
                // JSON update all run on the main thread.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected Void doInBackground(Void... voids) {

                                Log.e(TAG, "onClick:height:: " + height);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Splits the stored packs: those flagged local are
                                        // appended to stickerPackList and all others go into
                                        // arrayFromJsonList; if the file is missing or holds no
                                        // packs, both lists stay as they were.
                                        if (DataArchiver.readStickerPackJSON(activity, "stickerbook") != null && DataArchiver.readStickerPackJSON(activity, "stickerbook").size() > 0) {


                                            stickerPackListAll = new ArrayList<>();
                                            stickerPackListAll.addAll(DataArchiver.readStickerPackJSON(activity, "stickerbook"));
                                            for (int i = 0; i < stickerPackListAll.size(); i++) {
                                                if (!TextUtils.isEmpty(stickerPackListAll.get(i).getLocalStickerPack()) && stickerPackListAll.get(i).getLocalStickerPack().equalsIgnoreCase("true")) {
                                                    stickerPackList.add(stickerPackListAll.get(i));
                                                }
                                            }
                                            arrayFromJsonList.clear();
                                            for (int i = 0; i < stickerPackListAll.size(); i++) {
                                                if (!TextUtils.isEmpty(stickerPackListAll.get(i).getLocalStickerPack()) && stickerPackListAll.get(i).getLocalStickerPack().equalsIgnoreCase("true")) {
                                                    Log.e(TAG, "run: ");
                                                } else {
                                                    arrayFromJsonList.add(stickerPackListAll.get(i));
                                                }
                                            }
                                        }

                                        // Tells whether the pack for the current
                                        // sticker_pack_position can still take another sticker.
                                        boolean identifierAvailable = false;

                                        if (stickerPackList != null) {
                                            for (int i = 0; i < stickerPackList.size(); i++) {
                                                Log.e(TAG, "run:new stickerPackList.get(i).getIdentifier(): " + stickerPackList.get(i).getIdentifier());
                                                Log.e(TAG, "run:new Utility.mIdentifier.concat(PrefUtils.getString(activity, PrefUtils.STICKER_PACK_POSITION):: " + "MyPack".concat(PrefUtils.getString(activity, "sticker_pack_position")));
                                                Log.e(TAG, "run:new stickerPackList.get(i).getStickers().size(): " + stickerPackList.get(i).getStickers().size());
                                                // A pack counts as open only if it is a local pack
                                                // whose identifier matches the current pack position
                                                // and that holds fewer than Utility.MAX_STICKER stickers.
                                                if (stickerPackList.get(i).getIdentifier().equalsIgnoreCase("MyPack".concat(PrefUtils.getString(activity, "sticker_pack_position"))) && stickerPackList.get(i).getStickers().size() < Utility.MAX_STICKER) {
                                                    identifierAvailable = true;
                                                }
                                            }
                                            Log.e(TAG, "run: identifierAvailable::" + identifierAvailable);
                                        }

                                        // Counters are stored as decimal strings and parsed here.
                                        // First-run trace: sticker_position is "0" and there are
                                        // no local packs, so the pack position becomes 1, the
                                        // sticker position becomes 1 and a new pack is made. On
                                        // the next save MyPack1 holds 1 sticker, below
                                        // Utility.MAX_STICKER, so identifierAvailable is true and
                                        // only sticker_position moves to 2. A new pack starts only
                                        // when sticker_position is 0 or exactly
                                        // Utility.MAX_STICKER and no matching open pack exists.
                                        if ((Integer.parseInt(PrefUtils.getString(activity, "sticker_position")) == Utility.MAX_STICKER || Integer.parseInt(PrefUtils.getString(activity, "sticker_position")) == 0) && !identifierAvailable) {
                                            int sticker_pack_position = Integer.parseInt(PrefUtils.getString(activity, "sticker_pack_position"));
                                            sticker_pack_position = sticker_pack_position + 1;
                                            PrefUtils.save(activity, "sticker_pack_position", String.valueOf(sticker_pack_position));
                                            PrefUtils.save(activity, "sticker_position", "1");
                                            addNewSticker = true;
                                        } else {
                                            int sticker_position = Integer.parseInt(PrefUtils.getString(activity, "sticker_position"));
                                            PrefUtils.save(activity, "sticker_position", String.valueOf(sticker_position + 1));
                                            addNewSticker = false;
                                        }

                                        Log.e(TAG, "onClick: STICKER_POSITION::" + PrefUtils.getString(activity, "sticker_position"));
                                        Log.e(TAG, "onClick: STICKER_PACK_POSITION::" + PrefUtils.getString(activity, "sticker_pack_position"));

                                        // The square llImage render is saved as
                                        // <pack><sticker>.png, so pack "1" and sticker "2" give
                                        // 12.png, and that file is passed to
                                        // ImageManipulation.convertImageToWebP with "mypack" plus
                                        // the pack position and the sticker position.
                                        Uri fileUri = Uri.fromFile(saveImage(loadBitmapFromView(llImage, width, width), PrefUtils.getString(activity, "sticker_pack_position").concat(PrefUtils.getString(activity, "sticker_position"))));
                                        Uri stickerUri = ImageManipulation.convertImageToWebP(fileUri, "MyPack".toLowerCase().concat(PrefUtils.getString(activity, "sticker_pack_position")), PrefUtils.getString(activity, "sticker_position"), activity);
                                        // The launcher icon, scaled to Utility.TRAY_ICON_SIZE on
                                        // both sides, is saved as icon.png and becomes the tray
                                        // image of the pack built below.
                                        Bitmap trayImageNew = BitmapFactory.decodeResource(getResources(), R.drawable.icon_launcher);
                                        Bitmap tray_image = Bitmap.createScaledBitmap(trayImageNew, Utility.TRAY_ICON_SIZE, Utility.TRAY_ICON_SIZE, true);
                                        File saveImage = saveImage(tray_image, "icon");
                                        Log.e(TAG, "onClick: trayImage:saveImage::" + saveImage.getAbsolutePath());

                                        Log.e(TAG, "onClick:uri::" + stickerUri);

                                        // A pack for the current position is built with identifier
                                        // and name "MyPack" and "My Pack " plus the pack position;
                                        // addLocalSticker then adds the WebP under the sticker
                                        // position, together with the PNG saved again under the
                                        // same name.
                                        StickerPack stickerPack = new StickerPack("true", "MyPack".concat(PrefUtils.getString(activity, "sticker_pack_position")), "My Pack ".concat(PrefUtils.getString(activity, "sticker_pack_position")),
                                                "MyPack".concat(PrefUtils.getString(activity, "sticker_pack_position")), "Yo-Yo!", Uri.fromFile(saveImage),
                                                "info@stickerstudio.example", "http://www.stickerstudio.example/", "", "", CreateStickerActivity.this);
                                        stickerPack.setAndroidPlayStoreLink("https://play.google.com/store/apps/details?id=com.example.stickers");
                                        stickerPack.setIosAppStoreLink("https://itunes.apple.com/us/app/id0000000000?mt=8");
                                        stickerPack.setIsWhitelisted(false);
                                        stickerPack.addLocalSticker(PrefUtils.getString(activity, "sticker_position"), stickerUri, CreateStickerActivity.this, Uri.fromFile(saveImage(loadBitmapFromView(llImage, width, width), PrefUtils.getString(activity, "sticker_pack_position").concat(PrefUtils.getString(activity, "sticker_position")))));
                                        Log.e(TAG, "onResponse: stickerPack::" + stickerPack);

                                        // When appending, the new sticker is added to the last
                                        // pack in stickerPackList, which the split above filled
                                        // with local packs; with no local packs loaded, nothing is
                                        // appended. When a new pack is due, the whole pack is
                                        // added instead.
                                        if (!addNewSticker) {
                                            if (stickerPackList.size() > 0) {
                                                List<Sticker> stickers = new ArrayList<>();
                                                Log.e(TAG, "onClick: stickers before" + stickers.size());
                                                stickers.addAll(stickerPackList.get(stickerPackList.size() - 1).getStickers());
                                                Log.e(TAG, "onClick: stickers previous" + stickers.size());
                                                stickers.addAll(stickerPack.getStickers());
                                                Log.e(TAG, "onClick: stickers after" + stickers.size());
                                                stickerPackList.get(stickerPackList.size() - 1).setStickers(stickers);
                                            }
                                        } else {
                                            stickerPackList.add(stickerPack);
                                        }
                                        // Local packs come first and all other packs after them,
                                        // and the combined list overwrites the stickerbook file.
                                        stickerPackList.addAll(arrayFromJsonList);
                                        DataArchiver.writeStickerBookJSON(stickerPackList, activity, "stickerbook");

                                        Log.e(TAG, "onClick: readStickerPackJSON::" + DataArchiver.readStickerPackJSON(activity, "stickerbook"));
                                    }
                                });


                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                hideDialog();
                                Utility.stickerCreated = true;
                                Intent intent = new Intent(activity, StickerPackListActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                if (Utility.stickerPackListActivity != null) {
                                    Utility.stickerPackListActivity.finish();
                                }
                            }
                        }.execute();
                    }
                }, 200);

                break;

            case R.id.llSelectImage:
                // changeLayout resets all three tool buttons and fills this one; the highlighted
                // icon is set just after.
                changeLayout(llSelectImage, ivSelectImage);
                ivSelectImage.setImageResource(R.drawable.selectpic_white);
                // Permissions are requested when any of the three is missing. Only when all three
                // are granted does the chooser open directly.
                if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            STORAGE_REQUEST_CODE);
                } else {
                    try {
                        // The first interstitial is reloaded before the chooser opens; a load
                        // failure is only printed.
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showChooser();
                }
                break;
            case R.id.llMaskCut:

                // Mask mode needs a picture: the hint bar replaces the tools and Done, and the
                // drawing surface replaces the preview.
                if (mBitmap != null) {
                    changeLayout(llMaskCut, ivMaskCut);
                    llMaskInfo.setVisibility(View.VISIBLE);
                    llTools.setVisibility(View.GONE);
                    btDone.setVisibility(View.GONE);
                    ivMaskCut.setImageResource(R.drawable.mask_white);

                    // A previous cut becomes the new base, so each mask pass trims the last result
                    // further; initFingerCropLayout rescales it and builds a new DrawView for it.
                    if (resultingImage != null) {
                        Utility.FINGER_CROP_BITMAP = resultingImage;
                        mBitmap = resultingImage;
                        initFingerCropLayout();
                    }
                    ivCroppedImage.setVisibility(View.GONE);
                    ll_main.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.llReset:
                // Reset drops the strokes and any cut, returns to the cropped picture in
                // Utility.bitmap, and rebuilds the drawing surface for it.
                if (mBitmap != null) {
                    changeLayout(llReset, ivReset);
                    ivReset.setImageResource(R.drawable.reset);
                    DrawView.paths.clear();

                    ivCroppedImage.setImageBitmap(Utility.bitmap);
                    Utility.FINGER_CROP_BITMAP = Utility.bitmap;
                    mBitmap = Utility.bitmap;
                    initFingerCropLayout();
                    ivCroppedImage.setVisibility(View.VISIBLE);
                    ll_main.setVisibility(View.GONE);
                    resultingImage = null;
                }
                break;
            case R.id.rlClose:
                // Close discards the strokes without cutting and shows the last cut, or the base
                // picture when there is none.
                DrawView.paths.clear();
                llMaskInfo.setVisibility(View.GONE);
                llTools.setVisibility(View.VISIBLE);
                btDone.setVisibility(View.VISIBLE);
                llMaskCut.setBackgroundResource(R.drawable.rounded_border_drawable);
                ivMaskCut.setImageResource(R.drawable.mask);
                ivCroppedImage.setVisibility(View.VISIBLE);
                ll_main.setVisibility(View.GONE);

                setBitmap();
                break;
            case R.id.rlDoneMask:
                // With no strokes, finishing the mask acts like close; with strokes, cutImage
                // decides, and an empty cut leaves mask mode open with the strokes kept.
                if (DrawView.paths.size() > 0) {
                    cutImage();
                } else {
                    setBitmap();
                    ivCroppedImage.setVisibility(View.VISIBLE);
                    ll_main.setVisibility(View.GONE);
                    llMaskInfo.setVisibility(View.GONE);
                    llTools.setVisibility(View.VISIBLE);
                    btDone.setVisibility(View.VISIBLE);
                    llMaskCut.setBackgroundResource(R.drawable.rounded_border_drawable);
                    ivMaskCut.setImageResource(R.drawable.mask);
                }
                break;
        }
    }

    private void takePicture() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_TAKE_PICTURE);
    }

    /**
     * Lets the user pick any image type; the chosen URI comes back under REQUEST_CODE_GALLERY.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CROP_PICTURE) {
            // CropActivity hands the cropped picture back in Utility.bitmap with result code 10.
            if (resultCode == REQUEST_CODE_CROP_PICTURE) {
                // The crop becomes the new base: the previous cut and the strokes are dropped, and
                // the drawing surface is rebuilt for its size.
                Utility.FINGER_CROP_BITMAP = Utility.bitmap;
                mBitmap = Utility.bitmap;
                resultingImage = null;
                ivCroppedImage.setImageBitmap(mBitmap);
                DrawView.paths.clear();
                ivCroppedImage.setVisibility(View.VISIBLE);
                ll_main.setVisibility(View.GONE);
                initFingerCropLayout();
            }
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        try {
            if (requestCode == REQUEST_CODE_GALLERY) {
                // The stream is closed by try-with-resources; decodeStream returns null for data
                // it can't decode, and the null check below then skips the crop step.
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    Utility.bitmap = BitmapFactory.decodeStream(in);
                }
            } else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
                // Without EXTRA_OUTPUT the camera returns its picture in the "data" extra.
                Utility.bitmap = (Bitmap) data.getExtras().get("data");
            } else {
                return;
            }
        } catch (Exception e) {
            // Any read failure is logged and the flow stops here.
            Log.e(TAG, "onActivityResult: can't read the picture", e);
            return;
        }
        // The picture then goes through CropActivity at a 1:1 ratio, and its answer returns under
        // REQUEST_CODE_CROP_PICTURE above.
        if (Utility.bitmap != null) {
            Intent intent = new Intent(activity, CropActivity.class);
            intent.putExtra(Utility.CROP_RATIO, Utility.CROP_RATIO_1_1);
            startActivityForResult(intent, REQUEST_CODE_CROP_PICTURE);
        }
    }

    /**
     * Shows the last cut if there is one, else the current base picture.
     */
    private void setBitmap() {
        if (resultingImage != null) {
            ivCroppedImage.setImageBitmap(resultingImage);
        } else {
            ivCroppedImage.setImageBitmap(mBitmap);
        }
    }

    /**
     * Resets all three tool buttons to the border background and default icon, then fills only the
     * given layout; callers set the highlighted icon themselves afterwards.
     */
    private void changeLayout(LinearLayout linearLayout, ImageView imageView) {
        llSelectImage.setBackgroundResource(R.drawable.rounded_border_drawable);
        llMaskCut.setBackgroundResource(R.drawable.rounded_border_drawable);
        llReset.setBackgroundResource(R.drawable.rounded_border_drawable);

        ivSelectImage.setImageResource(R.drawable.select_pic);
        ivMaskCut.setImageResource(R.drawable.mask);
        ivReset.setImageResource(R.drawable.reset);

        linearLayout.setBackgroundResource(R.drawable.rounded_fill_drawable);
    }

    /**
     * Passes identity, name and fileUri to the StickerPack constructor with a random UUID as
     * identifier, then registers the pack through StickerBook.addStickerPackExisting.
     */
    private void createNewStickerPackAndOpenIt(String identity, String name, Uri fileUri) {
        String identifier = UUID.randomUUID().toString();
        StickerPack sp = new StickerPack("true", identifier, identity, ",", name, fileUri, "",
                "", "", "", this);
        StickerBook.addStickerPackExisting(sp);
    }

    private void initFingerCropLayout() {

        // 110 dp and 60 dp are converted to pixels and taken off the screen height to give the
        // space left for the picture.
        mDensity = getResources().getDisplayMetrics().density;
        actionBarHeight = (int) (110 * mDensity);
        bottombarHeight = (int) (60 * mDensity);
        viewWidth = getResources().getDisplayMetrics().widthPixels;
        viewHeight = getResources().getDisplayMetrics().heightPixels - actionBarHeight - bottombarHeight;
        viewRatio = ((double) viewHeight) / viewWidth;

        if (mBitmap != null) {
            bmRatio = ((double) mBitmap.getHeight()) / mBitmap.getWidth();

            // The picture is fitted inside viewWidth x viewHeight keeping its aspect. With density
            // 2 on a 1080 x 1920 screen, viewHeight is 1920 - 220 - 120 = 1580 and viewRatio about
            // 1.46; a 1000 x 1000 bitmap (ratio 1) fills the width at 1080 x 1080, while an 800 x
            // 2000 bitmap (ratio 2.5) fills the height at 632 x 1580.
            if (bmRatio < viewRatio) {
                bmWidth = viewWidth;
                bmHeight = (int) (bmWidth * (((double) mBitmap.getHeight()) / mBitmap.getWidth()));
            } else {
                bmHeight = viewHeight;
                bmWidth = (int) (bmHeight * (((double) mBitmap.getWidth()) / mBitmap.getHeight()));
            }
        }
        // DrawView is created after these sizes are published through Utility, and
        // FINGER_CROP_BITMAP is rescaled to them. Without a picture there is nothing to lay out.
        if (mBitmap == null) return;
        Utility.BITMAP_WIDTH = bmWidth;
        Utility.BITMAP_HEIGHT = bmHeight;
        Utility.FINGER_CROP_BITMAP = Bitmap.createScaledBitmap(Utility.FINGER_CROP_BITMAP, Utility.BITMAP_WIDTH, Utility.BITMAP_HEIGHT, false);
        // Every call puts a fresh DrawView in place of the last one in ll_main. Paths are held in
        // the static DrawView.paths, so callers clear them when a new image or cut should start empty.
        ll_main.removeView(drawView);
        drawView = new DrawView(this);
        ll_main.addView(drawView);

        // mBitmap is brought to the same unfiltered size, so it matches FINGER_CROP_BITMAP and the
        // new DrawView.
        mBitmap = Bitmap.createScaledBitmap(mBitmap, Utility.BITMAP_WIDTH, Utility.BITMAP_HEIGHT, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
