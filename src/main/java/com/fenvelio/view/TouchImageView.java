package com.fenvelio.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom and optional one-finger panning.
 *
 * The image matrix is always scale(zoom) followed by translate(transX, transY), with the bitmap at
 * its own pixel size when zoom is 1. A view point (x, y) therefore maps to the image pixel
 * ((x - transX) / zoom, (y - transY) / zoom), which is what EraseActivity relies on.
 *
 * EraseActivity forwards only some events of a gesture to onTouchEvent, so every event is handled
 * from the pointers it carries instead of assuming a complete down-move-up sequence.
 */
public class TouchImageView extends ImageView {
    private static final String TAG = "TouchImageView";

    /**
     * Zoom never drops below 1, so the image is never drawn smaller than its own pixel size.
     */
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 8f;

    private static final int NONE = 0, DRAG = 1, PINCH = 2;

    private float zoom = 1f;
    private float transX = 0f, transY = 0f;
    private boolean pan = false;

    private int touchMode = NONE;
    private final Matrix drawMatrix = new Matrix();

    // Drag state.
    private int dragPointerId = MotionEvent.INVALID_POINTER_ID;
    private float lastX, lastY;

    // Pinch state, taken when the pinch starts.
    private int pinchPointerId1 = MotionEvent.INVALID_POINTER_ID;
    private int pinchPointerId2 = MotionEvent.INVALID_POINTER_ID;
    private float startDistance;
    private float startZoom;
    // The image point that was under the fingers' midpoint when the pinch started. It stays under
    // the midpoint while the fingers move.
    private float anchorImageX, anchorImageY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // This goes through the override below, which always forces MATRIX.
        setScaleType(ScaleType.MATRIX);
        // The identity matrix is applied at once, so the coordinate mapping already holds before
        // the first touch.
        applyMatrix();
    }

    /**
     * Only ScaleType.MATRIX is accepted, including from XML, because any other type would add
     * its own scaling and break the coordinate mapping.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != ScaleType.MATRIX) {
            Log.e(TAG, "setScaleType: " + scaleType + " ignored, only MATRIX is supported");
        }
        // Always passes MATRIX, whatever was asked for.
        super.setScaleType(ScaleType.MATRIX);
    }

    /**
     * Returns the current zoom, 1 when not zoomed.
     */
    public float getCurrentZoom() {
        return zoom;
    }

    /**
     * Returns the position of the image's top-left corner in view pixels.
     */
    public PointF getTransForm() {
        // A new PointF on each call, so changing it does not move the image.
        return new PointF(transX, transY);
    }

    /**
     * Returns to zoom 1 with the image at the top-left corner.
     */
    public void resetZoom() {
        zoom = 1f;
        transX = 0f;
        transY = 0f;
        // Any gesture in progress is dropped. The next move restarts a drag or a pinch from the
        // pointers it carries.
        touchMode = NONE;
        applyMatrix();
    }

    /**
     * When true, one-finger drags move the image. When false, only two-finger gestures do.
     */
    public void setPan(boolean pan) {
        this.pan = pan;
        // Stops a drag mid-gesture. A later move calls startDrag again, and that keeps the mode at
        // NONE while pan is false.
        if (!pan && touchMode == DRAG) {
            touchMode = NONE;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int pointerCount = event.getPointerCount();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture discards any state left by one whose up event was never forwarded.
                touchMode = NONE;
                startDrag(event, 0);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (pointerCount >= 2) {
                    // A third finger also restarts the pinch from the first two pointers, which
                    // resets the reference distance and the anchor.
                    startPinch(event, -1);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (pointerCount >= 2) {
                    // A pinch starts here when its pointer-down event was not forwarded.
                    if (touchMode != PINCH) {
                        startPinch(event, -1);
                    } else {
                        movePinch(event);
                    }
                } else {
                    int index = event.findPointerIndex(dragPointerId);
                    // Also restarts when the tracked finger is gone, so that move only records the
                    // position and the image does not jump.
                    if (touchMode != DRAG || index < 0) {
                        startDrag(event, 0);
                    } else {
                        moveDrag(event, index);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                int upIndex = event.getActionIndex();
                // The pointer count still includes the finger going up. If two or more stay down,
                // the pinch restarts without it.
                if (pointerCount - 1 >= 2) {
                    startPinch(event, upIndex);
                } else {
                    // Continue with the finger that stays down, from where it is now, so the image
                    // does not jump.
                    int remaining = upIndex == 0 ? 1 : 0;
                    touchMode = NONE;
                    if (remaining < pointerCount) {
                        startDrag(event, remaining);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = NONE;
                dragPointerId = MotionEvent.INVALID_POINTER_ID;
                break;

            default:
                break;
        }
        // Every event is consumed, so the following move and up events of the gesture keep coming
        // to this view.
        return true;
    }

    private void startDrag(MotionEvent event, int index) {
        dragPointerId = event.getPointerId(index);
        lastX = event.getX(index);
        lastY = event.getY(index);
        // The position is tracked even without pan. The mode becomes DRAG only while panning is
        // on.
        touchMode = pan ? DRAG : NONE;
    }

    private void moveDrag(MotionEvent event, int index) {
        float x = event.getX(index);
        float y = event.getY(index);
        if (pan) {
            // Example: a finger moving from x 200 to x 230 moves the image 30 view pixels right,
            // at any zoom.
            transX += x - lastX;
            transY += y - lastY;
            clampTranslation();
            applyMatrix();
        }
        lastX = x;
        lastY = y;
    }

    /**
     * Starts a pinch from the first two pointers, skipping skipIndex (a pointer going up), or
     * none when it is -1.
     */
    private void startPinch(MotionEvent event, int skipIndex) {
        int first = -1, second = -1;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) {
                continue;
            }
            if (first < 0) {
                first = i;
            } else {
                second = i;
                break;
            }
        }
        if (first < 0 || second < 0) {
            touchMode = NONE;
            return;
        }
        float distance = distance(event, first, second);
        if (distance < 1f) {
            // Fingers on top of each other give no usable scale reference.
            touchMode = NONE;
            return;
        }
        pinchPointerId1 = event.getPointerId(first);
        pinchPointerId2 = event.getPointerId(second);
        startDistance = distance;
        startZoom = zoom;
        float midX = (event.getX(first) + event.getX(second)) / 2f;
        float midY = (event.getY(first) + event.getY(second)) / 2f;
        // Example: midpoint x 300, transX 100 and zoom 2 give anchor image x 100.
        anchorImageX = (midX - transX) / zoom;
        anchorImageY = (midY - transY) / zoom;
        touchMode = PINCH;
    }

    private void movePinch(MotionEvent event) {
        int first = event.findPointerIndex(pinchPointerId1);
        int second = event.findPointerIndex(pinchPointerId2);
        // A pinch finger lifted without its up event reaching this view: the pinch restarts from
        // the pointers now present.
        if (first < 0 || second < 0) {
            startPinch(event, -1);
            return;
        }
        float distance = distance(event, first, second);
        // Skipped, so the previous zoom and position are kept.
        if (distance < 1f) {
            return;
        }
        // Zoom is worked out from the pinch start, not the last event, so errors do not pile up.
        // Example: start zoom 2 with fingers going from 100 to 150 px apart gives 3.
        zoom = clamp(startZoom * distance / startDistance, MIN_ZOOM, MAX_ZOOM);
        float midX = (event.getX(first) + event.getX(second)) / 2f;
        float midY = (event.getY(first) + event.getY(second)) / 2f;
        // Puts the anchor back under the current midpoint, so moving both fingers also pans.
        transX = midX - anchorImageX * zoom;
        transY = midY - anchorImageY * zoom;
        // Near the edges, clamping can pull the anchor away from the midpoint.
        clampTranslation();
        applyMatrix();
    }

    private static float distance(MotionEvent event, int first, int second) {
        float dx = event.getX(first) - event.getX(second);
        float dy = event.getY(first) - event.getY(second);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * An image smaller than the view stays inside it, and an image larger than the view keeps
     * covering it. The top-left position (0, 0) is always allowed.
     */
    private void clampTranslation() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Before layout, or without a drawable, there is nothing to clamp against, and the
        // translation is left as it is.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float contentWidth = drawable.getIntrinsicWidth() * zoom;
        float contentHeight = drawable.getIntrinsicHeight() * zoom;
        if (contentWidth <= 0 || contentHeight <= 0) {
            return;
        }
        // Example: a view 1000 wide with content 600 wide allows transX from 0 to 400. Content
        // 1500 wide allows -500 to 0.
        float spareX = viewWidth - contentWidth;
        float spareY = viewHeight - contentHeight;
        transX = clamp(transX, Math.min(0f, spareX), Math.max(0f, spareX));
        transY = clamp(transY, Math.min(0f, spareY), Math.max(0f, spareY));
    }

    private void applyMatrix() {
        drawMatrix.reset();
        // Scale comes before translate, so transX and transY are in view pixels and are not
        // multiplied by zoom.
        drawMatrix.postScale(zoom, zoom);
        drawMatrix.postTranslate(transX, transY);
        setImageMatrix(drawMatrix);
        invalidate();
    }
}
