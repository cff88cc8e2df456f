package com.sytatec.videocompress.view;

/**
 * Callbacks from StandardVideoController to its screen. The screens implement it with an empty
 * body, so it declares nothing.
 */
public interface VideoControllerInterface {
}
