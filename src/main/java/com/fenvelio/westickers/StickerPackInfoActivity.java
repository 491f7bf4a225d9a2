/*
 * Shows a sticker pack's info screen from four Intent string extras: a tray icon content URI, a
 * website, an email address and a privacy policy URL. The tray icon is decoded from its URI and
 * drawn left of its TextView at the email icon's size. Each of the other three rows is hidden when
 * its extra is null or empty and otherwise opens a browser or email chooser on tap. Two fixed
 * image buttons open a social page and a chat conversation, the latter falling back to the app
 * store listing when the chat app is not installed.
 */
package com.fenvelio.westickers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sticker pack info activity
 */
public class StickerPackInfoActivity extends BaseActivity {

    private static final String TAG = "StickerPackInfoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_info);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //noinspection SourceLockedOrientationActivity
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Missing extras come back as null; the three link extras are checked with
        // TextUtils.isEmpty below, which treats null and "" alike.
        final String trayIconUriString = getIntent().getStringExtra("sticker_pack_tray_icon");
        final String websiteUrl = getIntent().getStringExtra("sticker_pack_website");
        final String email = getIntent().getStringExtra("sticker_pack_email");
        final String privacyPolicyUrl = getIntent().getStringExtra("sticker_pack_privacy_policy");
        final TextView trayIconTextView = findViewById(R.id.tray_icon);
        // try-with-resources closes the stream once the bitmap is decoded; an unreadable URI lands
        // in the catch and leaves the row without an icon.
        try (InputStream trayImage = getContentResolver().openInputStream(Uri.parse(trayIconUriString))) {
            BitmapDrawable drawable = new BitmapDrawable(trayImage);
            final Drawable emailDrawable = getResources().getDrawable(R.drawable.sticker_3rdparty_email);
            // Sizing to the email drawable's intrinsic width and height makes the tray icon match
            // it, whatever the pixel size of the decoded image.
            drawable.setBounds(new Rect(0, 0, emailDrawable.getIntrinsicWidth(), emailDrawable.getIntrinsicHeight()));
            trayIconTextView.setCompoundDrawables(drawable, null, null, null);
        } catch (IOException e) {
            Log.e(TAG, "could not find the uri for the tray image:" + trayIconUriString);
        }



        final TextView webpageTextView = findViewById(R.id.view_webpage);
        if (TextUtils.isEmpty(websiteUrl)) {
            webpageTextView.setVisibility(View.GONE);
        } else {
            webpageTextView.setOnClickListener(v -> launchWebpage(websiteUrl));
        }



        final TextView sendEmailTextView = findViewById(R.id.send_email);
        if (TextUtils.isEmpty(email)) {
            sendEmailTextView.setVisibility(View.GONE);
        } else {
            sendEmailTextView.setOnClickListener(v -> launchEmailClient(email));
        }

        final TextView privacyPolicyTextView = findViewById(R.id.privacy_policy);
        if (TextUtils.isEmpty(privacyPolicyUrl)) {
            privacyPolicyTextView.setVisibility(View.GONE);
        } else {
            privacyPolicyTextView.setOnClickListener(v -> launchWebpage(privacyPolicyUrl));
        }

        ImageView imgFacebook = findViewById(R.id.imgFacebook);
        imgFacebook.setOnClickListener(v -> launchWebpage("https://www.facebook.com/examplestickers"));

        ImageView imgSkype = findViewById(R.id.imgSkype);
        // Passes the activity itself as the Context; openSkype still adds FLAG_ACTIVITY_NEW_TASK.
        imgSkype.setOnClickListener(v -> openSkype(StickerPackInfoActivity.this));
    }

    private void startSkype() {
        String url="skype:examplestickers?chat";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        i.setData(Uri.parse(url));
    }


    private void launchEmailClient(final String email) {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The chooser lists apps that accept ACTION_SEND with this type; EXTRA_EMAIL takes an
        // array of addresses, here holding one.
        sendIntent.setType("plain/text");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        startActivity(Intent.createChooser(sendIntent, "Send email with"));
    }

    private void launchWebpage(String websiteUrl) {
        Uri uri = Uri.parse(websiteUrl);
        // Opens whatever app handles the URI's scheme, normally a browser for web links.
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(browserIntent);
    }

    /**
     * The install check comes first so the explicit component intent is sent only when its package
     * exists; any failure to start it is printed and swallowed.
     */
    private void openSkype(Context activity) {
        if (!isSkypeClientInstalled(activity)) {
            goToMarket(activity);
            return;
        }
        Uri uri = Uri.parse("skype:examplestickers?chat");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // Naming the component sends the URI straight to the chat app's main activity instead of
        // letting the system pick a handler.
        i.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(i);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSkypeClientInstalled(Context myContext) {
        PackageManager myPackageMgr = myContext.getPackageManager();
        try {
            // Only whether the lookup succeeds matters; getPackageInfo throws
            // NameNotFoundException when the package is absent, which maps to false.
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            return (false);
        }
        return (true);
    }

    public void goToMarket(Context myContext) {
        // The market scheme opens the store app's listing for the chat app's package.
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW,marketUri);
        // NEW_TASK lets the intent start from any Context, not only an Activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }


}
