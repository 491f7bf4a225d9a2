// Stand-in for the Android-Image-Cropper library (CropImageView), which no registry
// here serves: an ImageView that shows a bitmap, outlines the largest centred
// rectangle of the set aspect ratio, and crops that rectangle at full resolution.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * Both the drawn frame and getCroppedImage take their area from the same cropRect call on the
 * stored bitmap's size, so the outline on screen matches what is cropped; unlike the library's
 * view, whose crop window the user can drag and resize, this stub has no touch handling, so the
 * result depends only on the image size and the set ratio.
 */
public class CropImageView extends ImageView {

    private static final String TAG = "CropImageView";

    private Bitmap bitmap;
    private int aspectRatioX;
    private int aspectRatioY;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frameRect = new RectF();

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        invalidate();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        invalidate();
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Rect crop = cropRect(bitmap.getWidth(), bitmap.getHeight());
        try {
            return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not crop bitmap", e);
            return null;
        }
    }

    /** The largest centred rectangle of the set aspect ratio within a w x h image. */
    private Rect cropRect(int w, int h) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0 || w <= 0 || h <= 0) {
            return new Rect(0, 0, w, h);
        }
        int cropW;
        int cropH;
        if ((long) w * aspectRatioY > (long) h * aspectRatioX) {
            // image is wider than the ratio: full height
            cropH = h;
            cropW = (int) ((long) h * aspectRatioX / aspectRatioY);
        } else {
            cropW = w;
            cropH = (int) ((long) w * aspectRatioY / aspectRatioX);
        }
        cropW = Math.max(1, Math.min(w, cropW));
        cropH = Math.max(1, Math.min(h, cropH));
        int left = (w - cropW) / 2;
        int top = (h - cropH) / 2;
        return new Rect(left, top, left + cropW, top + cropH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        if (bitmap == null || drawable == null
                || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }
        Rect crop = cropRect(bitmap.getWidth(), bitmap.getHeight());
        // The image matrix works in drawable units, which may differ from bitmap pixels.
        float sx = (float) drawable.getIntrinsicWidth() / bitmap.getWidth();
        float sy = (float) drawable.getIntrinsicHeight() / bitmap.getHeight();
        if (sx <= 0 || sy <= 0) {
            return;
        }
        frameRect.set(crop.left * sx, crop.top * sy, crop.right * sx, crop.bottom * sy);
        getImageMatrix().mapRect(frameRect);
        frameRect.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(frameRect, framePaint);
    }
}
