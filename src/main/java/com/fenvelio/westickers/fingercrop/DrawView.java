package com.fenvelio.westickers.fingercrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.fenvelio.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows Utility.FINGER_CROP_BITMAP at its own size and lets the user paint over the part to keep.
 * The view is as large as the bitmap and draws it at (0, 0), so touch coordinates are bitmap
 * pixel coordinates and the strokes in paths can be drawn straight onto a bitmap of that size.
 */
public class DrawView extends View {
    private static final String TAG = "DrawView";

    private static final float DEFAULT_STROKE_WIDTH = 20f;
    private static final float TOUCH_TOLERANCE = 2f;
    private static final int STROKE_ALPHA = 140;

    /**
     * Every stroke with the width it was drawn at, in bitmap pixel coordinates. Shared by all
     * instances; callers clear it when a new cut should start empty.
     */
    public static List<Pair<Path, Float>> paths = new ArrayList<Pair<Path, Float>>();

    private float strokeWidth = DEFAULT_STROKE_WIDTH;
    private Path currentPath;
    private float lastX, lastY;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public DrawView(Context context) {
        super(context);
        init();
    }

    private void init() {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // Opaque here; the strokes are drawn into a translucent layer so overlaps don't darken.
        strokePaint.setColor(Color.rgb(255, 64, 129));
    }

    /**
     * Sets the stroke width, in bitmap pixels, for strokes started after this call.
     */
    public void changeBrushSize(int size) {
        // Sizes below 1 become 1, e.g. 0 or -5 gives a 1-pixel brush.
        strokeWidth = Math.max(1, size);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size follows the bitmap, not the measure spec, so view pixels map one to one onto
        // bitmap pixels. Negative sizes become 0.
        setMeasuredDimension(Math.max(0, Utility.BITMAP_WIDTH), Math.max(0, Utility.BITMAP_HEIGHT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = Utility.FINGER_CROP_BITMAP;
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        } else {
            Log.e(TAG, "onDraw: FINGER_CROP_BITMAP is missing or recycled");
        }

        // This skips the offscreen layer when there is nothing to draw or no area to draw on.
        if (paths.isEmpty() || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // The alpha of 140 out of 255 applies once to the whole layer, so crossing strokes stay
        // about 55% opaque instead of stacking darker.
        int saveCount = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), STROKE_ALPHA,
                Canvas.ALL_SAVE_FLAG);
        for (Pair<Path, Float> p : paths) {
            // Each stroke keeps the width it was started with, so changeBrushSize never resizes
            // earlier strokes.
            strokePaint.setStrokeWidth(p.second);
            canvas.drawPath(p.first, strokePaint);
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(x, y);
                // A bare moveTo draws nothing, so a tap adds a dot the size of the brush.
                currentPath.lineTo(x + 0.1f, y);
                // The stroke is added at touch-down so it shows while it grows. The Pair holds the
                // same Path that later moves extend.
                paths.add(new Pair<Path, Float>(currentPath, strokeWidth));
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    float dx = Math.abs(x - lastX);
                    float dy = Math.abs(y - lastY);
                    // Moves under 2 px on both axes are dropped, and lastX/lastY stay put, so
                    // small moves add up until one passes.
                    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                        // This curves to the midpoint with the previous point as control, e.g.
                        // from (200, 240) to (210, 240) the path ends at (205, 240).
                        currentPath.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
                        lastX = x;
                        lastY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentPath != null) {
                    // This closes the gap from the last midpoint to where the finger lifted.
                    currentPath.lineTo(x, y);
                    currentPath = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke stays in paths; it just stops being extended.
                currentPath = null;
                break;
            default:
                break;
        }
        invalidate();
        // Every event is consumed so that the following MOVE and UP events arrive here.
        return true;
    }
}
