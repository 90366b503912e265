package priritro.irestoreapp.com.yellowcard;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture can be zoomed with two fingers (from its fitted size up to
 * MAX_SCALE times) and dragged with one. The picture never leaves the view: a side smaller than
 * the view stays centred, a larger one keeps its edges at or beyond the view's.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    public interface OnTouchImageViewListener {
        void onMove();
    }

    private final Matrix matrix = new Matrix();
    private final float[] m = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private OnTouchImageViewListener touchImageViewListener;

    // Zoom relative to the fitted picture: 1 is the whole picture fitted in the view.
    private float normalizedScale = 1f;
    private int viewWidth, viewHeight;
    // Size of the picture on screen at zoom 1.
    private float matchViewWidth, matchViewHeight;

    private final PointF last = new PointF();
    private boolean dragging = false;

    public TouchImageView(Context context) {
        super(context);
        setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.touchImageViewListener = listener;
    }

    /** The current zoom; 1 when the whole picture is fitted in the view. */
    public float getCurrentZoom() {
        return normalizedScale;
    }

    public boolean isZoomed() {
        return normalizedScale != 1f;
    }

    /**
     * The point of the picture at the centre of the view, as fractions (0 to 1) of the picture's
     * width and height; null when no picture is set.
     */
    public PointF getScrollPosition() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        PointF point = transformCoordTouchToBitmap(viewWidth / 2f, viewHeight / 2f);
        point.x /= drawable.getIntrinsicWidth();
        point.y /= drawable.getIntrinsicHeight();
        return point;
    }

    /**
     * The part of the picture that is visible, as fractions (0 to 1) of the picture's width and
     * height; null when no picture is set.
     */
    public RectF getZoomedRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        PointF topLeft = transformCoordTouchToBitmap(0, 0);
        PointF bottomRight = transformCoordTouchToBitmap(viewWidth, viewHeight);
        float w = drawable.getIntrinsicWidth();
        float h = drawable.getIntrinsicHeight();
        return new RectF(topLeft.x / w, topLeft.y / h, bottomRight.x / w, bottomRight.y / h);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set a drawable before this class's fields exist.
        if (scaleDetector != null) {
            fitImageToView();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fitImageToView();
    }

    /** Shows the whole picture centred in the view and resets the zoom to 1. */
    private void fitImageToView() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        float scale = Math.min((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        matchViewWidth = scale * drawableWidth;
        matchViewHeight = scale * drawableHeight;
        normalizedScale = 1f;

        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - matchViewWidth) / 2f, (viewHeight - matchViewHeight) / 2f);
        setImageMatrix(matrix);
    }

    private float getImageWidth() {
        return matchViewWidth * normalizedScale;
    }

    private float getImageHeight() {
        return matchViewHeight * normalizedScale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        PointF curr = new PointF(event.getX(), event.getY());

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(curr);
                dragging = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // A drag moves only along a side where the picture is larger than the view.
                if (dragging && !scaleDetector.isInProgress()) {
                    float deltaX = curr.x - last.x;
                    float deltaY = curr.y - last.y;
                    float fixTransX = getImageWidth() <= viewWidth ? 0 : deltaX;
                    float fixTransY = getImageHeight() <= viewHeight ? 0 : deltaY;
                    matrix.postTranslate(fixTransX, fixTransY);
                    fixTrans();
                    last.set(curr);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns the gesture into a zoom.
                dragging = false;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }

        setImageMatrix(matrix);
        if (touchImageViewListener != null) {
            touchImageViewListener.onMove();
        }
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // onTouchEvent tells the listener after the detector has run.
            scaleImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    /** Zooms by the factor around the focus point, keeping the zoom between MIN_SCALE and MAX_SCALE. */
    private void scaleImage(float deltaScale, float focusX, float focusY) {
        float origScale = normalizedScale;
        normalizedScale *= deltaScale;
        if (normalizedScale > MAX_SCALE) {
            normalizedScale = MAX_SCALE;
            deltaScale = MAX_SCALE / origScale;
        } else if (normalizedScale < MIN_SCALE) {
            normalizedScale = MIN_SCALE;
            deltaScale = MIN_SCALE / origScale;
        }
        matrix.postScale(deltaScale, deltaScale, focusX, focusY);
        fixScaleTrans();
        setImageMatrix(matrix);
    }

    /** Keeps the picture's edges at or beyond the view's edges on each side where it is larger. */
    private void fixTrans() {
        matrix.getValues(m);
        float transX = m[Matrix.MTRANS_X];
        float transY = m[Matrix.MTRANS_Y];
        float fixTransX = getFixTrans(transX, viewWidth, getImageWidth());
        float fixTransY = getFixTrans(transY, viewHeight, getImageHeight());
        if (fixTransX != 0 || fixTransY != 0) {
            matrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /** Like fixTrans, and also centres the picture along each side where it is smaller than the view. */
    private void fixScaleTrans() {
        fixTrans();
        matrix.getValues(m);
        if (getImageWidth() < viewWidth) {
            m[Matrix.MTRANS_X] = (viewWidth - getImageWidth()) / 2f;
        }
        if (getImageHeight() < viewHeight) {
            m[Matrix.MTRANS_Y] = (viewHeight - getImageHeight()) / 2f;
        }
        matrix.setValues(m);
    }

    /** The shift that brings a translation back into its allowed range (0 when it is inside). */
    private float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;
        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if (trans < minTrans) {
            return -trans + minTrans;
        }
        if (trans > maxTrans) {
            return -trans + maxTrans;
        }
        return 0;
    }

    /** The picture pixel under a point of the view, held inside the picture. */
    private PointF transformCoordTouchToBitmap(float x, float y) {
        matrix.getValues(m);
        Drawable drawable = getDrawable();
        float origW = drawable.getIntrinsicWidth();
        float origH = drawable.getIntrinsicHeight();
        float transX = m[Matrix.MTRANS_X];
        float transY = m[Matrix.MTRANS_Y];
        float finalX = ((x - transX) * origW) / getImageWidth();
        float finalY = ((y - transY) * origH) / getImageHeight();
        finalX = Math.min(Math.max(finalX, 0), origW);
        finalY = Math.min(Math.max(finalY, 0), origH);
        return new PointF(finalX, finalY);
    }
}
