/*
 * Lets the user crop the image held in the static Utility.bitmap and hands the result back through
 * that same field. onCreate loads the bitmap into the crop view, then findViews picks the aspect
 * ratio from the "crop_ratio" extra and wires the toolbar buttons. Done overwrites Utility.bitmap
 * with the cropped image and finishes with result code 10. Back leaves the shared bitmap untouched
 * and returns result code 0.
 */
package com.fenvelio.westickers;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.fenvelio.utils.Utility;

public class CropActivity extends BaseActivity {

    private CropImageView cropImageView;
    private TextView txtDone, txtBack, toolbarTitle;
    private RelativeLayout mainlayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_main_min_max);
        // The portrait lock is requested only below API 26; on newer versions orientation is not
        // set here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }
        cropImageView = findViewById(R.id.cropImageView);
        cropImageView.setImageBitmap(Utility.bitmap);
        findViews();
    }

    private void findViews() {
        Bundle b = getIntent().getExtras();
        if (b!=null) {
            // The match ignores case, so "CROP_RATIO_16_9" also gives 16:9; an extras bundle whose
            // crop_ratio matches neither value sets no ratio here.
            if ("crop_ratio_16_9".equalsIgnoreCase(b.getString("crop_ratio"))) {
                cropImageView.setAspectRatio(16, 9);
            } else if ("crop_ratio_1_1".equalsIgnoreCase(b.getString("crop_ratio"))) {
                cropImageView.setAspectRatio(1, 1);
            }

        }else {
            // With no extras at all, the crop defaults to a square.
            cropImageView.setAspectRatio(1, 1);
        }

        mainlayout = findViewById(R.id.mainlayout);
        txtBack = findViewById(R.id.txtBack);
        toolbarTitle = findViewById(R.id.toolbar_title);
        txtDone = findViewById(R.id.txtDone);

        txtDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap croppedImage = cropImageView.getCroppedImage();
                // The caller must read the crop from this shared field after seeing result code
                // 10.
                Utility.bitmap = croppedImage;
                setResult(10);
                finish();
            }
        });
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(0);
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // close this activity
        super.onBackPressed();
    }
}
