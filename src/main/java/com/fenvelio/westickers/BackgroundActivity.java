/*
 * Lets the user take a photo or choose an image, and turns either result into one Uri that opens
 * EraseActivity. The photo arrives as a bitmap, so it is first written to a cache file to get a
 * Uri. The activity publishes itself in Constants.backgroundActivity so EraseActivity can later
 * call comeFromEraseScreen on it.
 */
package com.fenvelio.westickers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvelio.utils.Constants;
import com.fenvelio.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Start of the background eraser: the user picks a picture, EraseActivity clears its background
 * and hands the result back through comeFromEraseScreen, which carries it on to
 * CreateStickerActivity.
 */
public class BackgroundActivity extends BaseActivity {

    private static final String TAG = "BackgroundActivity";
    public static final int REQUEST_CODE_GALLERY = 1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changeprofilepic_dialog);
        // The shown code never clears this static reference, so it keeps pointing at this instance
        // after it finishes, until another instance overwrites it.
        Constants.backgroundActivity = this;

        ((TextView) findViewById(R.id.tv_popup_titile)).setText(R.string.choose_picture);
        ((Button) findViewById(R.id.buttoncamera)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No output file is passed to the camera, so the answer comes back to
                // onActivityResult as a bitmap in the extras.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_TAKE_PICTURE);
            }
        });
        ((Button) findViewById(R.id.buttongallery)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_GALLERY);
            }
        });
        ((Button) findViewById(R.id.buttoncancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without an Intent, ends here and leaves this chooser
        // screen open.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri picture = null;
        if (requestCode == REQUEST_CODE_GALLERY) {
            picture = data.getData();
        } else if (requestCode == REQUEST_CODE_TAKE_PICTURE && data.getExtras() != null) {
            // Without EXTRA_OUTPUT the camera returns its picture in the "data" extra.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            // Every photo overwrites the same cache file, so the Uri handed to EraseActivity
            // always points at the latest capture.
            File file = new File(getCacheDir(), "camera.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect here.
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                picture = Uri.fromFile(file);
            } catch (IOException e) {
                Log.e(TAG, "onActivityResult: can't keep the photo", e);
            }
        }
        // The eraser opens only when one branch produced a Uri; an unknown request code or a
        // failed save leaves picture null, and nothing happens.
        if (picture != null) {
            Intent intent = new Intent(this, EraseActivity.class);
            intent.setData(picture);
            startActivity(intent);
        }
    }

    /**
     * Called by EraseActivity when the user saves: the cut-out picture becomes the sticker to
     * finish.
     */
    public void comeFromEraseScreen(Bitmap bitmap) {
        // The Intent below carries no picture, so the bitmap is handed on through these two static
        // holders, which both get the same object.
        Utility.bitmap = bitmap;
        MyApplication.finalBitmap = bitmap;
        startActivity(new Intent(this, CreateStickerActivity.class));
        // Finishing removes this chooser from the back stack, so going back from the sticker
        // screen does not return here.
        finish();
    }
}
