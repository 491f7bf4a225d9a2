/*
 * Lets the user cut a picture out of its background by hand and passes the result on. The picture
 * named by the launching intent's data URI is scaled to fit the screen, and every edit goes into
 * bitmapMaster through canvasMaster: erase and restore strokes, a lasso that keeps only the
 * enclosed area, and a tolerance-based fill that clears similar colors around a tapped point. Each
 * finished edit is stored at one index across parallel lists (path, kind, brush width, cleared
 * pixels), so undo and redo can rebuild the picture from lastEiditedBitmap with UpdateCanvas.
 * Touches are mapped from view to bitmap coordinates through the image view's zoom and translation
 * and are shifted up by an offset so the finger does not hide the brush. Saving scales the edited
 * transparency back onto the full-size original and hands that bitmap to
 * Constants.backgroundActivity before closing.
 */
package com.fenvelio.westickers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.fenvelio.utils.Constants;
import com.fenvelio.view.BrushView;
import com.fenvelio.view.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class EraseActivity extends AppCompatActivity {

    private static final String TAG = "EraserActivity";

    /**
     * Several of these share a value (GREEN, AUTO_BRUSH and REDRAW are all 2; NO_BRUSH and NONE
     * are 0), so a constant is only meaningful when compared against the field it was meant for:
     * DRAWING_MODE, MODE, the erasing history or brush.setMode.
     */
    static final int RED = 1, GREEN = 2, NO_BRUSH = 0, AUTO_BRUSH = 2, LASSO_BRUSH = 3, NONE = 0, ERASE = 1, REDRAW = 2, TARGET_AREA = 4, ZOOM = 5, TARGET_COLOR = 3, TARGET = 6, LASSO = 7,
            ERASE_BRUSH = 1;


    BrushView brush = null;
    /**
     * isBitmapUpdated records whether the last fill or color removal changed pixels; the tolerance
     * slider only re-runs an operation while it is true. isTouchOnBitmap becomes true once a
     * stroke reaches inside the bitmap, and strokes that never do are not added to history.
     */
    boolean isAsyncExecuteForThresholdChange, isBitmapUpdated, isImageResized, isTouchOnBitmap;

    /**
     * Set once a stroke has produced INITIAL_DRAWING_COUNT_LIMIT move events; after that, a second
     * finger no longer switches the gesture to zoom.
     */
    boolean IS_MULTIPLE_TOUCH_ERASING;
    /**
     * Counts the move events of the current stroke, capped at INITIAL_DRAWING_COUNT_LIMIT; a
     * nonzero value means a stroke is in progress and must be discarded if the gesture turns into
     * a zoom.
     */
    int INITIAL_DRAWING_COUNT, INITIAL_DRAWING_COUNT_LIMIT = 20;
    public boolean isPanning = false, softEdge = false;
    /**
     * The stroke currently being drawn, in bitmap coordinates; addDrawingPathToArrayList moves it
     * into history and replaces it with a fresh Path.
     */
    public Path drawingPath;
    public ProgressBar spinner;
    /**
     * paths, erasing, brushSizes and targetPointsArray are parallel: index i of each describes the
     * same edit, so every add or remove must touch all four together. The redo lists and vectors
     * follow the same rule.
     */
    private ArrayList<Path> paths = new ArrayList<Path>();
    private ArrayList<Path> redoPaths = new ArrayList<Path>();
    private ArrayList<Vector<Point>> redoTargetPointsArray = new ArrayList<Vector<Point>>();
    private ArrayList<Vector<Point>> targetPointsArray = new ArrayList<Vector<Point>>();
    /**
     * UPDATED_BRUSH_SIZE is the brush width in bitmap pixels for the current stroke; UNDO_LIMIT
     * caps the history at 10 entries; targetValueX/Y keep the last tapped bitmap pixel so a
     * tolerance change can be reapplied there.
     */
    int UPDATED_BRUSH_SIZE, UNDO_LIMIT = 10, targetValueX, targetValueY;
    public int brushSize;
    int imageViewHeight, imageViewWidth;
    int lassoStartX, lassoStartY;
    /**
     * MODE tracks the gesture: 0 idle, 1 drawing, ZOOM while the image view handles it. Undo,
     * redo, fit and save act only when MODE is 0. DRAWING_MODE holds the selected tool.
     */
    int MODE = 0, DRAWING_MODE = 1;

    final int CAMERA_REQUEST = 2, JPEG = 2, LIBRARY_REQUEST = 1;

    /**
     * Brush diameter in screen pixels, kept as widthSeekBar progress plus MIN_BRUSH_SIZE, so it
     * ranges 20 to 170 with the default 70.
     */
    float BRUSH_SIZE = 70;
    float currentx = 0, currenty = 0;
    final float MIN_BRUSH_SIZE = 20;

    /**
     * Maximums of the width and offset sliders; MIN_OFFSET_SIZE is not read anywhere in this
     * class.
     */
    final int BRUSH_WIDTH_RANGE = 150, BRUSH_OFFSET_RANGE = 350,
            MIN_OFFSET_SIZE = 270;
    /**
     * Vertical shift for taps in the fill and color tools, set to (int) density times 66 in
     * setUiSize.
     */
    public float TARGET_OFFSET;

    final int MAX_THRESHOLD = 50;

    /**
     * OFFSET is how far above the finger strokes land, in screen pixels, driven by offsetSeekBar
     * (0 to 350). TOLERANCE is the largest per-channel difference compareColor still counts as the
     * same color.
     */
    int OFFSET = 250, TOLERANCE = 50;

    boolean addNewSticker = false;

    /**
     * originalBitmap is the decoded input at full size; resizedBitmap is its screen-sized copy and
     * the pristine source for restoring; lastEiditedBitmap is the base with edits older than the
     * undo limit baked in; bitmapMaster is what is shown and painted on.
     */
    Bitmap originalBitmap, bitmapMaster, lastEiditedBitmap, resizedBitmap;

    /**
     * Static so the last saved result stays reachable after this activity finishes;
     * makeHighResolutionOutput overwrites it on each save.
     */
    public static Bitmap	highResolutionOutput;
    /**
     * Draws into bitmapMaster; setBitMap recreates both together, so they must not be replaced
     * separately.
     */
    Canvas canvasMaster;
    public int width, height;

    /**
     * Pixels cleared by the current fill or color removal, in bitmap coordinates; they become the
     * TARGET history entry so UpdateCanvas can clear them again on rebuild.
     */
    Vector<Point> targetPoints;

    Activity activity;
    ImageView backBtn, buttonSave, lassoBtn, zoomAndPanBtn,
            fitBtn, resetBtn, eraseBtn, reDrawBtn, targetAreaBtn, undoBtn, redoBtn;

    ImageView softedgeButton;

    ImageButton trans_button, tans_gray_button, whitebutton, gray_button,
            black_button;
    ImageView bg_button;

    SeekBar offsetSeekBar = null;
    SeekBar thresholdSeekBar = null;
    SeekBar widthSeekBar = null;

    LinearLayout bottomBar, bottomBar1, bg_buttons_container,
            widthContainer, thresholdContainer, mainLayout;
    RelativeLayout topBar, imageViewContainer;
    Vector<Integer> brushSizes = new Vector<Integer>();
    /**
     * Per edit, which tool made it (ERASE, REDRAW, TARGET or LASSO); UpdateCanvas picks the paint
     * from this.
     */
    Vector<Integer> erasing = new Vector<Integer>();
    Vector<Integer> redoBrushSizes = new Vector<Integer>();
    Vector<Integer> redoErasing = new Vector<Integer>();
    TouchImageView drawingImageView;
    KProgressHUD progressbarfull;
    int density;

    ArrayList<StickerPack> stickerPackList =new ArrayList<StickerPack>();
    ArrayList<StickerPack> stickerPackListAll =new ArrayList<StickerPack>();
    ArrayList<StickerPack> arrayFromJsonList =new ArrayList<StickerPack>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters below: AllocatrVariable must run before any touch can reach
        // drawingPath, and setUiSize must fill imageViewWidth/Height and mainViewSize before
        // setBitMap scales the picture and updateBrush centres the brush.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_erase);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        activity = this;

        brush = findViewById(R.id.brushContainingView);

        widthContainer = findViewById(R.id.widthcontainer);
        thresholdContainer = findViewById(R.id.thresholdcontainer);

        thresholdContainer.setVisibility(View.INVISIBLE);
        bg_buttons_container = findViewById(R.id.bg_buttons);

        drawingImageView = findViewById(R.id.drawingImageView);

        undoBtn = findViewById(R.id.undoBtn);
        redoBtn = findViewById(R.id.redoBtn);

        spinner = findViewById(R.id.progressBar);
        spinner.setVisibility(View.INVISIBLE);

        AllocatrVariable();

        mainLayout = findViewById(R.id.mainLayOut);
        topBar = findViewById(R.id.topBar);
        bottomBar = findViewById(R.id.bottomBar);
        bottomBar1 = findViewById(R.id.bottomBar1);

        imageViewContainer = findViewById(R.id.imageViewContainer);

        fitBtn = findViewById(R.id.fitBtn);
        backBtn = findViewById(R.id.backBtn);
        resetBtn = findViewById(R.id.resetBtn);
        buttonSave = findViewById(R.id.buttonSave);

        lassoBtn = findViewById(R.id.lassoBtn);
        eraseBtn = findViewById(R.id.eraseBtn);

        reDrawBtn = findViewById(R.id.restoreBtn);
        targetAreaBtn = findViewById(R.id.targetAreaBtn);

        softedgeButton = findViewById(R.id.softEdge);
        zoomAndPanBtn = findViewById(R.id.zoomBtn);
        trans_button = findViewById(R.id.trans_button);
        tans_gray_button = findViewById(R.id.tans_gray_button);

        whitebutton = findViewById(R.id.white_button);
        gray_button = findViewById(R.id.gray_button);
        black_button = findViewById(R.id.black_button);

        offsetSeekBar = findViewById(R.id.offsetSeekBar);
        widthSeekBar = findViewById(R.id.widthSeekBar);
        thresholdSeekBar = findViewById(R.id.thresholdSeekBar);

        // Makes the image area a square as tall as the screen is wide.
        imageViewContainer.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        setUiSize();
        setOnClickActionsMethods();

        // The picture comes only from the intent's data URI; a decode failure is printed and
        // leaves originalBitmap null, which ends the activity just below.
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
                originalBitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A picture that can't be read leaves nothing to edit.
        if (originalBitmap == null) {
            finish();
            return;
        }

        setBitMap();

        // Starts the brush indicator at the centre of the display.
        updateBrush(mainViewSize.x / 2, mainViewSize.y / 2);
        drawingImageView.setOnTouchListener(new mainTouchListner());

        widthSeekBar.setMax(BRUSH_WIDTH_RANGE);
        // Progress is stored without the minimum, so the default BRUSH_SIZE of 70 gives progress
        // 50 and the brushSizeChangeListner adds the 20 back.
        widthSeekBar.setProgress((int) (BRUSH_SIZE - MIN_BRUSH_SIZE));
        widthSeekBar.setOnSeekBarChangeListener(new brushSizeChangeListner());

        offsetSeekBar.setMax(BRUSH_OFFSET_RANGE);
        offsetSeekBar.setProgress(OFFSET);
        offsetSeekBar.setOnSeekBarChangeListener(new offsetChangeListner());
        // The tolerance slider runs 0 to 50 and starts at 25, which matches the TOLERANCE a
        // target-area tap sets.
        thresholdSeekBar.setMax(MAX_THRESHOLD);

        thresholdSeekBar.setProgress(MAX_THRESHOLD / 2);
        thresholdSeekBar.setOnSeekBarChangeListener(new tolerenceSeekbarListner());

        // Fires after the first layout, removes itself so it runs once, and records the
        // container's measured size in width and height; the older removal call is used below
        // Jelly Bean where the newer name does not exist.
        imageViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    imageViewContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    imageViewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                width = imageViewContainer.getMeasuredWidth();
                height = imageViewContainer.getMeasuredHeight();
            }
        });

    }

    /**
     * Builds the three working bitmaps from originalBitmap: resizedBitmap as the untouched
     * reference, lastEiditedBitmap as a mutable copy serving as the undo base, and bitmapMaster as
     * the displayed bitmap behind canvasMaster. History is then cleared and the erase tool
     * selected, so any earlier edits are dropped.
     */
    public void setBitMap() {
        isImageResized = false;

        if (resizedBitmap != null) {
            resizedBitmap.recycle();
            resizedBitmap = null;
        }

        if (bitmapMaster != null) {
            bitmapMaster.recycle();
            bitmapMaster = null;
        }
        canvasMaster = null;

        // resizeBitmapByCanvas sets isImageResized again when it actually scales; the flag was
        // cleared above for the case where it returns the original unchanged.
        resizedBitmap = resizeBitmapByCanvas();
        lastEiditedBitmap = resizedBitmap.copy(Bitmap.Config.ARGB_8888, true);

        bitmapMaster = Bitmap.createBitmap(lastEiditedBitmap.getWidth(), lastEiditedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        canvasMaster = new Canvas(bitmapMaster);
        canvasMaster.drawBitmap(lastEiditedBitmap, 0, 0, null);

        drawingImageView.setImageBitmap(bitmapMaster);

        resetPathArrays();

        eraseBtnClicked();
    }

    /**
     * Fits originalBitmap to the screen along its longer side, keeping the aspect ratio, but never
     * scales up. Example with a 1080 x 1920 display: a 2000 x 1000 picture is wider than tall, so
     * it becomes 1080 x 540 with ratio 0.54; an 800 x 600 picture would need 1080 wide, more than
     * 800, so the original itself is returned and isImageResized stays false.
     */
    public Bitmap resizeBitmapByCanvas() {


        float width = originalBitmap.getWidth();
        float height = originalBitmap.getHeight();

        float newWidth, newHeight;

        if (width > height) {

            newWidth = imageViewWidth;
            newHeight = (newWidth * height) / width;
        } else {

            newHeight = imageViewHeight;
            newWidth = (newHeight * width) / height;
        }

        // Scaling up is refused; the caller then works on originalBitmap directly.
        if (newWidth > width || newHeight > height)
            return originalBitmap;

        float ratio = newWidth / width;

        Bitmap resizedBitmap = Bitmap.createBitmap((int) newWidth, (int) newHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resizedBitmap);

        Matrix matrix = new Matrix();

        // Since newHeight equals ratio times height, this offset is zero apart from float
        // rounding, so the picture is drawn from the top-left.
        float offsetY = (newHeight - ratio * height) / 2;
        matrix.postTranslate(0, offsetY);

        matrix.preScale(ratio, ratio);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        canvas.drawBitmap(originalBitmap, matrix, paint);

        isImageResized = true;

        return resizedBitmap;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps only the part of bitmapMaster inside the closed lasso path. The current picture is
     * copied, the master is cleared, the path is filled with an opaque paint, and the copy is
     * drawn with SRC_IN so its pixels survive only where the fill left alpha. The blur gives the
     * cut a soft edge of radius 10, or 1 without soft edge.
     */
    public void applyLasso() {

        // The copy must be taken before the clear on the next steps, since it is the only
        // remaining source of the picture's pixels.
        Bitmap alphaBitmap = bitmapMaster.copy(bitmapMaster.getConfig(), true);

        Canvas alphaCanvas = new Canvas(alphaBitmap);
        alphaCanvas.drawBitmap(bitmapMaster, 0, 0, null);

        canvasMaster.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Paint paint = new Paint();
        if (softEdge)
            paint.setMaskFilter(new BlurMaskFilter(10, Blur.NORMAL));
        else
            paint.setMaskFilter(new BlurMaskFilter(1, Blur.NORMAL));
        paint.setAntiAlias(true);
        canvasMaster.drawPath(drawingPath, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvasMaster.drawBitmap(alphaBitmap, 0, 0, paint);

        drawingImageView.invalidate();
    }

    /**
     * Routes touches on the image either to zooming and panning or to the selected tool. A stroke
     * starts on ACTION_DOWN, grows on each ACTION_MOVE, and is committed to history on ACTION_UP;
     * the fill tool acts only on release.
     */
    class mainTouchListner implements OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent midM) {

            int action = midM.getAction();
            TouchImageView mainImage = (TouchImageView) view;

            // Pan mode or a second finger early in a stroke hands the event to the image view for
            // zooming. If a stroke had begun, its partial drawing is wiped by rebuilding the
            // canvas from history and its path is reset, so nothing half-drawn stays.
            if (isPanning || (midM.getPointerCount() != 1 && !IS_MULTIPLE_TOUCH_ERASING)) {
                if (INITIAL_DRAWING_COUNT > 0) {
                    if (DRAWING_MODE == ERASE || DRAWING_MODE == REDRAW) {
                        UpdateCanvas(false);

                        drawingPath.reset();
                    } else {
                        if (DRAWING_MODE == LASSO) {
                            brush.lessoLineDrawingPath.reset();
                            drawingPath.reset();

                            brush.invalidate();
                        }
                    }

                    INITIAL_DRAWING_COUNT = 0;
                }
                drawingImageView.onTouchEvent(midM);
                MODE = ZOOM;
            } else if (action == MotionEvent.ACTION_DOWN) {
                // Starts a new stroke: the press is still forwarded to the image view, the move
                // counter and multi-touch flag are reset, and for drawing tools the path start is
                // placed under the brush.
                isTouchOnBitmap = false;
                drawingImageView.onTouchEvent(midM);
                MODE = 1;
                INITIAL_DRAWING_COUNT = 0;

                IS_MULTIPLE_TOUCH_ERASING = false;
                if (DRAWING_MODE == ERASE || DRAWING_MODE == REDRAW
                        || DRAWING_MODE == LASSO)
                    moveTopoint(mainImage, bitmapMaster, midM.getX(),
                            midM.getY());
                if (DRAWING_MODE == LASSO)
                    brush.resetLessoLineDrawingPath(midM.getX(), midM.getY());
                updateBrush(midM.getX(), midM.getY());

            } else if (action == MotionEvent.ACTION_MOVE) {
                // Moves only draw while MODE is 1, so after the gesture has turned into a zoom the
                // remaining moves of that gesture draw nothing.
                if (MODE == 1) {
                    currentx = midM.getX();
                    currenty = midM.getY();
                    if (DRAWING_MODE == LASSO)
                        brush.addLineToLessoLineDrawingPath(midM.getX(),
                                midM.getY());
                    updateBrush(currentx, currenty);

                    if (DRAWING_MODE == ERASE || DRAWING_MODE == REDRAW
                            || DRAWING_MODE == LASSO) {
                        lineTopoint(mainImage, bitmapMaster, currentx,
                                currenty);
                        // Erase and restore paint the path as it grows; a lasso is applied only
                        // once, on release, when the path can be closed.
                        if (DRAWING_MODE != LASSO)
                            drawOnTouchMove();
                    }
                }
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_POINTER_UP) {
                // A release after a zoom leaves MODE at ZOOM, so no tool runs for it.
                if (MODE == 1) {

                    if (DRAWING_MODE == TARGET_COLOR) {
                        applyRePlaceColor(midM.getX(), midM.getY());

                    } else if (DRAWING_MODE == TARGET_AREA) {
                        // Every target-area tap starts from tolerance 25 and moves the slider to
                        // match; the slider's onProgressChanged does nothing, so this does not
                        // trigger a second fill.
                        TOLERANCE = 25;
                        thresholdSeekBar.setProgress(TOLERANCE);
                        applyFloodFil(midM.getX(), midM.getY());

                    } else if (DRAWING_MODE == ERASE
                            || DRAWING_MODE == REDRAW
                            || DRAWING_MODE == LASSO) {
                        // A tap with no move events leaves INITIAL_DRAWING_COUNT at 0, so nothing
                        // is applied or recorded for erase, restore or lasso.
                        if (INITIAL_DRAWING_COUNT > 0) {

                            if (DRAWING_MODE == LASSO) {

                                brush.lessoLineDrawingPath.reset();
                                brush.invalidate();
                                if (isTouchOnBitmap)
                                    applyLasso();
                            }

                            // A stroke that stayed outside the bitmap is not stored; its path
                            // remains in drawingPath and is replaced at the next ACTION_DOWN via
                            // moveTo.
                            if (isTouchOnBitmap)
                                addDrawingPathToArrayList();
                        }
                    }

                }
                IS_MULTIPLE_TOUCH_ERASING = false;
                INITIAL_DRAWING_COUNT = 0;
                MODE = 0;
            }

            // Also resets MODE after a zoom gesture, which the branch above skips because it only
            // handles non-zoom releases.
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_POINTER_UP) {
                MODE = 0;
            }
            return true;
        }

    }

    /**
     * Clears every pixel in the bitmap whose color is within TOLERANCE of the tapped pixel, not
     * just the connected area. The tap is mapped into bitmap coordinates after shifting it up by
     * TARGET_OFFSET, and a transparent or out-of-range tap does nothing. Cleared pixels are
     * gathered in targetPoints and stored as one TARGET history entry, which also drops any redo
     * steps.
     */
    public void applyRePlaceColor(float x, float y) {
        isBitmapUpdated = false;

        float drawingImageViewZoom = getImageViewZoom();

        // Shift the touch point above the finger.
        y = y - TARGET_OFFSET;

        PointF drawingImageViewTranslation = getImageViewTranslation();

        // View to bitmap mapping: subtract the image's translation, divide by zoom. Example: x =
        // 500, translation x = 100, zoom 2 gives bitmap column 200.
        int _x = (int) ((x - drawingImageViewTranslation.x) / drawingImageViewZoom);
        int _y = (int) ((y - drawingImageViewTranslation.y) / drawingImageViewZoom);
        if (_x >= 0 && _x < bitmapMaster.getWidth() && _y >= 0
                && _y < bitmapMaster.getHeight()) {
            int targetColor = bitmapMaster.getPixel(_x, _y);

            if (targetColor != Color.TRANSPARENT) {

                targetValueX = _x;
                targetValueY = _y;
                rePlaceAcolorOfBitmap(bitmapMaster, targetColor,
                        Color.TRANSPARENT);
                if (targetPoints.size() != 0) {
                    isBitmapUpdated = true;

                    if (redoPaths.size() > 0) {
                        resetRedoPathArrays();
                    }

                    addDrawingPathToArrayList();
                }
            }
        }
    }

    /**
     * Maps the tap (shifted up by TARGET_OFFSET) to a bitmap pixel, remembers it in targetValueX/Y
     * for later tolerance changes, and starts the fill; a tap outside the bitmap does nothing.
     * FloodFill may set isBitmapUpdated back to false if the pixel is already transparent.
     */
    public void applyFloodFil(float x, float y) {
        isBitmapUpdated = false;

        float drawingImageViewZoom = getImageViewZoom();

        y = y - TARGET_OFFSET;

        PointF drawingImageViewTranslation = getImageViewTranslation();

        int _x = (int) ((x - drawingImageViewTranslation.x) / drawingImageViewZoom);
        int _y = (int) ((y - drawingImageViewTranslation.y) / drawingImageViewZoom);

        if (_x >= 0 && _x < bitmapMaster.getWidth() && _y >= 0
                && _y < bitmapMaster.getHeight()) {

            isBitmapUpdated = true;
            targetValueX = _x;
            targetValueY = _y;
            // False marks a fresh tap, so the fill adds a new history entry instead of replacing
            // the previous one.
            isAsyncExecuteForThresholdChange = false;

            applyFloodFillWithProgressBar();
        }
    }

    /**
     * Redraws the whole current stroke on each move. Erase uses a transparent color with SRC mode,
     * which writes transparency rather than blending, so the stroke removes pixels. Restore paints
     * with a shader from resizedBitmap, so the stroke brings back the original pixels at the same
     * coordinates.
     */
    public void drawOnTouchMove() {
        Paint touchedPaint = new Paint();
        if (softEdge)
            touchedPaint.setMaskFilter(new BlurMaskFilter(10, Blur.NORMAL));
        else
            touchedPaint.setMaskFilter(new BlurMaskFilter(1, Blur.NORMAL));

        if (DRAWING_MODE == ERASE) {
            // UPDATED_BRUSH_SIZE is in bitmap pixels, fixed at the start of the stroke from the
            // zoom then in effect.
            touchedPaint.setStrokeWidth(UPDATED_BRUSH_SIZE);

            touchedPaint.setColor(Color.TRANSPARENT);
            touchedPaint.setStyle(Paint.Style.STROKE);
            touchedPaint.setAntiAlias(true);
            touchedPaint.setStrokeJoin(Paint.Join.ROUND);
            touchedPaint.setStrokeCap(Paint.Cap.ROUND);
            touchedPaint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.SRC));
        } else if (DRAWING_MODE == REDRAW) {
            touchedPaint.setStrokeWidth(UPDATED_BRUSH_SIZE);

            touchedPaint.setStyle(Paint.Style.STROKE);
            touchedPaint.setAntiAlias(true);
            touchedPaint.setStrokeJoin(Paint.Join.ROUND);
            touchedPaint.setStrokeCap(Paint.Cap.ROUND);

            // resizedBitmap has the same size as bitmapMaster, so at default placement the shader
            // pixel under each point is the original pixel at that point.
            BitmapShader mShader = new BitmapShader(resizedBitmap,
                    Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

            touchedPaint.setColor(Color.WHITE);
            touchedPaint.setShader(mShader);

        }

        canvasMaster.drawPath(drawingPath, touchedPaint);

        drawingImageView.invalidate();
    }

    /**
     * Extends the current stroke to the touch point mapped into bitmap coordinates, raised by
     * OFFSET so the line lands above the finger. It also counts moves and notes once the path has
     * entered the bitmap's interior.
     */
    public void lineTopoint(TouchImageView touchImageView, Bitmap src, float x,
                            float y) {

        // At the 20th move the stroke counts as established; from then on a second finger keeps
        // drawing instead of switching to zoom.
        if (INITIAL_DRAWING_COUNT < INITIAL_DRAWING_COUNT_LIMIT) {
            INITIAL_DRAWING_COUNT++;
            if (INITIAL_DRAWING_COUNT == INITIAL_DRAWING_COUNT_LIMIT)
                IS_MULTIPLE_TOUCH_ERASING = true;
        }

        float imageViewZoom = getImageViewZoom();
        y = y - OFFSET;
        PointF imageViewTranslation = getImageViewTranslation();

        int _x = (int) ((x - imageViewTranslation.x) / imageViewZoom);
        int _y = (int) ((y - imageViewTranslation.y) / imageViewZoom);

        // Points on the outermost row or column (coordinate 0) do not count as being on the
        // bitmap.
        if (!isTouchOnBitmap) {
            if (_x > 0 && _x < src.getWidth() && _y > 0
                    && _y < src.getHeight())
                isTouchOnBitmap = true;
        }

        drawingPath.lineTo(_x, _y);
    }

    public float getImageViewZoom() {
        return drawingImageView.getCurrentZoom();
    }

    public PointF getImageViewTranslation() {
        return drawingImageView.getTransForm();
    }

    /**
     * Starts a new stroke at the mapped, OFFSET-raised point. Any redo steps are discarded since a
     * new edit starts a new branch. The brush width is converted to bitmap pixels from the current
     * zoom: BRUSH_SIZE 70 at zoom 2 gives 35.
     */
    public void moveTopoint(TouchImageView touchImageView, Bitmap src, float x,
                            float y) {
        float imageViewZoom = getImageViewZoom();
        y = y - OFFSET;

        if (redoPaths.size() > 0) {
            resetRedoPathArrays();
        }

        PointF imageViewTranslation = getImageViewTranslation();

        int _x = (int) ((x - imageViewTranslation.x) / imageViewZoom);
        int _y = (int) ((y - imageViewTranslation.y) / imageViewZoom);

        drawingPath.moveTo(_x, _y);

        if (DRAWING_MODE == LASSO) {
            lassoStartX = _x;
            lassoStartY = _y;
        }
        UPDATED_BRUSH_SIZE = (int) (BRUSH_SIZE / imageViewZoom);
    }

    /**
     * Scans every pixel column by column, clears those matching targetColor within TOLERANCE, and
     * appends each cleared pixel to targetPoints for the history entry. compareColor never matches
     * transparent pixels, so pixels already cleared are skipped.
     */
    public void rePlaceAcolorOfBitmap(Bitmap src, int targetColor,
                                      int replacementColor) {
        for (int i = 0; i < src.getWidth(); i++)
            for (int j = 0; j < src.getHeight(); j++)
                if (compareColor(src.getPixel(i, j), targetColor)) {
                    src.setPixel(i, j, replacementColor);

                    targetPoints.add(new Point(i, j));
                }

        drawingImageView.invalidate();
    }

    /**
     * Shows the spinner, blocks touches on the window and disables the tolerance slider, then runs
     * the fill in a message posted 100 ms later on the same thread, so the spinner change can be
     * drawn before the fill occupies the thread. A second posted message 100 ms after the fill
     * restores the controls.
     */
    public void applyFloodFillWithProgressBar() {
        thresholdContainer.setVisibility(View.INVISIBLE);

        spinner.setVisibility(View.VISIBLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        thresholdSeekBar.setEnabled(false);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // On a tolerance change the previous fill's TARGET entry is undone first, so the
                // new fill replaces it rather than stacking on top.
                if (isAsyncExecuteForThresholdChange) {
                    undoForThresholdChange();
                }

                // targetValueX/Y were range-checked when the tap was mapped, and the fill starts
                // from the current color at that pixel.
                if (targetValueY < bitmapMaster.getHeight()) {

                    FloodFill(bitmapMaster, new Point(targetValueX, targetValueY),
                            bitmapMaster.getPixel(targetValueX, targetValueY),
                            Color.TRANSPARENT);


                }

                // Only a fill that cleared something is stored; it starts a new history branch, so
                // redo is cleared and disabled.
                if (isBitmapUpdated) {
                    addDrawingPathToArrayList();
                    resetRedoPathArrays();

                    undoBtn.setEnabled(true);
                    redoBtn.setEnabled(false);
                }

                new Handler().postDelayed(new Runnable() {

                    public void run() {

                        spinner.setVisibility(View.INVISIBLE);

                        // The threshold panel returns only if the target-area tool is still
                        // selected.
                        if(DRAWING_MODE==TARGET_AREA)
                        {
                            thresholdContainer.setVisibility(View.VISIBLE);

                        }

                        thresholdSeekBar.setEnabled(true);
                        getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    }
                }, 100);
            }
        }, 100);
    }

    /**
     * Drops all redo steps from every parallel redo list and disables the redo button.
     */
    public void resetRedoPathArrays() {
        redoBtn.setEnabled(false);

        redoTargetPointsArray.clear();
        redoPaths.clear();
        redoBrushSizes.clear();
        redoErasing.clear();
    }

    /**
     * Commits the current stroke, fill or color removal as one history entry and starts fresh path
     * and pixel lists for the next one. At UNDO_LIMIT the oldest entry is first painted
     * permanently into lastEiditedBitmap and removed from all four lists, so the history never
     * holds more than 10 entries.
     */
    public void addDrawingPathToArrayList() {
        if (paths.size() >= UNDO_LIMIT) {
            UpdateLastEiditedBitmapForUndoLimit();

            targetPointsArray.remove(0);
            paths.remove(0);
            erasing.remove(0);
            brushSizes.remove(0);

        }

        // The first entry makes undo possible.
        if (paths.size() == 0) {

            undoBtn.setEnabled(true);
            redoBtn.setEnabled(false);
        }

        // Records the tool as its history kind; the fill and color tools both map to TARGET, since
        // both are replayed from their pixel list.
        if (DRAWING_MODE == ERASE)
            erasing.add(ERASE);
        else if (DRAWING_MODE == REDRAW)
            erasing.add(REDRAW);
        else if (DRAWING_MODE == TARGET_AREA || DRAWING_MODE == TARGET_COLOR)
            erasing.add(TARGET);
        else if (DRAWING_MODE == LASSO)
            erasing.add(LASSO);
        brushSizes.add(UPDATED_BRUSH_SIZE);
        paths.add(drawingPath);
        // The stored path is owned by history from here on; a new object is needed so later
        // strokes do not extend it.
        drawingPath = new Path();

        targetPointsArray.add(targetPoints);
        targetPoints = new Vector<Point>();
    }

    /**
     * Paints the oldest history entry (index 0) onto lastEiditedBitmap in the same way
     * UpdateCanvas replays it, so it stays in the picture after the caller removes it from the
     * history lists. It must run before that removal, since it reads index 0 of each list.
     */
    public void UpdateLastEiditedBitmapForUndoLimit() {

        Canvas forUndoLimitCanvas = new Canvas(lastEiditedBitmap);

        // The loop covers index 0 only.
        for (int i = 0; i < 1; i++) {
            int updatedBrushSize = brushSizes.get(i);
            int erasingState = erasing.get(i);

            Paint paint = new Paint();

            if (softEdge)
                paint.setMaskFilter(new BlurMaskFilter(10, Blur.NORMAL));
            else
                paint.setMaskFilter(new BlurMaskFilter(1, Blur.NORMAL));

            // Erase writes transparent pixels along the stored path with the stroke width recorded
            // for that entry.
            if (erasingState == ERASE) {
                paint.setColor(Color.TRANSPARENT);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

                paint.setStrokeWidth(updatedBrushSize);

                forUndoLimitCanvas.drawPath(paths.get(i), paint);

            } else if (erasingState == REDRAW) {
                paint.setStrokeWidth(updatedBrushSize);

                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);

                BitmapShader mShader = new BitmapShader(resizedBitmap,
                        Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                paint.setColor(Color.WHITE);
                paint.setShader(mShader);

                forUndoLimitCanvas.drawPath(paths.get(i), paint);

            } else if (erasingState == LASSO) {

                // Same keep-inside-path step as applyLasso, but on the undo base: copy, clear,
                // fill the path, then draw the copy with SRC_IN.
                Bitmap alphaBitmap = lastEiditedBitmap.copy(
                        lastEiditedBitmap.getConfig(), true);

                Canvas alphaCanvas = new Canvas(alphaBitmap);
                alphaCanvas.drawBitmap(lastEiditedBitmap, 0, 0, null);

                forUndoLimitCanvas = new Canvas(lastEiditedBitmap);
                forUndoLimitCanvas.drawColor(Color.TRANSPARENT,
                        PorterDuff.Mode.CLEAR);

                Paint lassoPaint = new Paint();

                lassoPaint.setAntiAlias(true);
                forUndoLimitCanvas.drawPath(paths.get(i), lassoPaint);

                lassoPaint.setXfermode(new PorterDuffXfermode(
                        PorterDuff.Mode.SRC_IN));

                forUndoLimitCanvas.drawBitmap(alphaBitmap, 0, 0, lassoPaint);
            } else if (erasingState == TARGET) {
                // Fill and color entries are replayed by clearing each recorded pixel.
                Vector<Point> targetPoints = targetPointsArray.get(i);

                for (int j = 0; j < targetPoints.size(); j++) {
                    Point point = targetPoints.get(j);

                    lastEiditedBitmap.setPixel(point.x, point.y, Color.TRANSPARENT);
                }
            }
        }
    }

    // Scanline fill: clears matching pixels left and right of each queued point, queuing the rows above and below.
    public void FloodFill(Bitmap image, Point node, int targetColor,
                          int replacementColor) {

        // A transparent start pixel would match nothing, so the fill is skipped and marked as not
        // having changed the picture.
        if (targetColor == Color.TRANSPARENT) {
            isBitmapUpdated = false;
            return;
        }
        // The queue holds seed points; each is scanned along its row and every matching pixel
        // directly above or below is queued in turn. Duplicate points in the queue are harmless
        // because a point already cleared no longer matches and is skipped.
        Queue<Point> queue = new LinkedList<Point>();
        queue.add(node);
        while (queue.size() > 0) {
            Point n = queue.poll();
            if (!compareColor(image.getPixel(n.x, n.y), targetColor))
                continue;

            // The rightward scan starts one to the right of the seed, since the leftward scan
            // already handles the seed itself.
            Point w = new Point(n.x + 1, n.y);
            // The leftward scan runs down to column 0 and the rightward scan below up to the last
            // column.
            while ((n.x >= 0)
                    && compareColor(image.getPixel(n.x, n.y), targetColor)) {
                image.setPixel(n.x, n.y, replacementColor);

                targetPoints.add(new Point(n.x, n.y));

                // Rows are bounds-checked before reading, so the top and bottom rows never read
                // outside the bitmap.
                if (n.y > 0
                        && compareColor(image.getPixel(n.x, n.y - 1),
                        targetColor))
                    queue.add(new Point(n.x, n.y - 1));
                if (n.y < image.getHeight() - 1
                        && compareColor(image.getPixel(n.x, n.y + 1),
                        targetColor))
                    queue.add(new Point(n.x, n.y + 1));
                n.x--;
            }
            while ((w.x < image.getWidth())
                    && compareColor(image.getPixel(w.x, w.y), targetColor)) {
                image.setPixel(w.x, w.y, replacementColor);

                targetPoints.add(new Point(w.x, w.y));

                if (w.y > 0
                        && compareColor(image.getPixel(w.x, w.y - 1),
                        targetColor))
                    queue.add(new Point(w.x, w.y - 1));
                if (w.y < image.getHeight() - 1
                        && compareColor(image.getPixel(w.x, w.y + 1),
                        targetColor))
                    queue.add(new Point(w.x, w.y + 1));
                w.x++;
            }
        }
    }

    /**
     * Treats two colors as equal when each of red, green and blue differs by at most TOLERANCE;
     * alpha is not compared. Example with TOLERANCE 25: (200, 100, 50) and (220, 110, 40) differ
     * by 20, 10 and 10, so they match.
     */
    public boolean compareColor(int color, int currentColor) {
        // Fully transparent pixels never match, which stops fills at areas already cleared.
        if (color == Color.TRANSPARENT || currentColor == Color.TRANSPARENT)
            return false;
        if (color == currentColor)
            return true;
        int rt = Math.abs(Color.red(color) - Color.red(currentColor));
        int gt = Math.abs(Color.green(color) - Color.green(currentColor));
        int bt = Math.abs(Color.blue(color) - Color.blue(currentColor));

        return rt <= TOLERANCE && gt <= TOLERANCE && bt <= TOLERANCE;
    }

    /**
     * Reverts the newest history entry if it is a TARGET entry, copying each cleared pixel back
     * from resizedBitmap and removing the entry from all four lists. It expects at least one
     * entry, since it reads the last index directly.
     */
    public void undoForThresholdChange() {
        int lastIndex = paths.size() - 1;
        int erasingState = erasing.get(lastIndex);
        if (erasingState == TARGET) {
            Vector<Point> targetPoints = targetPointsArray.get(lastIndex);

            for (int j = 0; j < targetPoints.size(); j++) {
                Point point = targetPoints.get(j);
                bitmapMaster.setPixel(point.x, point.y,
                        resizedBitmap.getPixel(point.x, point.y));
            }

            targetPointsArray.remove(lastIndex);
            paths.remove(lastIndex);
            erasing.remove(lastIndex);
            brushSizes.remove(lastIndex);
        }
    }

    /**
     * Moves the brush indicator by the change in OFFSET rather than resetting it. Example: OFFSET
     * going from 250 to 300 moves brush.centery down by 50.
     */
    public void updateBrushOffset() {
        float deltaOffset = OFFSET - brush.offset;
        brush.centery = brush.centery + deltaOffset;
        brush.offset = OFFSET;
        brush.invalidate();
    }

    /**
     * The indicator's width field is half of BRUSH_SIZE, the same value updateBrush sets.
     */
    public void updateBrushWidth() {
        brush.width = BRUSH_SIZE / 2;
        brush.invalidate();
    }

    /**
     * Updates OFFSET live as the slider moves; the new value applies to the next mapped touch
     * point.
     */
    class offsetChangeListner implements OnSeekBarChangeListener {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            OFFSET = progress;
            updateBrushOffset();

        }

    }

    /**
     * Empties every history and redo list together and disables both buttons; used when a new
     * picture is set up and on reset.
     */
    public void resetPathArrays() {
        undoBtn.setEnabled(false);
        redoBtn.setEnabled(false);

        targetPointsArray.clear();
        redoTargetPointsArray.clear();
        paths.clear();
        brushSizes.clear();
        erasing.clear();
        redoPaths.clear();
        redoBrushSizes.clear();
        redoErasing.clear();
    }

    /**
     * Resets all tool icons to unselected and then marks the one for mode; modes without an icon,
     * such as TARGET_COLOR, leave all unselected.
     */
    public void changeBackground(int mode) {

        lassoBtn.setImageResource(R.drawable.icn_lasso_icon);
        eraseBtn.setImageResource(R.drawable.icn_erase_icon);
        targetAreaBtn.setImageResource(R.drawable.icn_auto_icon);
        reDrawBtn.setImageResource(R.drawable.icn_restore_icon);
        zoomAndPanBtn.setImageResource(R.drawable.icn_zoom_icon);

        if (mode == LASSO)
            lassoBtn.setImageResource(R.drawable.icn_lasso_selected_icon);
        else if (mode == ERASE)
            eraseBtn.setImageResource(R.drawable.icn_erase_selected_icon);
        else if (mode == TARGET_AREA)
            targetAreaBtn.setImageResource(R.drawable.icn_auto_selected_icon);
        else if (mode == REDRAW)
            reDrawBtn.setImageResource(R.drawable.icn_restore_selected_icon);
        else if (mode == ZOOM)
            zoomAndPanBtn.setImageResource(R.drawable.icn_zoom_selected_icon);
    }

    /**
     * Rebuilds bitmapMaster from lastEiditedBitmap by replaying every history entry in order with
     * the paint its kind needs. With isForOutputGeneration false and the restore tool active, the
     * green preview is then laid under the result and the view refreshed; with true, the plain
     * result is left for saving.
     */
    public void UpdateCanvas(boolean isForOutputGeneration) {
        canvasMaster.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // lastEiditedBitmap already contains entries pushed out by the undo limit, so replay
        // starts from it rather than from resizedBitmap.
        canvasMaster.drawBitmap(lastEiditedBitmap, 0, 0, null);

        for (int i = 0; i < paths.size(); i++) {
            int updatedBrushSize = brushSizes.get(i);
            int erasingState = erasing.get(i);

            Paint paint = new Paint();

            if (softEdge)
                paint.setMaskFilter(new BlurMaskFilter(10, Blur.NORMAL));
            else
                paint.setMaskFilter(new BlurMaskFilter(1, Blur.NORMAL));

            // Each stroke uses the width recorded when it was drawn, so later zoom changes do not
            // alter replayed strokes.
            if (erasingState == ERASE) {
                paint.setColor(Color.TRANSPARENT);

                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

                paint.setStrokeWidth(updatedBrushSize);

                canvasMaster.drawPath(paths.get(i), paint);
            } else if (erasingState == REDRAW) {
                paint.setStrokeWidth(updatedBrushSize);

                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);

                BitmapShader mShader = new BitmapShader(resizedBitmap,
                        Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                paint.setColor(Color.WHITE);
                paint.setShader(mShader);

                canvasMaster.drawPath(paths.get(i), paint);

            }

            else if (erasingState == LASSO) {
                // Lasso entries clip the picture built so far: copy it, clear the master, fill the
                // path and draw the copy back with SRC_IN, leaving only the inside.
                Bitmap alphaBitmap = bitmapMaster.copy(bitmapMaster.getConfig(), true);

                Canvas alphaCanvas = new Canvas(alphaBitmap);
                alphaCanvas.drawBitmap(bitmapMaster, 0, 0, null);

                Canvas lassoCanvas = new Canvas(bitmapMaster);
                lassoCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                Paint lassoPaint = new Paint();

                lassoCanvas.drawPath(paths.get(i), lassoPaint);

                lassoPaint.setXfermode(new PorterDuffXfermode(
                        PorterDuff.Mode.SRC_IN));

                lassoCanvas.drawBitmap(alphaBitmap, 0, 0, lassoPaint);
            } else if (erasingState == TARGET) {
                // Fill entries are replayed by clearing their recorded pixels.
                Vector<Point> targetPoints = targetPointsArray.get(i);

                for (int j = 0; j < targetPoints.size(); j++) {
                    Point point = targetPoints.get(j);

                    bitmapMaster.setPixel(point.x, point.y, Color.TRANSPARENT);
                }
            }
        }

        if (!isForOutputGeneration) {
            if (DRAWING_MODE == REDRAW) {
                // Restore preview: the original is drawn, tinted with a green overlay of alpha
                // 150, and the edited picture is drawn on top, so removed areas show as
                // green-tinted original that a restore stroke can bring back.
                Bitmap backupBitmap = bitmapMaster.copy(bitmapMaster.getConfig(),
                        false);
                canvasMaster.drawBitmap(resizedBitmap, 0, 0, null);
                canvasMaster.drawColor(Color.argb(150, 0, 255, 20));
                canvasMaster.drawBitmap(backupBitmap, 0, 0, null);

            }
            drawingImageView.invalidate();
        }
    }

    /**
     * Places the brush indicator at a screen point and syncs its offset and radius with OFFSET and
     * BRUSH_SIZE.
     */
    public void updateBrush(float x, float y) {
        brush.offset = OFFSET;
        brush.centerx = x;
        brush.centery = y;
        brush.width = BRUSH_SIZE / 2;
        brush.invalidate();
    }

    class brushSizeChangeListner implements OnSeekBarChangeListener {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Example: progress 50 gives 70. The new size reaches bitmap strokes at the next
            // stroke start, where moveTopoint divides it by the zoom.
            BRUSH_SIZE = progress + MIN_BRUSH_SIZE;
            updateBrushWidth();

        }

    }

    /**
     * Creates the first stroke path and pixel list; addDrawingPathToArrayList replaces them after
     * each committed edit.
     */
    private void AllocatrVariable() {
        drawingPath = new Path();
        targetPoints = new Vector<Point>();
    }

    Point mainViewSize;

    /**
     * Reads the full display size into mainViewSize, which is used for the scaling bounds and the
     * starting brush position.
     */
    public void setUiSize() {

        Display display = getWindowManager().getDefaultDisplay();

        mainViewSize = new Point();

        display.getSize(mainViewSize);

        density = (int) getResources().getDisplayMetrics().density;
        // The density is cut to an integer first, so a density of 2.625 gives 2 and an offset of
        // 132 pixels.
        TARGET_OFFSET = density * 66;

        Rect visibleFrame = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        imageViewWidth = mainViewSize.x;
        imageViewHeight = mainViewSize.y;
    }

    public void setOnClickActionsMethods() {
        fitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fitBtnClicked();
            }
        });
        resetBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetBtnClicked();
            }
        });
        undoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                undoBtnClicked();
            }
        });
        redoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                redoBtnClicked();
            }
        });

        buttonSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                saveBtnClicked();

            }
        });
        lassoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lassoBtnClicked();
            }
        });
        eraseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                eraseBtnClicked();
            }
        });
        reDrawBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reDrawBtnClicked();
            }
        });

        targetAreaBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                targetAreaBtnClicked();

            }
        });

        softedgeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles softEdge, which decides the blur radius (10 or 1) for all later
                // painting, replay and output, and swaps the button icon.
                if (softEdge) {
                    softEdge = false;
                    softedgeButton
                            .setImageResource(R.drawable.icn_softage_selected_icon);
                } else {
                    softEdge = true;
                    softedgeButton.setImageResource(R.drawable.icn_softage_icon);
                }

            }
        });

        zoomAndPanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomAndPanBtnClicked();
            }
        });

    }

    /**
     * Fit resets zoom only between gestures.
     */
    public void fitBtnClicked() {
        if (MODE == 0)
            drawingImageView.resetZoom();
    }

    /**
     * Hands all touches to the image view for zoom and pan and hides the brush indicator; drawing
     * tools resume when another tool is chosen.
     */
    public void zoomAndPanBtnClicked() {
        drawingImageView.setPan(true);
        isPanning = true;
        changeBackground(ZOOM);
        brush.setMode(NONE);
        brush.invalidate();
    }

    /**
     * Switches to the tap-to-fill tool: shows the tolerance slider instead of the width slider.
     * Coming from a different tool clears isBitmapUpdated, so a tolerance change does nothing
     * until a fill has been done in this tool.
     */
    public void targetAreaBtnClicked() {

        if (DRAWING_MODE != TARGET_AREA) {
            isBitmapUpdated = false;
        }
        widthContainer.setVisibility(View.INVISIBLE);
        thresholdContainer.setVisibility(View.VISIBLE);
        bg_buttons_container.setVisibility(View.INVISIBLE);

        // DRAWING_MODE is changed before the rebuild because UpdateCanvas adds the green restore
        // preview only when the mode is still REDRAW.
        if (DRAWING_MODE == REDRAW) {
            DRAWING_MODE = TARGET_AREA;
            UpdateCanvas(false);
        }
        brush.setMode(AUTO_BRUSH);

        DRAWING_MODE = TARGET_AREA;
        changeBackground(TARGET_AREA);
        drawingImageView.setPan(false);
        isPanning = false;
        brush.invalidate();

    }

    /**
     * Asks for confirmation before discarding all edits; the positive button is labelled "No" and
     * only closes the dialog, the negative "Yes" performs the reset.
     */
    public void resetBtnClicked() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Warning!");
        dialog.setMessage("Progress will be lost. Are you sure?");
        dialog.setPositiveButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        dialog.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                resetPathArrays();

                // Returns the display to the untouched picture, and a fresh copy becomes the new
                // undo base, so edits baked in by the undo limit are gone too.
                canvasMaster.drawBitmap(resizedBitmap, 0, 0, null);

                if (lastEiditedBitmap != null) {
                    lastEiditedBitmap.recycle();
                    lastEiditedBitmap = null;
                }
                lastEiditedBitmap = resizedBitmap.copy(
                        resizedBitmap.getConfig(), true);

                drawingImageView.invalidate();
                undoBtn.setEnabled(false);
                redoBtn.setEnabled(false);
                isBitmapUpdated = false;
            }
        });

        dialog.show();
    }

    /**
     * Moves the newest entry of each parallel list to the redo lists and rebuilds the canvas
     * without it. It only acts between gestures, and disables undo when the last entry goes.
     */
    public void undoBtnClicked() {

        if (MODE == 0) {
            isBitmapUpdated = false;
            int size = paths.size();
            if (size != 0) {
                if (size == 1)
                    undoBtn.setEnabled(false);

                redoTargetPointsArray.add(targetPointsArray.remove(size - 1));
                redoPaths.add(paths.remove(size - 1));
                redoErasing.add(erasing.remove(size - 1));
                redoBrushSizes.add(brushSizes.remove(size - 1));

                if (!redoBtn.isEnabled()) {
                    redoBtn.setEnabled(true);
                }

                UpdateCanvas(false);
            }
        }
    }

    /**
     * Mirrors undo: moves the newest redo entry back into history from all four redo lists and
     * rebuilds the canvas.
     */
    public void redoBtnClicked() {
        if (MODE == 0) {
            isBitmapUpdated = false;
            int size = redoPaths.size();
            if (size != 0) {
                if (size == 1)
                    redoBtn.setEnabled(false);

                targetPointsArray.add(redoTargetPointsArray.remove(size - 1));
                paths.add(redoPaths.remove(size - 1));
                erasing.add(redoErasing.remove(size - 1));
                brushSizes.add(redoBrushSizes.remove(size - 1));

                if (!undoBtn.isEnabled())
                    undoBtn.setEnabled(true);

                UpdateCanvas(false);
            }
        }

    }

    /**
     * Selects the lasso tool; leaving the restore tool first rebuilds the canvas without the green
     * preview, for the same reason as in targetAreaBtnClicked.
     */
    public void lassoBtnClicked() {
        widthContainer.setVisibility(View.VISIBLE);
        thresholdContainer.setVisibility(View.INVISIBLE);
        bg_buttons_container.setVisibility(View.INVISIBLE);

        if (DRAWING_MODE == REDRAW) {
            DRAWING_MODE = LASSO;
            UpdateCanvas(false);
        }

        drawingImageView.setPan(false);
        isPanning = false;
        DRAWING_MODE = LASSO;
        changeBackground(LASSO);
        brush.setMode(LASSO_BRUSH);
        brush.invalidate();

    }

    public void eraseBtnClicked() {

        widthContainer.setVisibility(View.VISIBLE);
        thresholdContainer.setVisibility(View.INVISIBLE);
        bg_buttons_container.setVisibility(View.INVISIBLE);

        if (DRAWING_MODE == REDRAW) {
            DRAWING_MODE = ERASE;

            // The redraw also runs with no history, so the green tint goes at once.
            UpdateCanvas(false);

        }

        drawingImageView.setPan(false);
        isPanning = false;
        DRAWING_MODE = ERASE;
        changeBackground(ERASE);
        brush.setMode(ERASE_BRUSH);
        brush.invalidate();

    }

    /**
     * Selects the restore tool. On entering it, the green preview is drawn straight onto
     * canvasMaster: the original, a green overlay, then the current edit on top, so removed areas
     * become visible as tinted original. Selecting it again while already active skips this step.
     */
    public void reDrawBtnClicked() {

        if (DRAWING_MODE != REDRAW && resizedBitmap != null) {
            Bitmap backupBitmap = bitmapMaster.copy(bitmapMaster.getConfig(), false);
            try {
                canvasMaster.drawBitmap(resizedBitmap, 0, 0, null);
                canvasMaster.drawColor(Color.argb(150, 0, 255, 20));
                canvasMaster.drawBitmap(backupBitmap, 0, 0, null);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        widthContainer.setVisibility(View.VISIBLE);
        thresholdContainer.setVisibility(View.INVISIBLE);
        bg_buttons_container.setVisibility(View.INVISIBLE);

        drawingImageView.setPan(false);
        isPanning = false;
        DRAWING_MODE = REDRAW;
        changeBackground(REDRAW);
        brush.setMode(ERASE_BRUSH);
        brush.invalidate();

    }

    /**
     * Builds the output only between gestures. In restore mode the canvas holds the green preview,
     * so it is first rebuilt without it for the output and then the preview is redrawn, leaving
     * the screen as it was.
     */
    public void saveBtnClicked() {

        if (MODE == 0) {
            if (DRAWING_MODE == REDRAW) {

                UpdateCanvas(true);
                makeHighResolutionOutput();

                Bitmap backupBitmap = bitmapMaster.copy(
                        bitmapMaster.getConfig(), false);
                canvasMaster.drawBitmap(resizedBitmap, 0, 0,
                        null);
                canvasMaster.drawColor(Color.argb(150, 0,
                        255, 20));
                canvasMaster.drawBitmap(backupBitmap, 0, 0, null);

            } else
                makeHighResolutionOutput();

            // The brush indicator is hidden before handing the picture on.
            brush.setVisibility(View.GONE);

            savePhoto(highResolutionOutput, 1);
        }
    }

    /**
     * Produces the final bitmap at the original resolution. When the picture was scaled, an erase
     * mask is built at full size and applied to originalBitmap, so kept areas keep their full
     * detail; when it was not scaled, bitmapMaster is already at full size and is copied.
     */
    private void makeHighResolutionOutput() {
        if (isImageResized) {


            // The mask starts fully opaque white; drawing the scaled bitmapMaster with DST_OUT
            // then removes it wherever the edit is opaque, so the mask ends up opaque only where
            // pixels were removed.
            Bitmap maskedBitmap = Bitmap.createBitmap(
                    originalBitmap.getWidth(),
                    originalBitmap.getHeight(),
                    originalBitmap.getConfig());
            Canvas alphaCanvas = new Canvas(maskedBitmap);

            Paint paint = new Paint();


            if (softEdge)
                paint.setMaskFilter(new BlurMaskFilter(
                        10, Blur.NORMAL));
            else
                paint.setMaskFilter(new BlurMaskFilter(1,
                        Blur.NORMAL));


            paint.setColor(Color.WHITE);

            Rect inputRect = new Rect(0, 0,
                    bitmapMaster.getWidth(),
                    bitmapMaster.getHeight());
            Rect outputRect = new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());

            alphaCanvas.drawRect(outputRect, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            alphaCanvas.drawBitmap(bitmapMaster,
                    inputRect, outputRect, paint);

            // The original is drawn and the mask applied with DST_OUT, which makes every pixel
            // transparent where the mask is opaque, so only the kept areas of the full-size
            // picture survive.
            highResolutionOutput = Bitmap.createBitmap(
                    originalBitmap.getWidth(),
                    originalBitmap.getHeight(),
                    originalBitmap.getConfig());

            Canvas canvas = new Canvas(highResolutionOutput);
            canvas.drawBitmap(originalBitmap, 0, 0, null);


            Paint transparentPaint = new Paint();

            transparentPaint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.DST_OUT));

            canvas.drawBitmap(maskedBitmap, 0, 0, transparentPaint);

            if (!maskedBitmap.isRecycled())
                maskedBitmap.recycle();
        } else {

            // A mutable copy, so later edits to bitmapMaster do not change the output.
            highResolutionOutput = bitmapMaster.copy(bitmapMaster.getConfig(),
                    true);
        }
    }

    /**
     * Creates the progress indicator on first use and reuses it afterwards.
     */
    protected void showProgressDialog() {
        if (progressbarfull == null) {
            progressbarfull = KProgressHUD
                    .create(activity)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setMaxProgress(300)
                    .setLabel("Please wait...").show();
        } else {
            progressbarfull.show();
        }
    }

    protected void hideDialog() {
        if (progressbarfull != null && progressbarfull.isShowing())
            progressbarfull.dismiss();
    }

    /**
     * Disables saving so the button cannot fire again, passes the bitmap to
     * Constants.backgroundActivity and closes this screen; format is not read.
     */
    public void savePhoto( Bitmap output, int format) {

        buttonSave.setEnabled(false);

        Constants.backgroundActivity.comeFromEraseScreen(output);

        finish();
    }



    /**
     * Lays the view out at its layout-params size and draws it into a new ARGB bitmap of the given
     * size; parts of the view beyond that size are cut off.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
        v.draw(c);

        return b;
    }

    /**
     * Writes the bitmap as a PNG named name plus ".png" into a hidden folder under external
     * storage, creating the folder if needed, then broadcasts a media scan for the file. A write
     * failure is only printed, and the file is still returned.
     */
    private File saveImage(Bitmap myBitmap, String name) {

        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File myDir = new File(root + "/.WhatsappStickers");

        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        File file = new File(myDir, name + ".png");

        Log.e(TAG, "saveImage: file.getAbsolutePath()::" + file.getAbsolutePath());

        // PNG is lossless, so the quality argument has no effect and transparency is kept.
        try (FileOutputStream out = new FileOutputStream(file)) {
            myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "saveImage::: " + file.getAbsolutePath());
        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
        sendBroadcast(i);

        return file;
    }

    /**
     * Reapplies the fill or color removal with the new tolerance when the user lets go of the
     * slider; moving it does nothing.
     */
    class tolerenceSeekbarListner implements OnSeekBarChangeListener {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (DRAWING_MODE == TARGET_COLOR || DRAWING_MODE == TARGET_AREA) {
                TOLERANCE = seekBar.getProgress();
                // Only after an operation has changed pixels. A fill redoes itself in place of the
                // previous result by undoing that entry first, while a color removal clears the
                // color found now at the stored pixel and adds the cleared pixels to targetPoints
                // without making a new history entry.
                if (isBitmapUpdated) {
                    if (DRAWING_MODE == TARGET_AREA) {
                        isAsyncExecuteForThresholdChange = true;
                        applyFloodFillWithProgressBar();
                    } else if (DRAWING_MODE == TARGET_COLOR) {
                        rePlaceAcolorOfBitmap(bitmapMaster, bitmapMaster
                                .getPixel(targetValueX, targetValueY),
                                Color.TRANSPARENT);
                    }
                }
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

        }

    }


}
