package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Zooms one child view, the zoomed view, by pinching or by a double tap, and pans it while zoomed.
 * The transform is kept as a scale and a translation with the pivot at the zoomed view's top left,
 * so a point x of the zoomed view shows at translateX + scale * x. Auxiliary views (overlays laid
 * out by the subclass) follow the same transform on top of their own scale and position.
 */
public abstract class ZoomView extends ViewGroup {

    /**
     * Told when zooming begins and when it has ended, so the owner can stop paging meanwhile.
     */
    public interface ZoomViewListener {
        void onZoomingBegan(ZoomView zoomView);

        void onZoomingEnded(ZoomView zoomView);
    }

    /**
     * A view drawn over the zoomed view. Its original scale and position place it on the unzoomed
     * content; the zoom transform is applied on top of them.
     */
    public static class AuxiliaryView {
        private final View mView;
        private float mOriginalScale = 1.0f;
        private int mOriginalX;
        private int mOriginalY;

        public AuxiliaryView(View view) {
            mView = view;
        }

        public void setOriginalScale(float originalScale) {
            mOriginalScale = originalScale;
        }

        public void setOriginalPosition(int x, int y) {
            mOriginalX = x;
            mOriginalY = y;
        }
    }

    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private View mZoomedView;
    private ZoomViewListener mZoomViewListener;
    private final ArrayList<AuxiliaryView> mAuxiliaryViews = new ArrayList<>();

    private float mMinZoom = 1.0f;
    private float mMaxZoom = 1.0f;
    private float mScale = 1.0f;
    private float mTranslateX;
    private float mTranslateY;
    private boolean mZoomed;
    private Rect mContentRect;

    private final ScaleGestureDetector mScaleGestureDetector;
    private final GestureDetector mGestureDetector;

