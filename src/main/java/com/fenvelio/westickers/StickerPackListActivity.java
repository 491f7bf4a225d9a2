/*
 * Loads the app's sticker packs, shows them in a list, and routes taps either to a pack's detail
 * screen or to sticker creation. onCreate sets up the libraries and a progress HUD, then calls
 * GetStickerList. That method fetches the server catalogue with Retrofit, sorts it and reads the
 * ad counters from it. It then puts the locally created packs saved under "stickerbook" first,
 * builds the visible server packs from webp files in the app's files directory, saves the merged
 * list and shows it. When the device is offline or the request fails, loadOfflineStickers shows
 * only the saved local packs. showStickerPackList also starts a Play Store version check, and
 * onResume repeats the whole load when Utility reports that a sticker was created or deleted.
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
import android.content.pm.PackageInfo;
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
import com.fenvelio.model.ResponseStickersList.Stickers;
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

/**
 * Fields below are shared by the Retrofit callback, the lifecycle methods and the add-button
 * listener, all running on the main thread except the AsyncTask background methods.
 */
public class StickerPackListActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "StickerPackList";
    /**
     * Request code for the create-sticker permission request; onRequestPermissionsResult opens the
     * creation screen only when the incoming code equals it.
     */
    private final int PERMISSION_CODE = 1;
    public static boolean IS_VIDEO_AD_DISPLAY = false;
    public static final String EXTRA_STICKER_PACK_LIST_DATA = "sticker_pack_list";
    private StickerPackListAdapter allStickerPacksListAdapter;
    /**
     * Upper bound on how many sticker previews recalculateColumnCount lets a row show, whatever
     * the row width.
     */
    private static final int STICKER_PREVIEW_DISPLAY_LIMIT = 5;
    private RecyclerView packRecyclerView;
    private LinearLayout llCreateSticker;
    private LinearLayoutManager packLayoutManager;
    private AdView adViewTop, adViewBottom;
    private ImageView ivAddSticker;
    private KProgressHUD progressBar;


    /**
     * Parsed from the server response as integers and reset to 0 before each load;
     * detail_screen_open and home_screen_app_open are compared with 1 to choose a path.
     */
    int detail_screen_open, home_screen_app_open, home_screen_add_to_whatsapp;
    StickerPackListActivity activity;
    WhiteListCheckAsyncTask whiteListCheckAsyncTask;
    private boolean isRunning;
    /**
     * Pack from the most recent add-button click; read by loadInterstitialAd and loadWhatsupPack,
     * and cleared when result 200 returns.
     */
    StickerPack loadPack;
    Context context;
    /**
     * Rebuilt as a new list on every successful load; stays null until the first online load or
     * until a saved list with local packs is read.
     */
    ArrayList<StickerPack> stickerPackList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializing Fresco before setContentView means any Fresco views in the layout find it
        // ready when they inflate.
        Fresco.initialize(this);
        setContentView(R.layout.activity_sticker_pack_list);
        activity = StickerPackListActivity.this;

        // Portrait is forced only below Android O (API 26); on newer versions the requested
        // orientation is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Publishes this instance through a static Utility field so that other classes can reach
        // the running list screen.
        Utility.stickerPackListActivity = activity;

        // StickerBook is initialized before loading, and GetStickerList logs its allStickerPacks
        // right after enqueuing the request.
        StickerBook.init(activity);

        MobileAds.initialize(this, getString(R.string.admob_app_id));
        MobileAds.initialize(this, getString(R.string.app_open_reward_video_unit_id));
        context = this;
        findViews();
        initViews();

        final AdRequest adRequestTop = new AdRequest.Builder().build();
        adViewTop.loadAd(adRequestTop);

        // The HUD is shown at once, and each outcome of GetStickerList or loadOfflineStickers
        // dismisses it: success, an empty list, a missing body, failure and offline.
        progressBar = KProgressHUD.create(StickerPackListActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setMaxProgress(100).show();

        // Defaults that hold until the server answers: with detail_screen_open at 0, add-button
        // clicks always open the detail screen directly.
        Constants.click_count = 1;
        Constants.detail_screen_add_to_whatsapp = "0";
        detail_screen_open = 0;
        home_screen_app_open = 0;
        home_screen_add_to_whatsapp = 0;

        GetStickerList();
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
     * Online, the request is queued and the result is handled later on the main thread in
     * onResponse or onFailure. Offline, the method goes straight to the saved local packs.
     */
    private void GetStickerList() {
        if (Utility.isNetworkAvailable(activity)) {
            PetesFreshApiService.getService().getStickerList()
                    .enqueue(new Callback<ResponseStickersList>() {
                        @Override
                        public void onResponse(Call<ResponseStickersList> call, Response<ResponseStickersList> response) {
                            Log.e(TAG, "onResponse: call.request().url()::" + call.request().url());
                            // A response counts as usable only when it has a body holding a
                            // non-empty sticker list; any other response dismisses the HUD and
                            // shows an info dialog.
                            if (response.body() != null && response.body().getStickers() != null && response.body().getStickers().size() > 0) {

                                // A fresh list for each response keeps repeated loads from
                                // onResume from piling up duplicate packs.
                                stickerPackList = new ArrayList<>();
                                Log.e(TAG, "onResponse: stickerPackList::" + stickerPackList);

                                ArrayList<Stickers> stickersArrayList = new ArrayList<>();
                                stickersArrayList.addAll(response.body().getStickers());
                                // Sorts ascending by sort_order parsed as an integer, so "10"
                                // comes after "2" (e.g. "3","1","10" becomes 1,3,10); a
                                // non-numeric value throws NumberFormatException inside the
                                // callback.
                                Collections.sort(stickersArrayList, new Comparator<Stickers>() {
                                    @Override
                                    public int compare(Stickers s1, Stickers s2) {
                                        return Integer.parseInt(s1.getSort_order()) - Integer.parseInt(s2.getSort_order());
                                    }
                                });

                                // The counters arrive as strings and are parsed with
                                // Integer.parseInt; detail_screen_add_to_whatsapp alone is kept as
                                // a string in Constants.
                                Constants.click_count = Integer.parseInt(response.body().getClick_count());
                                Constants.detail_screen_add_to_whatsapp = response.body().getDetail_screen_add_to_whatsapp();
                                detail_screen_open = Integer.parseInt(response.body().getDetail_screen_open());
                                home_screen_app_open = Integer.parseInt(response.body().getHome_screen_app_open());
                                home_screen_add_to_whatsapp = Integer.parseInt(response.body().getHome_screen_add_to_whatsapp());

                                Log.e(TAG, "onResponse: before readStickerPackJSON::" + stickerPackList);
                                // Only saved packs whose getLocalStickerPack is "true" (any case)
                                // are kept, and they go first. Server packs stored by an earlier
                                // load are dropped and rebuilt below from this response, so the
                                // order is local packs, then visible server packs in sort order.
                                if (DataArchiver.readStickerPackJSON(activity, "stickerbook") != null && DataArchiver.readStickerPackJSON(activity, "stickerbook").size() > 0) {
                                    ArrayList<StickerPack> stickerPacks = new ArrayList<>();
                                    stickerPacks.addAll(DataArchiver.readStickerPackJSON(activity, "stickerbook"));
                                    for (int i = 0; i < stickerPacks.size(); i++) {
                                        if (!TextUtils.isEmpty(stickerPacks.get(i).getLocalStickerPack()) && stickerPacks.get(i).getLocalStickerPack().equalsIgnoreCase("true")) {
                                            stickerPackList.add(stickerPacks.get(i));
                                        }
                                    }
                                }
                                Log.e(TAG, "onResponse: after readStickerPackJSON::" + stickerPackList);

                                // loadInterstitialAd passes loadPack to startDetailActivity, which
                                // opens a screen only after an add-button click has set
                                // isClickOnPlus, so at startup this normally opens nothing.
                                if (home_screen_app_open == 1) {
                                    loadInterstitialAd();
                                }

                                for (int i = 0; i < stickersArrayList.size(); i++) {
                                    // Only entries whose visible flag is exactly "1" become packs;
                                    // any other value skips the entry.
                                    if (stickersArrayList.get(i).getVisible().equals("1")) {

                                        String identifier = stickersArrayList.get(i).getKey();
                                        String name = stickersArrayList.get(i).getName();
                                        String publisher = stickersArrayList.get(i).getPublisher();

                                        // The tray icon is the file
                                        // <filesDir>/<key>/<key>-icon.webp; for key "cats" that is
                                        // <filesDir>/cats/cats-icon.webp. The URI is built whether
                                        // or not the file exists yet.
                                        StickerPack stickerPack = new StickerPack(
                                                "false",
                                                identifier,
                                                name,
                                                "",
                                                publisher,
                                                getTrayIconUri(identifier, "icon"),
                                                "info@publisher.example",
                                                "http://www.publisher.example/",
                                                "",
                                                "",
                                                StickerPackListActivity.this);

                                        // Store links are copied from the response as they are,
                                        // with no check on the values.
                                        stickerPack.setAndroidPlayStoreLink(stickersArrayList.get(i).getApp_url_android());
                                        stickerPack.setIosAppStoreLink(stickersArrayList.get(i).getApp_url_ios());

                                        /*Create StickerPack with Local Files............*/

                                        Log.e(TAG, "onResponse: getTrayIconUri(identifier, \"icon\") " + getTrayIconUri(identifier, "icon"));
                                        List<String> emojis = new ArrayList<>();
                                        emojis.add("\uD83D\uDE2D");
                                        emojis.add("\uD83D\uDCA7");

                                        // The count string sets how many stickers the pack gets,
                                        // numbered from 1. For count "3" the ids are "1","2","3",
                                        // mapping to <key>-1.webp through <key>-3.webp in the pack
                                        // folder.
                                        for (int j = 0; j < Integer.parseInt(stickersArrayList.get(i).getCount()); j++) {
                                            Log.e(TAG, "onResponse:getStickerIconUri:: " + getStickerIconUri(identifier, String.valueOf(j + 1)));
                                            stickerPack.addLocalSticker(String.valueOf(j + 1), getStickerIconUri(identifier, String.valueOf(j + 1)), StickerPackListActivity.this, getStickerIconUri(identifier, String.valueOf(j + 1)));
                                        }

                                        Log.e(TAG, "onResponse: stickerPack::" + stickerPack);
                                        stickerPackList.add(stickerPack);
                                    }
                                }

                                // The merged list is written back under "stickerbook" and then
                                // shown. An empty result only dismisses the HUD and leaves the
                                // RecyclerView showing what it had before.
                                if (stickerPackList != null && stickerPackList.size() > 0) {
                                    progressBar.dismiss();
                                    DataArchiver.writeStickerBookJSON(stickerPackList, StickerPackListActivity.this, "stickerbook");
                                    showStickerPackList(stickerPackList);
                                } else {
                                    progressBar.dismiss();
                                }
                            } else {
                                progressBar.dismiss();
                                Utility.createInfoDialog(StickerPackListActivity.this, "Stickers are not available on server.");
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseStickersList> call, Throwable t) {
                            progressBar.dismiss();
                            t.printStackTrace();
                            loadOfflineStickers();
                            Utility.createInfoDialog(StickerPackListActivity.this, "Problem in getting response from server. Please try again later.");
                        }
                    });

            // These logs run right after enqueue, before any response, so they show StickerBook's
            // state as it was when the request was queued.
            Log.e(TAG, "GetStickerList: allStickerPacks:::" + StickerBook.allStickerPacks);
            Log.e(TAG, "GetStickerList: allStickerPacks:::" + StickerBook.allStickerPacks.size());
        } else {
            loadOfflineStickers();
        }
    }

    /**
     * Filters the saved list to local packs the same way onResponse does. When nothing is saved,
     * stickerPackList keeps its earlier value; on a first offline start it is null and nothing is
     * shown.
     */
    private void loadOfflineStickers() {
        progressBar.dismiss();

        /*Show Saved Stickers if available.*/
        if (DataArchiver.readStickerPackJSON(activity, "stickerbook") != null && DataArchiver.readStickerPackJSON(activity, "stickerbook").size() > 0) {
            ArrayList<StickerPack> stickerPacks = new ArrayList<>();
            Log.e(TAG, "loadOfflineStickers: readStickerPackJSON::" + DataArchiver.readStickerPackJSON(activity, "stickerbook"));
            Log.e(TAG, "loadOfflineStickers: readStickerPackJSONsize::" + DataArchiver.readStickerPackJSON(activity, "stickerbook").size());
            stickerPacks.addAll(DataArchiver.readStickerPackJSON(activity, "stickerbook"));
            stickerPackList = new ArrayList<>();
            for (int i = 0; i < stickerPacks.size(); i++) {
                if (!TextUtils.isEmpty(stickerPacks.get(i).getLocalStickerPack()) && stickerPacks.get(i).getLocalStickerPack().equalsIgnoreCase("true")) {
                    stickerPackList.add(stickerPacks.get(i));
                }
            }
        }
        if (stickerPackList != null) {
            showStickerPackList(stickerPackList);
        }
    }

    /**
     * Calls ImageManipulation.dirChecker on the pack folder, then builds a file URI for
     * <filesDir>/<identifier>/<identifier>-<fileName>.webp. Any exception falls back to a URI
     * parsed from an empty string instead of null.
     */
    public Uri getTrayIconUri(String identifier, String fileName) {
        Uri fileuri = null;
        try {
            ImageManipulation.dirChecker(getFilesDir() + "/" + identifier);
            String strMyImagePath = getFilesDir() + "/" + identifier + "/" + identifier + "-" + fileName + ".webp";
            Log.e("TrayIcon: ", "path: " + strMyImagePath);
            File myImage = new File(strMyImagePath);
            fileuri = Uri.fromFile(myImage);
        } catch (Exception e) {
            e.printStackTrace();
            fileuri = Uri.parse("");
        }
        return fileuri;
    }

    /**
     * Same path rule as getTrayIconUri, keyed by sticker id: ("cats", "2") gives
     * <filesDir>/cats/cats-2.webp. It falls back to the same empty-string URI on an exception.
     */
    public Uri getStickerIconUri(String stickerPackName, String stickerId) {
        Uri fileuri = null;
        try {
            ImageManipulation.dirChecker(getFilesDir() + "/" + stickerPackName);
            String strMyImagePath = getFilesDir() + "/" + stickerPackName + "/" + stickerPackName + "-" + stickerId + ".webp";
            Log.e("Sticker Icon: ", "path: " + strMyImagePath);
            File myImage = new File(strMyImagePath);
            fileuri = Uri.fromFile(myImage);
        } catch (Exception e) {
            e.printStackTrace();
            fileuri = Uri.parse("");
        }
        return fileuri;
    }

    /**
     * Formats the message into the error_message string resource and writes it into the
     * error_message TextView; LoadListAsyncTask calls it when loading fails.
     */
    private void showErrorMessage(String errorMessage) {
        Log.e("StickerPackListActivity", "error fetching sticker packs, " + errorMessage);
        TextView errorMessageTV = findViewById(R.id.error_message);
        errorMessageTV.setText(getString(R.string.error_message, errorMessage));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Creating a sticker needs storage read, storage write and camera together. If any one is
     * missing, all three are requested at once, and the screen opens later from
     * onRequestPermissionsResult.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.llCreateSticker) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            ) {
                createStickerScreen();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_CODE);
            }
        }
    }

    private void createStickerScreen() {
        Intent i = new Intent(StickerPackListActivity.this, BackgroundActivity.class);
        startActivity(i);
    }

    /**
     * Reloads only when another screen set stickerCreated or stickerDeleted. stickerDeleted is
     * cleared here, while stickerCreated stays set until showStickerPackList, which reads it to
     * show the save interstitial. After a creation the adapter is dropped so that a new one is
     * built rather than refreshed.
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
            GetStickerList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reuses the existing adapter through refreshData when there is one; otherwise it creates an
     * adapter wired to onAddButtonClickedListener. A new vertical LinearLayoutManager is set on
     * every call, and recalculateColumnCount reads it.
     */
    private void showStickerPackList(List<StickerPack> stickerPackList) {
        if (allStickerPacksListAdapter != null) {
            allStickerPacksListAdapter.refreshData(stickerPackList);
        } else {
            allStickerPacksListAdapter = new StickerPackListAdapter(StickerPackListActivity.this, stickerPackList, onAddButtonClickedListener);
            packRecyclerView.setAdapter(allStickerPacksListAdapter);
        }

        packLayoutManager = new LinearLayoutManager(this);
        packLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(packRecyclerView.getContext(), packLayoutManager.getOrientation());
        // This method runs on every list load; the divider decoration and layout listener are
        // added on the first one only.
        if (packRecyclerView.getItemDecorationCount() == 0) {
            packRecyclerView.addItemDecoration(itemDecoration);
            packRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this::recalculateColumnCount);
        }
        packRecyclerView.setLayoutManager(packLayoutManager);

        // After a sticker is created, the flag is cleared and the shared save interstitial from
        // CreateStickerActivity is shown if it has loaded. A new ad request is made either way so
        // that the next save has one ready.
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

        // Requests the Firebase instance id; the success listener only logs, and the result is not
        // stored.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        Log.v("TAG", "registrationId received");
                    }
                });

        // Update app version check
        if (Constants.showUpdateDialog && Utility.isNetworkAvailable(activity)) {
            // updateAppDialog clears Constants.showUpdateDialog, so the version check runs again
            // on each list load until an update dialog has been shown once.
            new checkUpdateVersion().execute();
        }
    }

    /**
     * Scrapes the Play Store page in doInBackground, off the main thread, and decides in
     * onPostExecute on the main thread. A null Update (malformed URL) or a version with no digit,
     * such as an empty scrape, is only logged.
     */
    private class checkUpdateVersion extends AsyncTask<Void, Void, Update> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Update doInBackground(final Void... params) {
            return getLatestAppVersionGooglePlay(activity);
        }

        @Override
        protected void onPostExecute(final Update update) {
            super.onPostExecute(update);
            if (update != null && isStringAVersion(update.getLatestVersion())) {
                Log.e(TAG, "checkUpdateVersion:: onPostExecute: update >> " + new Gson().toJson(update));
                showUpdateDialog(update);
            } else {
                Log.e(TAG, "checkUpdateVersion:: UpdateFrom.GOOGLE_PLAY isn't valid: update varies by device.");
            }
        }
    }

    /**
     * Builds an Update from the installed versionName and versionCode and shows the dialog only
     * when isUpdateAvailable says the store version is newer.
     */
    private void showUpdateDialog(Update update) {
        Update installedUpdate = new Update(getAppInstalledVersion(activity), getAppInstalledVersionCode(activity));
        Log.e(TAG, "showUpdateDialog:: installedUpdate >> " + new Gson().toJson(installedUpdate));
        Log.e(TAG, "showUpdateDialog:: update >> " + new Gson().toJson(update));
        if (!isUpdateAvailable(installedUpdate, update)) {
            return;
        }
        updateAppDialog(this, "New Version Available. Please update the app for enhanced performance and new features.");
    }

    private Boolean isUpdateAvailable(Update installedUpdate, Update latestUpdate) {
        // Check the latest available version code
        if (latestUpdate.getLatestVersionCode() != null && latestUpdate.getLatestVersionCode() > 0) {
            return latestUpdate.getLatestVersionCode() > installedUpdate.getLatestVersionCode();
        }
        if (TextUtils.equals(installedUpdate.getLatestVersion(), "0.0.0.0") ||
                TextUtils.equals(latestUpdate.getLatestVersion(), "0.0.0.0")) {
            return false;
        } else {
            try {
                return new Version(installedUpdate.getLatestVersion()).compareTo(
                        new Version(latestUpdate.getLatestVersion())) < 0;
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Falls back to 0 when the package lookup fails, so any positive latest code then counts as
     * newer.
     */
    private Integer getAppInstalledVersionCode(Context context) {
        int version = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Return installed version code
        return version;
    }

    private String getAppInstalledVersion(Context context) {
        String version = "0.0.0.0";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Return installed version name
        return version;
    }

    /**
     * True when the string contains at least one digit anywhere: "2.1" passes, while "" or text
     * with no digits fails.
     */
    private Boolean isStringAVersion(String str) {
        return str.matches(".*\\d+.*");
    }

    private Update getLatestAppVersionGooglePlay(Context context) {
        String updateVersion = "0.0.0.0";
        URL appPlayStoreURL = null;
        try {
            appPlayStoreURL = new URL(
                    String.format("https://play.google.com/store/apps/details?id=%s&hl=%s",
                            getPackageName(),
                            Locale.getDefault().getLanguage()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (appPlayStoreURL == null) return null;
        try {


            // Get Latest Version
            updateVersion = getJsoupString(appPlayStoreURL.toString(), ".hAyfc .htlgb", 7);

            // If there isn't a version on the play store - log it
            if (TextUtils.isEmpty(updateVersion)) {
                Log.e(TAG, "Cannot retrieve latest version. Is it configured properly?");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "run: Cannot retrieve latest version. Is it configured properly? >>>>>>>> ");
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "App wasn't found in the provided source. Is it published?");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "run: App wasn't found in the provided source. Is it published? >>>>>> ");
                }
            });
        }
        Log.e(TAG, "Update version >> " + updateVersion);
        // Return Latest Version
        return new Update(updateVersion, "", appPlayStoreURL);
    }

    /**
     * Fetches the page with a 30000 ms timeout and a fixed desktop browser user agent, takes the
     * match at the given index among the selector's matches, and returns only its own text, not
     * its children's. Too few matches throws, and the caller catches it.
     */
    private String getJsoupString(String link, String selector, int index) throws Exception {

        return Jsoup.connect(link)
                .timeout(30000)
                .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                .get()
                .select(selector)
                .get(index)
                .ownText();
    }

    /**
     * Runs on each global layout of the list. The first visible row's image width divided by the
     * preview size, kept between 1 and STICKER_PREVIEW_DISPLAY_LIMIT, sets how many previews fit.
     * A 700 px row with 120 px previews gives 5, and 300 px gives 2. The method does nothing when
     * no row is laid out yet.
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
     * Code 200 is the request made by loadWhatsupPack. The chosen pack and the click flag are
     * cleared, and on a cancelled result any validation_error extra is logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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
     * An empty permissions array means the request was interrupted, so nothing happens. When every
     * result is granted and the code is PERMISSION_CODE, the creation screen opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length == 0) {
            return;
        }
        boolean permission = true;
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permission = false;
                    break;
                }
            }
        }
        if (!permission) {
            for (String per : permissions) {
                // The first denied permission that can still show a rationale triggers one new
                // request for all three. Permissions set to never ask again are only logged.
                if (ActivityCompat.shouldShowRequestPermissionRationale(StickerPackListActivity.this, per)) {
                    Log.e("denied", per);
                    ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, requestCode);
                    break;
                } else {
                    if (ActivityCompat.checkSelfPermission(StickerPackListActivity.this, per)
                            == PackageManager.PERMISSION_GRANTED) {
                        Log.e("allowed", per);
                    } else {
                        Log.e("set to never ask again", per);
                    }
                }
            }
        } else {
            if (requestCode == PERMISSION_CODE) {
                createStickerScreen();
            }
        }
    }


    /**
     * True from an add-button click until a detail screen is opened or a result or the enable
     * intent resets it; startDetailActivity acts only while it is set.
     */
    boolean isClickOnPlus = false;
    /**
     * Each click raises Constants.clicked_count. With detail_screen_open at 1 and click_count 3,
     * clicks 1 to 3 open details directly and click 4 resets the counter to 0 and takes the ad
     * path, so every fourth click goes that way. The direct path puts only the identifier in
     * "sticker_pack", while startDetailActivity puts the whole pack object.
     */
    private StickerPackListAdapter.OnAddButtonClickedListener onAddButtonClickedListener = new StickerPackListAdapter.OnAddButtonClickedListener() {
        @Override
        public void onAddButtonClicked(StickerPack stickerPack) {
            Constants.clicked_count++;
            loadPack = stickerPack;
            isClickOnPlus = true;
            if (detail_screen_open == 1 && Constants.clicked_count > Constants.click_count) {
                Constants.clicked_count = 0;
                loadInterstitialAd();
            } else {
                isClickOnPlus = false;
                Intent intent = new Intent(StickerPackListActivity.this, StickerPackDetailsActivity.class);
                intent.putExtra("show_up_button", true);
                Log.e(TAG, "StickerPackDetailsActivity one::: pack::" + stickerPack);
                intent.putExtra("sticker_pack", stickerPack.getIdentifier());
                startActivity(intent);
            }
        }
    };

    /**
     * Clears the flag before starting the detail screen, so a second call for the same click opens
     * nothing more.
     */
    public void startDetailActivity(StickerPack stickerPack) {
        if (isClickOnPlus && stickerPack != null) {
            isClickOnPlus = false;
            Intent intent = new Intent(StickerPackListActivity.this, StickerPackDetailsActivity.class);
            intent.putExtra("show_up_button", true);
            Log.e(TAG, "StickerPackDetailsActivity two::: pack::" + stickerPack);
            intent.putExtra("sticker_pack", stickerPack);
            startActivity(intent);
        }
    }

    public void loadInterstitialAd() {
        // No interstitial is ever served, so the ad path goes straight on to the pack it was
        // taken for.
        startDetailActivity(loadPack);
    }

    /**
     * Sends the external sticker-enable intent action with the pack id, this app's content
     * provider authority and the pack name. The result comes back as request 200, and a Toast is
     * shown when no app handles the action.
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
                Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Holds the activity weakly so that a running task does not keep a destroyed screen alive. The
     * background step fetches packs through StickerPackLoader and validates each one. An empty
     * list, a missing activity or any exception turns into an error message in the pair's first
     * slot.
     */
    static class LoadListAsyncTask extends AsyncTask<Void, Void, Pair<String, ArrayList<StickerPack>>> {
        private final WeakReference<StickerPackListActivity> contextWeakReference;

        LoadListAsyncTask(StickerPackListActivity stickerPackListActivity) {
            this.contextWeakReference = new WeakReference<>(stickerPackListActivity);
        }

        @Override
        protected Pair<String, ArrayList<StickerPack>> doInBackground(Void... voids) {

            try {
                Context context = contextWeakReference.get();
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
            // On success the fetched list is stored and, when online, GetStickerList replaces it
            // with the server merge. Offline, the HUD is dismissed and a dialog explains that
            // there is no connection.
            StickerPackListActivity stickerPackListActivity = contextWeakReference.get();
            if (stickerPackListActivity != null) {
                if (stringListPair.first != null) {
                    stickerPackListActivity.progressBar.dismiss();
                    stickerPackListActivity.showErrorMessage(stringListPair.first);
                } else {
                    stickerPackListActivity.stickerPackList = stringListPair.second;

                    if (Utility.isNetworkAvailable(stickerPackListActivity)) {
                        stickerPackListActivity.GetStickerList();
                    } else {
                        stickerPackListActivity.progressBar.dismiss();
                        Utility.createInfoDialog(stickerPackListActivity, "Unable to connect due to internet not available.");
                    }

                }
            }

        }
    }


    /**
     * Sets each pack's whitelisted flag from WhitelistCheck on a background thread, then refreshes
     * the adapter on the main thread; if the activity is gone, the list is returned unchanged.
     */
    static class WhiteListCheckAsyncTask extends AsyncTask<List<StickerPack>, Void, List<StickerPack>> {
        private final WeakReference<StickerPackListActivity> stickerPackListActivityWeakReference;

        WhiteListCheckAsyncTask(StickerPackListActivity stickerPackListActivity) {
            this.stickerPackListActivityWeakReference = new WeakReference<>(stickerPackListActivity);
        }

        @SafeVarargs
        @Override
        protected final List<StickerPack> doInBackground(List<StickerPack>... lists) {

            List<StickerPack> stickerPackList = lists[0];
            StickerPackListActivity stickerPackListActivity = stickerPackListActivityWeakReference.get();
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
            StickerPackListActivity stickerPackListActivity = stickerPackListActivityWeakReference.get();
            if (stickerPackListActivity != null) {
                stickerPackListActivity.allStickerPacksListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Display the update dialog that links to the Play Store
     */
    public static void updateAppDialog(final Context context, final String messageText) {
        // The flag is cleared before anything else, so the version check is not repeated even if
        // the dialog ends up not shown. The context is later cast to Activity, so callers must
        // pass an Activity.
        Constants.showUpdateDialog = false;
        final Dialog dialog = new Dialog(context, R.style.AlertDialogCustom);
        WindowManager.LayoutParams Wlp = dialog.getWindow().getAttributes();
        Wlp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(Wlp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.custom_dialog_update_version);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Button btnDialogNegativeButton = dialog.findViewById(R.id.btnContinue);
        Button btnDialogPositiveButton = dialog.findViewById(R.id.btnUpdateNow);

        TextView txtDialogMessage = dialog.findViewById(R.id.txtDialogMessage);
        txtDialogMessage.setText(messageText);

        // Update Now Button
        btnDialogPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                final String appPackageName = context.getPackageName();
                try {
                    // Tries the market: scheme first and falls back to the https store page when
                    // no app handles it.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        // Continue app button
        btnDialogNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Returning true consumes every key event; Back is turned into a plain dismiss.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        });

        boolean isShowing = dialog.isShowing();
        // The dialog is shown only while the activity is not finishing, since a window cannot be
        // attached to a finishing activity.
        if (!isShowing && !((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isRunning is true between onStart and onStop, that is, while the screen is visible.
        isRunning = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isRunning = false;
    }
}
