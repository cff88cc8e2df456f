// Stand-in for outside code that no registry serves: the video player library's view. It decodes
// nothing: it keeps a play state and a position that runs with the clock while playing.
package com.dueeeke.videoplayer.player;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dueeeke.videoplayer.controller.BaseVideoController;

public class IjkVideoView extends FrameLayout {
    private String url;
    private String title;
    private PlayerConfig playerConfig;
    private BaseVideoController controller;

    // Guarded by this: the screens read the position from their polling threads.
    private boolean started;
    private boolean playing;
    // Position in ms at playStart, an uptimeMillis value.
    private long position;
    private long playStart;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPlayerConfig(PlayerConfig playerConfig) {
        this.playerConfig = playerConfig;
    }

    public void setVideoController(BaseVideoController controller) {
        // Callers may set the same controller twice.
        if (this.controller != null) {
            removeView(this.controller);
        }
        this.controller = controller;
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public synchronized void start() {
        started = true;
        play();
    }

    public synchronized void pause() {
        stop();
    }

    /**
     * Continues only a started, paused player.
     */
    public synchronized void resume() {
        if (started) {
            play();
        }
    }

    public synchronized void retry() {
        position = 0;
        playStart = SystemClock.uptimeMillis();
        started = true;
        playing = true;
    }

    public synchronized void release() {
        stop();
        started = false;
    }

    public synchronized void onCompletion() {
        stop();
        started = false;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized void seekTo(long pos) {
        position = pos;
        playStart = SystemClock.uptimeMillis();
    }

    public synchronized long getCurrentPosition() {
        return playing ? position + SystemClock.uptimeMillis() - playStart : position;
    }

    private void play() {
        if (!playing) {
            playStart = SystemClock.uptimeMillis();
            playing = true;
        }
    }

    private void stop() {
        position = getCurrentPosition();
        playing = false;
    }
}
