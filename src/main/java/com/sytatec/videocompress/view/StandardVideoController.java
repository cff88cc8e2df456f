package com.sytatec.videocompress.view;

import android.content.Context;

import com.dueeeke.videoplayer.controller.BaseVideoController;

/**
 * The controller the screens hand to their player; it only keeps the screen's callbacks.
 */
public class StandardVideoController extends BaseVideoController {
    private VideoControllerInterface videoControllerInterface;

    public StandardVideoController(Context context) {
        super(context);
    }

    public void setVideoControllerInterface(VideoControllerInterface videoControllerInterface) {
        this.videoControllerInterface = videoControllerInterface;
    }
}
