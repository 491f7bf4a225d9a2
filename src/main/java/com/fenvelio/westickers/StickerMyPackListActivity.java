/*
 * Shows the home list of sticker packs and routes the user from it to pack details, sticker
 * creation and an app-update prompt. Packs come from a locally stored "stickerbook" JSON file,
 * filtered to locally created packs, and GetStickerList can merge them with a server list, write
 * the result back to that file and show it. Tapping a pack's add button counts clicks against
 * Constants.click_count and either opens the details screen directly or goes through
 * loadInterstitialAd and startDetailActivity, with loadPack and isClickOnPlus carrying the tapped
 * pack between them. Creating stickers needs storage and camera permissions first. Each list
 * display may start a background check of the store page for a newer version. Static flags in
 * Constants and Utility link this screen to the others.
 */
package com.fenvelio.westickers;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.fenvelio.model.ResponseStickersList;
import com.fenvelio.model.Update;
import com.fenvelio.utils.Constants;
import com.fenvelio.utils.Utility;
import com.fenvelio.utils.Version;
import com.fenvelio.westickers.webapi.PetesFreshApiService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StickerMyPackListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Upper bound for preview images per row. recalculateColumnCount keeps the column count
     * between 1 and this value.
     */
    private static final int STICKER_PREVIEW_DISPLAY_LIMIT = 5;
    public static final String EXTRA_STICKER_PACK_LIST_DATA = "sticker_pack_list";
    StickerMyPackListActivity activity;
    public static boolean IS_VIDEO_AD_DISPLAY = false;
    Context context;
    private static final String TAG = "StickerPackList";
    /**
     * Feature switches read from the server as integers, where 1 turns a feature on. They are
     * reset to 0 in onCreate and onResume, so until a server response sets them, the add button
     * opens details directly and no load-time interstitial path runs.
     */
    int detail_screen_open, home_screen_app_open, home_screen_add_to_whatsapp;
    /**
     * Request code for the storage and camera request. onRequestPermissionsResult opens the create
     * screen only when a full grant comes back with this code.
     */
    private final int PERMISSION_CODE = 1;
    private boolean isRunning;
    private KProgressHUD progressBar;
    private LinearLayoutManager packLayoutManager;
    private StickerPackListAdapter allStickerPacksListAdapter;
    /**
     * True between an add-button tap and the moment the detail screen opens. startDetailActivity
     * does nothing unless it is set, and onActivityResult, loadWhatsupPack and the direct-open
     * branch of the listener clear it.
     */
    boolean isClickOnPlus = false;
    private LinearLayout llCreateSticker;
    private ImageView ivAddSticker;
    /**
     * Pack from the most recent add tap. It is read by startDetailActivity and loadWhatsupPack and
     * is cleared when request 200 returns in onActivityResult.
     */
    StickerPack loadPack;
    private AdView adViewBottom, adViewTop;
    private RecyclerView packRecyclerView;
    /* package-private */
    ArrayList<StickerPack> stickerPackList;
    WhiteListCheckAsyncTask whiteListCheckAsyncTask;

    /**
     * Increments the global click counter. When the details interstitial is enabled and the
     * counter passes click_count, it resets the counter and takes the loadInterstitialAd path,
     * which sends the whole pack object. Otherwise it opens details with only the pack identifier
     * under the same "sticker_pack" extra. Example with click_count 1: the first tap makes the
     * counter 1, which is not above 1, so details open directly; the second tap makes it 2, which
     * resets it to 0 and takes the ad path.
     */
    private StickerPackListAdapter.OnAddButtonClickedListener onAddButtonClickedListener = pack -> {
        Constants.clicked_count = Constants.clicked_count + 1;
        loadPack = pack;
        isClickOnPlus = true;
        if (detail_screen_open == 1 && Constants.clicked_count > Constants.click_count) {
            Constants.clicked_count = 0;
            loadInterstitialAd();
        } else {
            isClickOnPlus = false;
            Intent intent = new Intent(StickerMyPackListActivity.this, StickerPackDetailsActivity.class);
            intent.putExtra("show_up_button", true);
            Log.e(TAG, "StickerPackDetailsActivity one::: pack::" + pack);
            intent.putExtra("sticker_pack", pack.getIdentifier());
            startActivity(intent);
        }
    };

    /**
     * Builds and shows the update prompt. It first clears Constants.showUpdateDialog so
     * showStickerPackList starts no further version checks. The context is cast to Activity before
     * showing, so it must be an Activity.
     */
    public static void updateAppDialog(final Context context, final String msg) {
        Constants.showUpdateDialog = false;
        final Dialog dialog = new Dialog(context, R.style.AlertDialogCustom);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.custom_dialog_update_version);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        Button btnContinue = dialog.findViewById(R.id.btnContinue);
        Button btnUpdateNow = dialog.findViewById(R.id.btnUpdateNow);
        TextView txtDialogMessage = dialog.findViewById(R.id.txtDialogMessage);
        txtDialogMessage.setText(msg);


        btnUpdateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                // Tries the store app's market URI first and falls back to the web store page when
                // no activity handles it.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Returns true for every key, so all key events are consumed. Back dismisses the dialog
        // and other keys do nothing.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        });
        // The dialog is shown only while the hosting activity is not finishing.
        if (!dialog.isShowing() && !((Activity) context).isFinishing())
            dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);
        setContentView(R.layout.activity_sticker_pack_list);
        activity = this;
        // Below Android O the screen is locked to portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Static handle so other classes can reach this activity through Utility.
        Utility.stickerMyPackListActivity = activity;
        StickerBook.init(this);
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        MobileAds.initialize(this, getString(R.string.app_open_reward_video_unit_id));
        context = this;
        findViews();
        initViews();


        AdRequest adRequest = new AdRequest.Builder().build();
        adViewTop.loadAd(adRequest);

        // Spinner shown at start. loadOfflineStickers dismisses it as its first step, so every
        // load path that reaches it hides the spinner.
        progressBar = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setMaxProgress(100).show();
        // Defaults used before any server values arrive: the click threshold is 1 and every ad
        // switch is off.
        Constants.click_count = 1;
        Constants.detail_screen_add_to_whatsapp = "0";
        detail_screen_open = 0;
        home_screen_app_open = 0;
        home_screen_add_to_whatsapp = 0;
        // At creation only the packs stored on the device are shown.
        loadOfflineStickers();

    }

    private void initViews() {
        llCreateSticker.setOnClickListener(this);
    }

    private void findViews() {
        adViewTop = findViewById(R.id.adViewTop);
        adViewBottom = findViewById(R.id.adViewBottom);
        ivAddSticker = findViewById(R.id.ivAddSticker);
        packRecyclerView = findViewById(R.id.sticker_pack_list);
        llCreateSticker = findViewById(R.id.llCreateSticker);
    }

    /**
     * Without a network it falls back to loadOfflineStickers. With a network it enqueues the
     * server request. The response is sorted by sort_order and supplies the ad settings. The new
     * list starts with the stored local packs and then gets each visible server pack, rebuilt from
     * files under the app's files directory. The combined list is written back to "stickerbook"
     * and shown.
     */
    private void GetStickerList() {
        if (Utility.isNetworkAvailable(activity)) {

            PetesFreshApiService.getService().getStickerList().enqueue(new Callback<ResponseStickersList>() {
                @Override
                public void onResponse(Call<ResponseStickersList> call, Response<ResponseStickersList> response) {
                    Log.e(TAG, "onResponse: call.request().url()::" + call.request().url());
                    // A null or empty sticker array leaves the current list and adapter untouched
                    // and only shows an info dialog.
                    if (response.body().getStickers() != null && response.body().getStickers().size() > 0) {
                        stickerPackList = new ArrayList<>();
                        Log.e(TAG, "onResponse: stickerPackList::" + stickerPackList);
                        List<ResponseStickersList.Stickers> list = new ArrayList<>();
                        list.addAll(response.body().getStickers());
                        // Orders entries by sort_order parsed as an integer, so "3" comes before
                        // "10" (3 - 10 = -7), unlike string order. A non-numeric value throws
                        // NumberFormatException inside the callback.
                        Collections.sort(list, new Comparator<ResponseStickersList.Stickers>() {
                            @Override
                            public int compare(ResponseStickersList.Stickers o1, ResponseStickersList.Stickers o2) {
                                return Integer.parseInt(o1.getSort_order()) - Integer.parseInt(o2.getSort_order());
                            }
                        });

                        // Server values replace the defaults set in onCreate and onResume. Each
                        // one is parsed with Integer.parseInt.
                        Constants.click_count = Integer.parseInt(response.body().getClick_count());
                        Constants.detail_screen_add_to_whatsapp = response.body().getDetail_screen_add_to_whatsapp();

                        detail_screen_open = Integer.parseInt(response.body().getDetail_screen_open());
                        home_screen_app_open = Integer.parseInt(response.body().getHome_screen_app_open());
                        home_screen_add_to_whatsapp = Integer.parseInt(response.body().getHome_screen_add_to_whatsapp());

                        Log.e(TAG, "onResponse: before readStickerPackJSON::" + stickerPackList);
                        // Only packs whose localStickerPack is "true" (case-insensitive) are kept
                        // from the stored file. Server packs written there by an earlier run are
                        // therefore not duplicated when the server list is appended again.
                        if (DataArchiver.readStickerPackJSON(activity, "stickerbook") != null && DataArchiver.readStickerPackJSON(activity, "stickerbook").size() > 0) {
                            List<StickerPack> downloadedPackList = new ArrayList<>();
                            downloadedPackList.addAll(DataArchiver.readStickerPackJSON(activity, "stickerbook"));
                            for (int j = 0; j < downloadedPackList.size(); j++) {
                                if (!TextUtils.isEmpty(downloadedPackList.get(j).getLocalStickerPack()) && downloadedPackList.get(j).getLocalStickerPack().equalsIgnoreCase("true")) {
                                    stickerPackList.add(downloadedPackList.get(j));
                                }
                            }
                        }
                        Log.e(TAG, "onResponse: after readStickerPackJSON::" + stickerPackList);

                        // Runs before the list is built. loadInterstitialAd ends in
                        // startDetailActivity, which opens details only if an add tap is still
                        // pending.
                        if (home_screen_app_open == 1) {
                            loadInterstitialAd();
                        }
                        for (int i = 0; i < list.size(); i++) {
                            // Only entries whose visible field is exactly "1" become packs.
                            if (list.get(i).getVisible().equals("1")) {
                                String identifier = list.get(i).getKey();
                                String name = list.get(i).getName();
                                String publisher = list.get(i).getPublisher();
                                // Server packs are marked "false" as local packs, and their tray
                                // icon is the file named with "icon" in place of a sticker number.
                                StickerPack stickerPack = new StickerPack("false", identifier, name, "", publisher, getTrayIconUri(identifier, "icon"), "info@stickers.example", "http://www.stickers.example/", "", "", StickerMyPackListActivity.this);
                                stickerPack.setAndroidPlayStoreLink(list.get(i).getApp_url_android());
                                stickerPack.setIosAppStoreLink(list.get(i).getApp_url_ios());
                                Log.e(TAG, "onResponse: getTrayIconUri(identifier, \"icon\") " + getTrayIconUri(identifier, "icon"));
                                List<String> emojis = new ArrayList<>();
                                emojis.add("\uD83D\uDE2D");
                                emojis.add("\uD83D\uDCA7");


                                // Sticker files are numbered from 1 to count. For key "abc" and
                                // count 3 the paths are abc/abc-1.webp, abc/abc-2.webp and
                                // abc/abc-3.webp under the files directory, and each URI is passed
                                // twice to addLocalSticker.
                                for (int sticker = 0; sticker < Integer.parseInt(list.get(i).getCount()); sticker++) {
                                    Log.e(TAG, "onResponse:getStickerIconUri:: " + getStickerIconUri(identifier, String.valueOf(sticker + 1)));
                                    stickerPack.addLocalSticker(String.valueOf(sticker + 1), getStickerIconUri(identifier, String.valueOf(sticker + 1)), StickerMyPackListActivity.this, getStickerIconUri(identifier, String.valueOf(sticker + 1)));
                                }
                                Log.e(TAG, "onResponse: stickerPack::" + stickerPack);
                                stickerPackList.add(stickerPack);
                            }
                        }
                        // The stored file afterwards holds both local and server packs.
                        // loadOfflineStickers and the next merge read back only the local ones.
                        if (stickerPackList != null && stickerPackList.size() > 0) {
                            progressBar.dismiss();
                            DataArchiver.writeStickerBookJSON(stickerPackList, activity, "stickerbook");
                            showStickerPackList(stickerPackList);
                        } else {
                            progressBar.dismiss();
                        }
                    } else {
                        progressBar.dismiss();
                        Utility.createInfoDialog(activity, "Stickers are not available on server.");
                    }
                }

                // On network or parse failure the stored local packs are shown before the error
                // dialog appears.
                @Override
                public void onFailure(Call<ResponseStickersList> call, Throwable t) {
                    progressBar.dismiss();
                    t.printStackTrace();
                    loadOfflineStickers();
                    Utility.createInfoDialog(activity, "Problem in getting response from server. Please try again later.");
                }
            });

            // These logs run right after enqueue, before the callback has delivered anything.
            Log.e(TAG, "GetStickerList: allStickerPacks:::" + StickerBook.allStickerPacks);
            Log.e(TAG, "GetStickerList: allStickerPacks:::" + StickerBook.allStickerPacks.size());
        } else {
            loadOfflineStickers();
        }
    }

    /**
     * Dismisses the spinner, then rebuilds stickerPackList from the stored file, keeping only
     * local packs. A file with four packs, one of them local, gives a list of one. If the file is
     * missing or empty, the previous list is kept and shown again when it is not null.
     */
    private void loadOfflineStickers() {
        progressBar.dismiss();

        if (DataArchiver.readStickerPackJSON(activity, "stickerbook") != null && DataArchiver.readStickerPackJSON(activity, "stickerbook").size() > 0) {
            List<StickerPack> downloadedPackList = new ArrayList<>();
            Log.e(TAG, "loadOfflineStickers: readStickerPackJSON::" + DataArchiver.readStickerPackJSON(activity, "stickerbook"));
            Log.e(TAG, "loadOfflineStickers: readStickerPackJSONsize::" + DataArchiver.readStickerPackJSON(activity, "stickerbook").size());
            downloadedPackList.addAll(DataArchiver.readStickerPackJSON(activity, "stickerbook"));
            stickerPackList = new ArrayList<>();
            for (int j = 0; j < downloadedPackList.size(); j++) {
                if (!TextUtils.isEmpty(downloadedPackList.get(j).getLocalStickerPack()) && downloadedPackList.get(j).getLocalStickerPack().equalsIgnoreCase("true")) {
                    stickerPackList.add(downloadedPackList.get(j));
                }
            }
        }
        if (stickerPackList != null) {
            showStickerPackList(stickerPackList);
        }
    }

    /**
     * Ensures the files/identifier directory exists through dirChecker, then returns a file URI
     * for identifier-number.webp inside it. Any exception returns Uri.parse("") instead. The body
     * matches getStickerIconUri and differs only in the log tag.
     */
    public Uri getTrayIconUri(String identifire, String number) {
        try {
            ImageManipulation.dirChecker(getFilesDir() + "/" + identifire);
            String path = getFilesDir() + "/" + identifire + "/" + identifire + "-" + number + ".webp";
            Log.e("TrayIcon: ", "path: " + path);
            return Uri.fromFile(new File(path));
        } catch (Exception e) {
            e.printStackTrace();
            return Uri.parse("");
        }
    }

    /**
     * Same path scheme as getTrayIconUri, used for the numbered sticker images.
     */
    public Uri getStickerIconUri(String identifire, String number) {
        try {
            ImageManipulation.dirChecker(getFilesDir() + "/" + identifire);
            String path = getFilesDir() + "/" + identifire + "/" + identifire + "-" + number + ".webp";
            Log.e("Sticker Icon: ", "path: " + path);
            return Uri.fromFile(new File(path));
        } catch (Exception e) {
            e.printStackTrace();
            return Uri.parse("");
        }
    }

    /**
     * Logs the message and shows it through the error_message format string in the error text
     * view.
     */
    private void showErrorMessage(String errorMessage) {
        Log.e("StickerPackListActivity", "error fetching sticker packs, " + errorMessage);
        ((TextView) findViewById(R.id.error_message)).setText(getString(R.string.error_message, errorMessage));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * The create button opens the creation screen only when read storage, write storage and camera
     * are all granted. Otherwise it requests all three together, and onRequestPermissionsResult
     * continues the flow.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.llCreateSticker) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                createStickerScreen();
            } else {
                //Get permission
                String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                ActivityCompat.requestPermissions(activity, storagePermissions, PERMISSION_CODE);
            }
        }
    }

    private void createStickerScreen() {
        startActivity(new Intent(this, CreateStickerActivity.class));
    }

    /**
     * Reloads only after another screen set the created or deleted flag in Utility. stickerDeleted
     * is cleared here, while stickerCreated stays set until showStickerPackList handles the save
     * interstitial. Dropping the adapter after a creation makes showStickerPackList build a fresh
     * adapter instead of refreshing the old one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Utility.stickerCreated || Utility.stickerDeleted) {
            Utility.stickerDeleted = false;
            if (Utility.stickerCreated) {
                allStickerPacksListAdapter = null;
            }
            Constants.click_count = 1;
            Constants.detail_screen_add_to_whatsapp = "0";
            detail_screen_open = 0;
            home_screen_app_open = 0;
            home_screen_add_to_whatsapp = 0;
            StickerBook.init(activity);
            loadOfflineStickers();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Refreshes the existing adapter or creates one bound to the add listener. A new vertical
     * layout manager is built and attached on every call, and recalculateColumnCount reads from
     * it.
     */
    private void showStickerPackList(List<StickerPack> stickerPackList) {
        if (allStickerPacksListAdapter != null) {
            allStickerPacksListAdapter.refreshData(stickerPackList);
        } else {
            allStickerPacksListAdapter = new StickerPackListAdapter(context, stickerPackList, onAddButtonClickedListener);
            packRecyclerView.setAdapter(allStickerPacksListAdapter);
        }
        // The divider decoration and the global-layout listener are added on the first load only,
        // so repeated loads don't stack them.
        packLayoutManager = new LinearLayoutManager(this);
        packLayoutManager.setOrientation(RecyclerView.VERTICAL);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(packRecyclerView.getContext(), packLayoutManager.getOrientation());
        if (packRecyclerView.getItemDecorationCount() == 0) {
            packRecyclerView.addItemDecoration(dividerItemDecoration);
            // Recomputes the preview column count on each global layout pass of the list.
            packRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this::recalculateColumnCount);
        }

        packRecyclerView.setLayoutManager(packLayoutManager);

        // After a sticker was created, the save interstitial from CreateStickerActivity is shown
        // if it is already loaded. In either case a new ad load is requested for next time.
        if (Utility.stickerCreated) {
            Utility.stickerCreated = false;
            if (CreateStickerActivity.mInterstitialAdSave != null) {
                if (CreateStickerActivity.mInterstitialAdSave.isLoaded()) {
                    CreateStickerActivity.mInterstitialAdSave.show();
                    CreateStickerActivity.mInterstitialAdSave.loadAd(new AdRequest.Builder().build());

                } else {
                    CreateStickerActivity.mInterstitialAdSave.loadAd(new AdRequest.Builder().build());
                }
            }
        }
        // Requests the instance ID. Success is only logged.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                Log.v("TAG", "registrationId received");
            }
        });
        // Starts a version check only while the static flag is set and a network is present.
        // updateAppDialog clears the flag, so later list displays skip the check until something
        // sets it again.
        if (Constants.showUpdateDialog && Utility.isNetworkAvailable(activity)) {
            new checkUpdateVersion().execute();
        }
    }

    /**
     * Builds an Update from the installed version name and code and returns quietly when
     * isUpdateAvailable says the store version is not newer.
     */
    private void showUpdateDialog(Update latestUpdate) {
        Update installedUpdate = new Update(getAppInstalledVersion(activity), getAppInstalledVersionCode(activity));
        Log.e(TAG, "showUpdateDialog:: installedUpdate >> " + new Gson().toJson(installedUpdate));
        Log.e(TAG, "showUpdateDialog:: update >> " + new Gson().toJson(latestUpdate));
        if (!isUpdateAvailable(installedUpdate, latestUpdate))
            return;
        String msg = "New Version Available. Please update the app for enhanced performance and new features.";
        updateAppDialog(this, msg);

    }

    private Boolean isUpdateAvailable(Update installedAppVersion, Update latestAppVersion) {
        if (latestAppVersion.getLatestVersionCode() != null && latestAppVersion.getLatestVersionCode() > 0) {
            return (latestAppVersion.getLatestVersionCode() > installedAppVersion.getLatestVersionCode()); // Preferred comparison method by versionCode.
        } else if (!TextUtils.equals(installedAppVersion.getLatestVersion(), "0.0.0.0") &&
                !TextUtils.equals(latestAppVersion.getLatestVersion(), "0.0.0.0")) {
            try {
                Version v1 = new Version(installedAppVersion.getLatestVersion());
                Version v2 = new Version(latestAppVersion.getLatestVersion());
                return v1.compareTo(v2) < 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    private Integer getAppInstalledVersionCode(Context context) {
        int result = 0;
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String getAppInstalledVersion(Context context) {
        String result = "0.0.0.0";
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True when the string contains at least one digit, so "1.4.2" passes while "" or "Varies with
     * device" does not. A null string would throw here.
     */
    private Boolean isStringAVersion(String version) {
        return version.matches(".*\\d+.*");
    }


    private Update getLatestAppVersionGooglePlay(Context context) {

        String newVersion = "0.0.0.0";
        URL url = null;
        try {
            url = new URL(String.format("https://play.google.com/store/apps/details?id=%s&hl=%s",
                    getPackageName(), Locale.getDefault().getLanguage()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null) {
            return null;
        }
        try {
            newVersion = getJsoupString(url.toString(), ".hAyfc .htlgb", 7);

            if (TextUtils.isEmpty(newVersion)) {
                Log.e(TAG, "Cannot retrieve latest version. Is it configured properly?");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "run: Cannot retrieve latest version. Is it configured properly? >>>>>>>> ");
                    }
                });
            }
        } catch (Exception exception) {
            Log.e(TAG, "App wasn't found in the provided source. Is it published?");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "run: App wasn't found in the provided source. Is it published? >>>>>> ");
                }
            });
        }
        Log.e(TAG, "Update version >> " + newVersion);
        return new Update(newVersion, "", url);
    }

    /**
     * Fetches the page with a 30-second timeout and a desktop browser user agent, selects elements
     * by CSS, and returns the own text of the element at the given index, without child text. Too
     * few matches or a network error throws, and the caller catches it.
     */
    private String getJsoupString(String url, String selectClass, int index) throws Exception {
        return Jsoup.connect(url).timeout(30000)
                .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").get()
                .select(selectClass).get(index).ownText();
    }

    /**
     * Derives how many previews fit from the first visible row's image row width. A 500 px row
     * with 80 px previews gives 500 / 80 = 6, at least 1, then min(5, 6) = 5 columns. Nothing
     * changes when no row is laid out yet.
     */
    private void recalculateColumnCount() {
        final int previewSize = getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
        int firstVisibleItemPosition = packLayoutManager.findFirstVisibleItemPosition();
        StickerPackListItemViewHolder viewHolder = (StickerPackListItemViewHolder) packRecyclerView.findViewHolderForAdapterPosition(firstVisibleItemPosition);
        if (viewHolder != null) {
            final int max = Math.max(viewHolder.imageRowView.getMeasuredWidth() / previewSize, 1);
            int numColumns = Math.min(STICKER_PREVIEW_DISPLAY_LIMIT, max);
            allStickerPacksListAdapter.setMaxNumberOfStickersInARow(numColumns);
        }
    }


    /**
     * Request 200 is the enable-pack intent from loadWhatsupPack. Its return clears the pending
     * pack and logs any validation_error extra sent back on cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isClickOnPlus = false;
        if (requestCode == 200) {
            loadPack = null;
            isClickOnPlus = false;
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                final String validationError = data.getStringExtra("validation_error");
                if (validationError != null) {
                    Log.e(TAG, "Validation failed:" + validationError);
                }
            }
        }
    }


    /**
     * Empty arrays mean the request was cancelled, so nothing happens. If any permission was
     * refused, the loop below runs. A full grant opens the create screen only for PERMISSION_CODE.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length == 0) {
            return;
        }

        boolean allStorageAllowed = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allStorageAllowed = false;
                break;
            }
        }
        if (!allStorageAllowed) {
            for (String permission : permissions) {
                // While a rationale can still be shown, the whole set is requested again, once, for
                // the first permission that needs a rationale.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    //denied
                    Log.e("denied", permission);
                    //Request again
                    String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                    // Reuses the incoming request code, so a grant on this repeat request still
                    // matches PERMISSION_CODE.
                    ActivityCompat.requestPermissions(activity, storagePermissions, requestCode);
                    break;
                } else {
                    // Permissions that can no longer show a rationale are only logged, whether
                    // granted or set to never ask again, and no further request is made.
                    if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                        //allowed
                        Log.e("allowed", permission);
                    } else {
                        //set to never ask again
                        Log.e("set to never ask again", permission);
                    }
                }
            }
        } else {
            // The create screen opens only after the storage and camera request succeeds.
            if (requestCode == PERMISSION_CODE)
                createStickerScreen();
        }
    }

    /**
     * Acts only while an add tap is pending and a pack is given. It clears the pending flag before
     * launching, so a second call opens nothing. Here the whole pack is sent as the extra, not
     * just its identifier.
     */
    public void startDetailActivity(StickerPack loadPack) {
        if (isClickOnPlus) {
            if (loadPack == null) {
                return;
            }
            isClickOnPlus = false;
            Intent intent = new Intent(this, StickerPackDetailsActivity.class);
            intent.putExtra("show_up_button", true);
            Log.e(TAG, "StickerPackDetailsActivity two::: pack::" + loadPack);
            intent.putExtra("sticker_pack", loadPack);
            startActivity(intent);
        }
    }

    /**
     * Sends the external enable-sticker-pack action with the pack identifier, this app's content
     * provider authority and the pack name, for result code 200. If no app handles the action, an
     * error toast is shown.
     */
    public void loadWhatsupPack() {
        isClickOnPlus = false;
        if (loadPack != null) {
            final Intent intent = new Intent();
            intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
            intent.putExtra("sticker_pack_id", loadPack.identifier);
            intent.putExtra("sticker_pack_authority", "com.fenvelio.westickers.stickercontentprovider");
            intent.putExtra("sticker_pack_name", loadPack.name);
            try {
                startActivityForResult(intent, 200);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(StickerMyPackListActivity.this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Holds the activity weakly so a pending task does not keep a destroyed screen alive. In the
     * background it fetches packs through StickerPackLoader and runs the validator on each one.
     * The result Pair carries an error message in first or the list in second, and any exception,
     * including one from the validator, becomes an error message.
     */
    static class LoadListAsyncTask extends AsyncTask<Void, Void, Pair<String, ArrayList<StickerPack>>> {
        private final WeakReference<StickerMyPackListActivity> contextWeakReference;

        LoadListAsyncTask(StickerMyPackListActivity context) {
            this.contextWeakReference = new WeakReference<>(context);
        }

        @Override
        protected Pair<String, ArrayList<StickerPack>> doInBackground(Void... voids) {
            try {
                final Context context = contextWeakReference.get();
                if (context != null) {
                    ArrayList<StickerPack> stickerPackList = StickerPackLoader.fetchStickerPacks(context);
                    if (stickerPackList.size() == 0) {
                        return new Pair<>("could not find any packs", null);
                    }
                    for (StickerPack stickerPack : stickerPackList) {
                        StickerPackValidator.verifyStickerPackValidity(context, stickerPack);
                    }
                    return new Pair<>(null, stickerPackList);
                } else {
                    return new Pair<>("could not fetch sticker packs", null);
                }
            } catch (Exception e) {
                Log.e("StickerPackListActivity", "error fetching sticker packs", e);
                return new Pair<>(e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(Pair<String, ArrayList<StickerPack>> stringListPair) {
            final StickerMyPackListActivity stickerPackListActivity = contextWeakReference.get();
            if (stickerPackListActivity != null) {
                if (stringListPair.first != null) {
                    stickerPackListActivity.progressBar.dismiss();
                    stickerPackListActivity.showErrorMessage(stringListPair.first);
                } else {
                    // The fetched list is assigned first. With a network, loadOfflineStickers then
                    // replaces it from the stored file when that file has packs.
                    stickerPackListActivity.stickerPackList = stringListPair.second;
                    if (Utility.isNetworkAvailable(stickerPackListActivity))
                        stickerPackListActivity.loadOfflineStickers();
                    else {
                        stickerPackListActivity.progressBar.dismiss();
                        Utility.createInfoDialog(stickerPackListActivity, "Unable to connect due to internet not available.");
                    }


                }
            }
        }
    }

    /**
     * Non-static inner task so it can call the activity's private version helpers. Store scraping
     * runs off the main thread, and the dialog decision runs on it in onPostExecute.
     */
    private class checkUpdateVersion extends AsyncTask<Void, Void, Update> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Update doInBackground(Void... voids) {
            return getLatestAppVersionGooglePlay(activity);

        }

        @Override
        protected void onPostExecute(Update update) {
            super.onPostExecute(update);
            // A null result or text with no digits is only logged and no dialog appears.
            if (update != null && isStringAVersion(update.getLatestVersion())) {
                Log.e(TAG, "checkUpdateVersion:: onPostExecute: update >> " + new Gson().toJson(update));
                showUpdateDialog(update);
            } else {
                Log.e(TAG, "checkUpdateVersion:: UpdateFrom.GOOGLE_PLAY isn't valid: update varies by device.");
            }

        }
    }

    /**
     * Background pass that sets each pack's whitelist flag through WhitelistCheck, using only the
     * first list argument. onPostExecute refreshes the adapter, which must exist by then. If the
     * activity is gone, the list is returned unchanged and nothing is refreshed.
     */
    static class WhiteListCheckAsyncTask extends AsyncTask<List<StickerPack>, Void, List<StickerPack>> {
        private final WeakReference<StickerMyPackListActivity> stickerPackListActivityWeakReference;

        WhiteListCheckAsyncTask(StickerMyPackListActivity stickerPackListActivity) {
            this.stickerPackListActivityWeakReference = new WeakReference<>(stickerPackListActivity);
        }

        @SafeVarargs
        @Override
        protected final List<StickerPack> doInBackground(List<StickerPack>... lists) {
            List<StickerPack> stickerPackList = lists[0];
            final StickerMyPackListActivity stickerPackListActivity = stickerPackListActivityWeakReference.get();
            if (stickerPackListActivity == null) {
                return stickerPackList;
            }
            for (StickerPack stickerPack : stickerPackList) {
                stickerPack.setIsWhitelisted(WhitelistCheck.isWhitelisted(stickerPackListActivity, stickerPack.identifier));
            }
            return stickerPackList;
        }

        @Override
        protected void onPostExecute(List<StickerPack> stickerPackList) {
            final StickerMyPackListActivity stickerPackListActivity = stickerPackListActivityWeakReference.get();
            if (stickerPackListActivity != null) {
                stickerPackListActivity.allStickerPacksListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called from the add listener and after a server list load. startDetailActivity decides from
     * isClickOnPlus whether anything opens.
     */
    public void loadInterstitialAd() {
        // No interstitial is ever served, so the ad path goes straight on to the pack it was
        // taken for.
        startDetailActivity(loadPack);
    }
    /**
     * isRunning is true between onStart and onStop, meaning the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isRunning = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isRunning = false;
    }
}
