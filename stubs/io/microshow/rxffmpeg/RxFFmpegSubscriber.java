// Stand-in for outside code that no registry serves: the FFmpeg command library's callbacks.
package io.microshow.rxffmpeg;

/**
 * Receives the outcome of one run, on the main thread.
 */
public abstract class RxFFmpegSubscriber {

    public abstract void onFinish();

    /**
     * @param progress     percent of the input's duration done
     * @param progressTime output time done, in ms
     */
    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);
}
