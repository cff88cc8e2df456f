/*
 * A plain View with both usual constructors, so it can be built in code or inflated from a layout.
 * It draws nothing of its own and keeps one PlayStateListener that nothing here calls.
 */
package com.sytatec.videocompress.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Placeholder bar in TestAty's layout: it only holds the listener TestAty gives it.
 */
public class VideoEditProgressView extends View {
    private PlayStateListener playStateListener;

    public VideoEditProgressView(Context context) {
        super(context);
    }

    public VideoEditProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayStateListener(PlayStateListener playStateListener) {
        this.playStateListener = playStateListener;
    }

    /**
     * Callbacks for a change of play state, a chosen point in time, and playback progress against
     * the total duration.
     */
    public interface PlayStateListener {
        void onPlayStateChanged(boolean playing);

        void onPointTimeChanged(long pointTime, boolean playState);

        void onProgressChanged(long currentPosition, long totalDuration);
    }
}
