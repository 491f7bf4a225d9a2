package com.fenvelio.westickers;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.firebase.FirebaseApp;

public class MyApplication extends Application {

    /**
     * The picture the background eraser hands on; CreateStickerActivity shows it.
     */
    public static Bitmap finalBitmap;

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase is set up once per process, before any screen starts.
        FirebaseApp.initializeApp(this);
    }
}
