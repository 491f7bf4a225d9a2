/*
 * Shows the splash layout, waits one second on a Handler, then opens StartActivity either directly
 * or after the user grants both storage permissions. The delayed Runnable decides: below Android
 * 6.0, or when both permissions are already held, it starts StartActivity and finishes; otherwise
 * it asks for them, and onRequestPermissionsResult starts StartActivity only if every result is
 * granted, closing the splash otherwise. onDestroy drops the pending Runnable.
 */
package com.fenvelio.westickers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import com.fenvelio.utils.Constants;
import com.fenvelio.westickers.webapi.StartActivity;

/**
 * Splash screen that asks for storage permissions before opening the start screen
 */
public class SplashActivity extends Activity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * results carrying any other code are ignored.
     */
    public static final int REQUEST_PERMISSION_READ_WRITE_STORAGE = 200;
    /**
     * Both permissions are requested together; checkReadWriteStoragePermission tests the same two.
     */
    private static String[] PERMISSIONS_READ_WRITE_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    Context context;
    /**
     * Built while the activity is constructed on the main thread, so the delayed Runnable runs on
     * the main thread, where activities may be started.
     */
    private final Handler handler = new Handler();




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Portrait is forced only before Android 8.0; from 8.0 on, the orientation declared for
        // the activity applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //noinspection SourceLockedOrientationActivity
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        context = SplashActivity.this;

        // The 1000 ms delay is how long the splash stays up before any decision is made.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runtime permissions exist from Android 6.0; below that they are granted at
                // install, so the else branch goes straight on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!checkReadWriteStoragePermission()) {
                        requestReadWriteStoragePermission(PERMISSIONS_READ_WRITE_STORAGE, REQUEST_PERMISSION_READ_WRITE_STORAGE);
                    } else {
                        Intent i = new Intent(SplashActivity.this, StartActivity.class);
                        startActivity(i);
                        // Finishing removes the splash so Back from StartActivity does not return
                        // to it.
                        finish();
                    }

                } else {
                    Intent i = new Intent(SplashActivity.this, StartActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        }, 1000);
    }


    //check for permission for reading and writing storage
    public boolean checkReadWriteStoragePermission() {
        int readResult = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeResult = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // True only when both are granted; if either is missing, both are requested again.
        return readResult == PackageManager.PERMISSION_GRANTED && writeResult == PackageManager.PERMISSION_GRANTED;
    }


    //request for reading and writing storage permission
    public void requestReadWriteStoragePermission(String[] PERMISSIONS, int REQUEST_PERMISSION) {
        ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_WRITE_STORAGE:
                // Starts false so an empty grantResults array, which arrives when the request is
                // interrupted, counts as refused and closes the splash.
                boolean allgranted = false;
                // Stops at the first denial; e.g. results {granted, denied} leave allgranted
                // false.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        allgranted = true;
                    } else {
                        allgranted = false;
                        break;
                    }
                }
                if (allgranted) {
                    Intent i = new Intent(SplashActivity.this, StartActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    // Refusing either permission closes the splash without opening the start
                    // screen.
                    finish();
                }
        }

    }



    @Override
    protected void onResume() {
        super.onResume();
        // Set to true every time this activity returns to the foreground.
        Constants.showUpdateDialog = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash closed within the second opens nothing.
        handler.removeCallbacksAndMessages(null);
    }
}
