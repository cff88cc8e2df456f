/*
 * Keeps one crop rectangle and a mode chosen at touch-down (none, move, or a corner index 0 to 3)
 * that later move events act on. onSizeChanged resets the rectangle to the whole view and refits
 * it when a ratio is set, so a setAspect made before layout only takes effect once the size is
 * known. onDraw paints four dim strips around the rectangle plus its outline and corner marks.
 * getCutArr hands the current edges out as a new array.
 */
package com.sytatec.videocompress.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Crop overlay laid over the video. The crop rectangle is drawn over a dimmed outside; dragging
 * inside it moves it, dragging a corner resizes it, and it always stays inside the view. All
 * values are view pixels.
 */
public class CutView extends View {
    /**
     * NONE means the gesture was not taken, MOVE drags the whole rectangle, and 0..3 name the
     * corner being resized, so mode >= 0 tests for a corner.
     */
    private static final int NONE = -2;
    private static final int MOVE = -1;
    // Corners 0..3: left-top, right-top, right-bottom, left-bottom.

    private RectF rect = new RectF();
    /**
     * -1 means a free ratio; any other value is width divided by height and must be non-zero, as
     * fitAspect and resize divide by it.
     */
    private float aspect = -1;
    private int mode = NONE;
    private float lastX, lastY;
    /**
     * Sizes in dp turned into pixels by the constructor: the half-side of a corner's square touch
     * box, the smallest side a drag may leave, and the arm length of the corner marks.
     */
    private float touchRadius, minSize, cornerLength;
    /**
     * 0x99000000 is black at alpha 0x99, so the video outside the rectangle still shows through,
     * darkened.
     */
    private Paint dimPaint = new Paint();
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CutView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minSize = 40 * density;
        cornerLength = 16 * density;
        dimPaint.setColor(0x99000000);
        linePaint.setColor(0xFFFFFFFF);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1 * density);
        cornerPaint.setColor(0xFFFFFFFF);
        cornerPaint.setStrokeWidth(4 * density);
    }

    /**
     * Edges as left, top, right, bottom in view pixels, in a new array, so changing it does not
     * move the rectangle.
     */
    public float[] getCutArr() {
        return new float[]{rect.left, rect.top, rect.right, rect.bottom};
    }

    /**
     * Returns the whole view's width, not the crop rectangle's; it is the range the x values of
     * getCutArr lie in.
     */
    public int getRectWidth() {
        return getWidth();
    }

    public int getRectHeight() {
        return getHeight();
    }

    /**
     * widthOverHeight -1 frees the ratio and keeps the rectangle; any other value gives the
     * largest centred rectangle of that ratio, which corner drags then keep.
     */
    public void setAspect(float widthOverHeight) {
        aspect = widthOverHeight;
        if (aspect != -1) {
            fitAspect();
        }
        invalidate();
    }

    /**
     * Takes the full width first and falls back to the full height when that is too tall. Example:
     * a 1000x500 view with aspect 1 gives rh 1000 > 500, so rh = 500, rw = 500 and the rectangle
     * is (250, 0, 750, 500). Before layout w and h are 0 and the rectangle collapses to a point
     * until onSizeChanged refits it.
     */
    private void fitAspect() {
        float w = getWidth();
        float h = getHeight();
        float rw = w;
        float rh = w / aspect;
        if (rh > h) {
            rh = h;
            rw = h * aspect;
        }
        rect.set((w - rw) / 2, (h - rh) / 2, (w + rw) / 2, (h + rh) / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any earlier crop is dropped on a size change; the rectangle restarts as the full view.
        rect.set(0, 0, w, h);
        if (aspect != -1) {
            fitAspect();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // The top and bottom strips span the full width while the side strips cover only the
        // rectangle's height, so no area is dimmed twice.
        canvas.drawRect(0, 0, w, rect.top, dimPaint);
        canvas.drawRect(0, rect.bottom, w, h, dimPaint);
        canvas.drawRect(0, rect.top, rect.left, rect.bottom, dimPaint);
        canvas.drawRect(rect.right, rect.top, w, rect.bottom, dimPaint);
        canvas.drawRect(rect, linePaint);
        for (int corner = 0; corner < 4; corner++) {
            float x = cornerX(corner);
            float y = cornerY(corner);
            // The short arms point from the corner into the rectangle.
            float dx = movesLeft(corner) ? cornerLength : -cornerLength;
            float dy = movesTop(corner) ? cornerLength : -cornerLength;
            canvas.drawLine(x, y, x + dx, y, cornerPaint);
            canvas.drawLine(x, y, x, y + dy, cornerPaint);
        }
    }

    /**
     * Corners 0 and 3 sit on the left edge, so dragging them moves rect.left; corners 1 and 2 move
     * rect.right.
     */
    private boolean movesLeft(int corner) {
        return corner == 0 || corner == 3;
    }

    /**
     * Corners 0 and 1 sit on the top edge, so dragging them moves rect.top; corners 2 and 3 move
     * rect.bottom.
     */
    private boolean movesTop(int corner) {
        return corner == 0 || corner == 1;
    }

    private float cornerX(int corner) {
        return movesLeft(corner) ? rect.left : rect.right;
    }

    private float cornerY(int corner) {
        return movesTop(corner) ? rect.top : rect.bottom;
    }

    /**
     * Limits value to the range [min, max]; when min is greater than max the result is min.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Corners are tested before the body, in order 0 to 3, and the first whose box
                // holds the touch wins, so a touch just outside the rectangle near a corner still
                // grabs that corner.
                mode = NONE;
                for (int corner = 0; corner < 4; corner++) {
                    if (Math.abs(x - cornerX(corner)) < touchRadius && Math.abs(y - cornerY(corner)) < touchRadius) {
                        mode = corner;
                        break;
                    }
                }
                if (mode == NONE && rect.contains(x, y)) {
                    mode = MOVE;
                }
                lastX = x;
                lastY = y;
                // Returning false refuses the gesture, so its later events do not reach this view
                // and mode stays NONE.
                return mode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE) {
                    // The step is clamped so no edge leaves the view: with left 10, right 990 and
                    // width 1000, dx lies in [-10, 10]. lastX still takes the finger's position,
                    // so after a clamped step the rectangle does not catch up with the finger.
                    float dx = clamp(x - lastX, -rect.left, getWidth() - rect.right);
                    float dy = clamp(y - lastY, -rect.top, getHeight() - rect.bottom);
                    rect.offset(dx, dy);
                } else if (mode >= 0) {
                    resize(mode, x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            // Up, cancel and every other action end the gesture.
            default:
                mode = NONE;
                return true;
        }
    }

    /**
     * With a free ratio each dragged edge follows the finger but stays inside the view and at
     * least minSize from its opposite edge; with right at 500 and minSize 40 px, left is held in
     * [0, 460].
     */
    private void resize(int corner, float x, float y) {
        int w = getWidth();
        int h = getHeight();
        if (aspect == -1) {
            if (movesLeft(corner)) {
                rect.left = clamp(x, 0, rect.right - minSize);
            } else {
                rect.right = clamp(x, rect.left + minSize, w);
            }
            if (movesTop(corner)) {
                rect.top = clamp(y, 0, rect.bottom - minSize);
            } else {
                rect.bottom = clamp(y, rect.top + minSize, h);
            }
            return;
        }
        // With a fixed ratio the opposite corner stays put and the width follows the finger,
        // limited by the minimum size and by the room left up to the view's edges.
        float anchorX = movesLeft(corner) ? rect.right : rect.left;
        float anchorY = movesTop(corner) ? rect.bottom : rect.top;
        float maxWidth = Math.min(movesLeft(corner) ? anchorX : w - anchorX,
                (movesTop(corner) ? anchorY : h - anchorY) * aspect);
        // The larger of the finger's horizontal offset and its vertical offset converted to a
        // width drives the size.
        float width = Math.max(Math.abs(x - anchorX), Math.abs(y - anchorY) * aspect);
        // Taking max(minSize, minSize * aspect) keeps both width and height at least minSize
        // whatever the ratio; the room limit is applied after it, so room wins over the minimum.
        width = Math.max(width, Math.max(minSize, minSize * aspect));
        width = Math.min(width, maxWidth);
        float height = width / aspect;
        float left = movesLeft(corner) ? anchorX - width : anchorX;
        float top = movesTop(corner) ? anchorY - height : anchorY;
        // Example: aspect 2 and corner 2 with the anchor at (100, 100) in a 1000x600 view, finger
        // at (500, 400): width = max(400, 300 * 2) = 600, maxWidth = min(900, 500 * 2) = 900,
        // height = 300, so the rectangle becomes (100, 100, 700, 400).
        rect.set(left, top, left + width, top + height);
    }
}
