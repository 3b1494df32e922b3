package bg.fennevik.app.image_zoom_crop.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import bg.fennevik.app.image_zoom_crop.photoview.gestures.GestureDetector;
import bg.fennevik.app.image_zoom_crop.photoview.gestures.OnGestureListener;
import bg.fennevik.app.image_zoom_crop.photoview.gestures.ScaleDragDetector;

/**
 * Pan-and-zoom image view with a fixed square frame in its centre. Drag and pinch move the image
 * under the frame; the image always covers the frame and can be zoomed up to MAX_ZOOM times its
 * smallest size. getImageBounds() and getFrameRect() are both in view coordinates.
 */
public class CropImageView extends AppCompatImageView implements IGetImageBounds, OnGestureListener {

    private static final float MAX_ZOOM = 4f;
    private static final float FRAME_PART = 0.9f; // side of the frame, part of the smaller view side

    private final Matrix mMatrix = new Matrix();
    private final RectF mFrame = new RectF();
    private final Paint mShade = new Paint();
    private final Paint mBorder = new Paint();
    private final GestureDetector mDetector;
    private float mMinScale;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mShade.setColor(0x99000000);
        mBorder.setColor(0xFFFFFFFF);
        mBorder.setStyle(Paint.Style.STROKE);
        mBorder.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mDetector = new ScaleDragDetector(context);
        mDetector.setOnGestureListener(this);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float side = Math.min(w, h) * FRAME_PART;
        mFrame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        fitImage();
    }

    /**
     * Smallest zoom that covers the frame, image centred on it.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        if (d == null || mFrame.isEmpty()) return;
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        mMinScale = Math.max(mFrame.width() / dw, mFrame.height() / dh);
        mMatrix.setScale(mMinScale, mMinScale);
        mMatrix.postTranslate(mFrame.centerX() - dw * mMinScale / 2, mFrame.centerY() - dh * mMinScale / 2);
        setImageMatrix(mMatrix);
    }

    private RectF mappedBounds() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        return r;
    }

    /**
     * Moves the image back so that it covers the frame, then shows the matrix.
     */
    private void applyLimits() {
        RectF b = mappedBounds();
        float dx = 0, dy = 0;
        if (b.left > mFrame.left) dx = mFrame.left - b.left;
        else if (b.right < mFrame.right) dx = mFrame.right - b.right;
        if (b.top > mFrame.top) dy = mFrame.top - b.top;
        else if (b.bottom < mFrame.bottom) dy = mFrame.bottom - b.bottom;
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getDrawable() == null) return false;
        return mDetector.onTouchEvent(ev);
    }

    @Override
    public void onDrag(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        applyLimits();
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        // The image stops where the finger leaves it.
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float[] v = new float[9];
        mMatrix.getValues(v);
        float scale = v[Matrix.MSCALE_X];
        float target = Math.max(mMinScale, Math.min(scale * scaleFactor, mMinScale * MAX_ZOOM));
        mMatrix.postScale(target / scale, target / scale, focusX, focusY);
        applyLimits();
    }

    @Override
    public Rect getImageBounds() {
        Rect r = new Rect();
        if (getDrawable() != null) mappedBounds().round(r);
        return r;
    }

    public Rect getFrameRect() {
        Rect r = new Rect();
        mFrame.round(r);
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shade outside the frame, then the frame's border.
        int w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, mFrame.top, mShade);
        canvas.drawRect(0, mFrame.bottom, w, h, mShade);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mShade);
        canvas.drawRect(mFrame.right, mFrame.top, w, mFrame.bottom, mShade);
        canvas.drawRect(mFrame, mBorder);
    }
}
