package com.fenvelio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Transparent overlay that shows where the eraser tools act. The drawing point sits offset pixels
 * above the finger so the finger does not hide it. EraseActivity positions the indicator through
 * the public fields and calls invalidate itself.
 */
public class BrushView extends View {
    private static final String TAG = "BrushView";

    /**
     * Same values as EraseActivity's NO_BRUSH, ERASE_BRUSH, AUTO_BRUSH and LASSO_BRUSH.
     */
    private static final int NO_BRUSH = 0, ERASE_BRUSH = 1, AUTO_BRUSH = 2, LASSO_BRUSH = 3;

    /**
     * Distance in view pixels between the finger and the drawing point above it.
     */
    public float offset;
    /**
     * Finger position in view pixels.
     */
    public float centerx, centery;
    /**
     * Radius of the erase ring in view pixels.
     */
    public float width;
    /**
     * The lasso outline in raw finger coordinates. It is drawn shifted up by offset so it lines up
     * with the points EraseActivity cuts along.
     */
    public Path lessoLineDrawingPath;

    private int mode = ERASE_BRUSH;
    private float density;
    private Paint outerPaint, innerPaint, dotPaint;

    public BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        // Falls back to 1 so strokes and markers never get zero size when the metrics report no
        // density.
        if (density <= 0) {
            density = 1;
        }
        lessoLineDrawingPath = new Path();

        // A dark line under a light one keeps the indicator visible on any image colour.
        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setStyle(Paint.Style.STROKE);
        // The dark stroke is twice as wide as the white one, so a rim shows on each side of it. At
        // density 2 that is 6 px under 3 px.
        outerPaint.setStrokeWidth(3 * density);
        outerPaint.setColor(Color.argb(160, 0, 0, 0));
        outerPaint.setStrokeJoin(Paint.Join.ROUND);
        outerPaint.setStrokeCap(Paint.Cap.ROUND);

        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setStrokeWidth(1.5f * density);
        innerPaint.setColor(Color.WHITE);
        innerPaint.setStrokeJoin(Paint.Join.ROUND);
        innerPaint.setStrokeCap(Paint.Cap.ROUND);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.RED);
    }

    /**
     * Selects what onDraw shows: 0 nothing, 1 the erase ring, 2 the auto target marker, 3 the
     * lasso line. Unknown values show nothing.
     */
    public void setMode(int mode) {
        // An out-of-range mode is logged but still stored, and onDraw's default branch then draws
        // nothing.
        if (mode < NO_BRUSH || mode > LASSO_BRUSH) {
            Log.e(TAG, "setMode: unknown brush mode " + mode);
        }
        this.mode = mode;
        invalidate();
    }

    /**
     * Starts a new lasso outline at the given raw finger position. The offset is applied only when
     * drawing.
     */
    public void resetLessoLineDrawingPath(float x, float y) {
        lessoLineDrawingPath.reset();
        lessoLineDrawingPath.moveTo(x, y);
        invalidate();
    }

    public void addLineToLessoLineDrawingPath(float x, float y) {
        lessoLineDrawingPath.lineTo(x, y);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a finger at y 500 with offset 100 puts the ring and the markers at y 400.
        float pointY = centery - offset;

        switch (mode) {
            case ERASE_BRUSH:
                // A zero or negative radius draws no ring, only the finger dot.
                if (width > 0) {
                    canvas.drawCircle(centerx, pointY, width, outerPaint);
                    canvas.drawCircle(centerx, pointY, width, innerPaint);
                }
                drawFingerDot(canvas);
                break;
            case AUTO_BRUSH:
                drawTargetMarker(canvas, centerx, pointY);
                break;
            case LASSO_BRUSH:
                if (lessoLineDrawingPath != null && !lessoLineDrawingPath.isEmpty()) {
                    // save and restore keep the translation from shifting the marker and dot drawn
                    // after it.
                    canvas.save();
                    // The canvas is shifted rather than the path, so the stored points stay in
                    // finger coordinates.
                    canvas.translate(0, -offset);
                    // The dark stroke goes first so the white one lies on top of it.
                    canvas.drawPath(lessoLineDrawingPath, outerPaint);
                    canvas.drawPath(lessoLineDrawingPath, innerPaint);
                    canvas.restore();
                }
                drawTargetMarker(canvas, centerx, pointY);
                drawFingerDot(canvas);
                break;
            case NO_BRUSH:
            default:
                break;
        }
    }

    private void drawFingerDot(Canvas canvas) {
        // This dot marks the finger itself, not the offset drawing point.
        canvas.drawCircle(centerx, centery, 4 * density, dotPaint);
    }

    /**
     * A small circle with a cross through its centre.
     */
    private void drawTargetMarker(Canvas canvas, float x, float y) {
        float radius = 10 * density;
        float arm = 16 * density;
        Paint[] paints = {outerPaint, innerPaint};
        // Each shape is drawn dark first, then white on top.
        for (Paint paint : paints) {
            canvas.drawCircle(x, y, radius, paint);
            canvas.drawLine(x - arm, y, x + arm, y, paint);
            canvas.drawLine(x, y - arm, x, y + arm, paint);
        }
    }
}
