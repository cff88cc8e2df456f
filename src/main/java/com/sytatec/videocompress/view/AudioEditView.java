/*
 * Custom view that draws a trim timeline and turns touches into time changes. toX and toMs map
 * between milliseconds and pixels over a track inset by half a handle width at each side. onDraw
 * paints the track, the shaded range and both handles, then the play line. A touch down picks what
 * the gesture moves: the end handle, the start handle or the play position. Each move converts x
 * to clamped milliseconds and reports onScroll for a handle or onSeek for the play position.
 * Callers call setDuration first, then setPlayPosition as playback advances.
 */
package com.sytatec.videocompress.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Trim bar: a start and an end handle mark the chosen range, a line marks the play position. In
 * normal mode the range is the part kept; with setMiddle(true) it is the part removed. All times
 * are milliseconds.
 */
public class AudioEditView extends View {
    /**
     * Values for dragging, which says what the current gesture moves. It is chosen on ACTION_DOWN
     * and kept until the next down.
     */
    private static final int SEEK = 0;
    private static final int START = 1;
    private static final int END = 2;

    /**
     * Length in ms. While it is 0, toX puts every time at the left edge and toMs always returns 0.
     */
    private int duration;
    /**
     * start and end stay within 0..duration, and start never exceeds end, because move clamps each
     * handle against the other.
     */
    private int start;
    private int end;
    private long playPosition;
    private boolean middle;
    private int dragging = SEEK;
    private OnScrollListener onScrollListener;

    private float handleWidth;
    private float touchRadius;
    private Paint trackPaint = new Paint();
    private Paint keptPaint = new Paint();
    private Paint removedPaint = new Paint();
    private Paint handlePaint = new Paint();
    private Paint headPaint = new Paint();

    public AudioEditView(Context context) {
        this(context, null);
    }

    public AudioEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp: an 8 dp handle and a 24 dp touch radius, e.g. 24 and 72 px at density
        // 3.
        handleWidth = 8 * density;
        touchRadius = 24 * density;
        trackPaint.setColor(0xFF2A2A2A);
        keptPaint.setColor(0x80FFB300);
        removedPaint.setColor(0x80FF3B30);
        handlePaint.setColor(0xFFFFB300);
        headPaint.setColor(0xFFFFFFFF);
        headPaint.setStrokeWidth(2 * density);
    }

    /**
     * Sets the length and selects the whole video.
     */
    public void setDuration(int ms) {
        duration = ms;
        start = 0;
        end = ms;
        invalidate();
    }

    public void setPlayPosition(long ms) {
        playPosition = ms;
        invalidate();
    }

    public void setMiddle(boolean middle) {
        this.middle = middle;
        invalidate();
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    // The track runs between half a handle from each side, so both handles stay fully visible.
    private float toX(long ms) {
        // Example: width 1000 px, handle 24 px, duration 10000 ms; 5000 ms maps to 12 + 976 * 0.5
        // = 500 px.
        float track = getWidth() - handleWidth;
        return handleWidth / 2 + (duration == 0 ? 0 : track * ms / duration);
    }

    private int toMs(float x) {
        float track = getWidth() - handleWidth;
        // Inverse of toX, clamped to 0..duration, so a touch past either end of the track snaps to
        // that end. The cast drops fractional milliseconds.
        float ms = (x - handleWidth / 2) / track * duration;
        return (int) Math.max(0, Math.min(duration, ms));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        float xStart = toX(start);
        float xEnd = toX(end);
        float left = handleWidth / 2;
        float right = getWidth() - handleWidth / 2;
        canvas.drawRect(left, 0, right, h, trackPaint);
        // Middle mode reverses the shading: both outer parts are drawn as kept and the selected
        // range as removed.
        if (middle) {
            canvas.drawRect(left, 0, xStart, h, keptPaint);
            canvas.drawRect(xStart, 0, xEnd, h, removedPaint);
            canvas.drawRect(xEnd, 0, right, h, keptPaint);
        } else {
            canvas.drawRect(xStart, 0, xEnd, h, keptPaint);
        }
        // Each handle is centred on its time, which is why the track is inset by half a handle.
        canvas.drawRect(xStart - handleWidth / 2, 0, xStart + handleWidth / 2, h, handlePaint);
        canvas.drawRect(xEnd - handleWidth / 2, 0, xEnd + handleWidth / 2, h, handlePaint);
        float xHead = toX(playPosition);
        canvas.drawLine(xHead, 0, xHead, h, headPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pixel distances from the touch to each handle; a handle can be grabbed only
                // within touchRadius.
                float toStart = Math.abs(x - toX(start));
                float toEnd = Math.abs(x - toX(end));
                // When the handles overlap, a touch right of them takes the end handle.
                if (toEnd < touchRadius && (toEnd < toStart || (toEnd == toStart && x >= toX(end)))) {
                    // E.g. with both handles at x 500 and a radius of 72, a touch at 510 drags the
                    // end and one at 490 drags the start, so overlapping handles can still be
                    // pulled apart.
                    dragging = END;
                } else if (toStart < touchRadius) {
                    dragging = START;
                } else {
                    dragging = SEEK;
                    // A touch away from both handles seeks at once, so a tap without movement
                    // still moves the play line.
                    move(x);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                move(x);
                return true;
            default:
                // Returning true for every action keeps the rest of the gesture coming here. UP
                // and CANCEL change nothing, so dragging stays set until the next DOWN.
                return true;
        }
    }

    private void move(float x) {
        int ms = toMs(x);
        if (dragging == START) {
            start = Math.min(ms, end);
            // Handle moves pass the current play position unchanged, narrowed to int; only onSeek
            // carries a new position.
            onScrollListener.onScroll(new ScrollInfo(start, end, (int) playPosition));
        } else if (dragging == END) {
            end = Math.max(ms, start);
            onScrollListener.onScroll(new ScrollInfo(start, end, (int) playPosition));
        } else {
            // Seeking moves the play line here too, so it follows the finger before the caller
            // calls setPlayPosition.
            playPosition = ms;
            onScrollListener.onSeek(new ScrollInfo(start, end, ms));
        }
        invalidate();
    }

    public interface OnScrollListener {
        void onScroll(ScrollInfo scrollInfo);

        void onSeek(ScrollInfo scrollInfo);
    }

    /**
     * Snapshot of the range and position in ms handed to the listener; its fields are set once in
     * the constructor and only read after that.
     */
    public static class ScrollInfo {
        private int start;
        private int end;
        private int position;

        ScrollInfo(int start, int end, int position) {
            this.start = start;
            this.end = end;
            this.position = position;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public int getPosition() {
            return position;
        }
    }
}