    public ZoomView(Context context) {
        super(context);

        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // A pinch that ends at the minimum scale leaves the zoomed state.
                if (mScale <= mMinZoom) {
                    resetZoom();
                }
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                ZoomView.this.onDoubleTap(e);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mZoomed || mScaleGestureDetector.isInProgress()) {
                    return false;
                }
                mTranslateX -= distanceX;
                mTranslateY -= distanceY;
                updateContentTransform();
                return true;
            }
        });
    }

    public void setZoomedView(View zoomedView) {
        mZoomedView = zoomedView;
        updateContentTransform();
    }

    public void setZoomViewListener(ZoomViewListener listener) {
        mZoomViewListener = listener;
    }

    public boolean isZoomed() {
        return mZoomed;
    }

    /**
     * True while there is a zoomed view that can be scaled past its minimum.
     */
    public boolean canBeZoomed() {
        return mZoomedView != null && mMaxZoom > mMinZoom;
    }

    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    public float getCurrentScale() {
        return mScale;
    }

    public float getCurrentTranslateX() {
        return mTranslateX;
    }

    /**
     * The area of the zoomed view that holds content, in its own coordinates. Panning keeps it on
     * screen.
     */
    public void setContentRect(Rect contentRect) {
        mContentRect = contentRect;
    }

    /**
     * Zooms in at the tapped point, or back out when already zoomed.
     */
    public void onDoubleTap(MotionEvent event) {
        if (mZoomed) {
            resetZoom();
        } else if (canBeZoomed()) {
            zoomTo(Math.min(mMaxZoom, DOUBLE_TAP_SCALE), event.getX(), event.getY());
        }
    }

    public void resetZoom() {
        if (!mZoomed) {
            return;
        }
        onZoomingWillEnd();
        mScale = 1.0f;
        mTranslateX = 0;
        mTranslateY = 0;
        mZoomed = false;
        updateContentTransform();
        onZoomingEnded();
        if (mZoomViewListener != null) {
            mZoomViewListener.onZoomingEnded(this);
        }
        // Layout is skipped while zoomed, so any change made meanwhile is laid out now.
        requestLayout();
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        if (!mZoomed) {
            if (!canBeZoomed()) {
                return;
            }
            mZoomed = true;
            onZoomingBegan();
            if (mZoomViewListener != null) {
                mZoomViewListener.onZoomingBegan(this);
            }
        }
        float newScale = Math.max(mMinZoom, Math.min(mMaxZoom, scale));
        // The content point under the focus stays under it.
        mTranslateX = focusX - (focusX - mTranslateX) * newScale / mScale;
        mTranslateY = focusY - (focusY - mTranslateY) * newScale / mScale;
        mScale = newScale;
        updateContentTransform();
    }

    /**
     * Keeps the content on screen, then applies the transform to the zoomed view and to every
     * auxiliary view.
     */
    public void updateContentTransform() {
        if (mContentRect != null && mZoomed) {
            mTranslateX = clampTranslation(mTranslateX, mContentRect.left, mContentRect.right, getWidth());
            mTranslateY = clampTranslation(mTranslateY, mContentRect.top, mContentRect.bottom, getHeight());
        }

        if (mZoomedView != null) {
            mZoomedView.setPivotX(0);
            mZoomedView.setPivotY(0);
            mZoomedView.setScaleX(mScale);
            mZoomedView.setScaleY(mScale);
            mZoomedView.setTranslationX(mTranslateX);
            mZoomedView.setTranslationY(mTranslateY);
        }

        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            View view = auxiliaryView.mView;
            view.setPivotX(0);
            view.setPivotY(0);
            view.setScaleX(auxiliaryView.mOriginalScale * mScale);
            view.setScaleY(auxiliaryView.mOriginalScale * mScale);
            view.setTranslationX(mTranslateX + (mScale - 1) * auxiliaryView.mOriginalX);
            view.setTranslationY(mTranslateY + (mScale - 1) * auxiliaryView.mOriginalY);
        }
    }

    /**
     * Content narrower than the view is centred; wider content may not leave a gap at either edge.
     */
    private float clampTranslation(float translate, int contentStart, int contentEnd, int viewSize) {
        float start = translate + mScale * contentStart;
        float end = translate + mScale * contentEnd;
        if (end - start <= viewSize) {
            return translate + (viewSize - (end - start)) / 2 - start;
        } else if (start > 0) {
            return translate - start;
        } else if (end < viewSize) {
            return translate + (viewSize - end);
        }
        return translate;
    }

    public void addAuxiliaryView(AuxiliaryView auxiliaryView) {
        mAuxiliaryViews.add(auxiliaryView);
        addView(auxiliaryView.mView);
        updateContentTransform();
    }

    public AuxiliaryView getAuxiliaryView(View view) {
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            if (auxiliaryView.mView == view) {
                return auxiliaryView;
            }
        }
        return null;
    }

    public void removeAuxiliaryView(View view) {
        AuxiliaryView auxiliaryView = getAuxiliaryView(view);
        if (auxiliaryView != null) {
            mAuxiliaryViews.remove(auxiliaryView);
            removeView(view);
        }
    }

    public void removeAllAuxiliaryViews() {
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            removeView(auxiliaryView.mView);
        }
        mAuxiliaryViews.clear();
    }

    /**
     * Maps an event in an auxiliary view's own coordinates to this view's coordinates.
     */
    public MotionEvent convertAuxiliaryViewEventCoordinatesToZoomView(View view, MotionEvent event) {
        MotionEvent converted = MotionEvent.obtain(event);
        Matrix matrix = view.getMatrix();
        if (!matrix.isIdentity()) {
            converted.transform(matrix);
        }
        converted.offsetLocation(view.getLeft() - getScrollX(), view.getTop() - getScrollY());
        return converted;
    }

    protected void onZoomingBegan() {
    }

    protected void onZoomingWillEnd() {
    }

    protected void onZoomingEnded() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (canBeZoomed()) {
            handled = mScaleGestureDetector.onTouchEvent(ev) && (mScaleGestureDetector.isInProgress() || mZoomed);
            handled |= mGestureDetector.onTouchEvent(ev);
            // The whole gesture is needed to see a second tap or a pinch.
            handled |= ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        return super.dispatchTouchEvent(ev) || handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The subclass lays out the zoomed view and the auxiliary views.
    }
}
