// Stand-in for outside code that no registry serves: the FFmpeg command library's callbacks.
package io.microshow.rxffmpeg;

/**
 * Receives the outcome of one run, on the main thread.
 */
public abstract class RxFFmpegSubscriber {
    private RxFFmpegInvoke.Run run;
    private boolean disposed;

    void subscribed(RxFFmpegInvoke.Run run) {
        this.run = run;
    }

    /**
     * Stops the run this subscriber is on; no callback comes after. Main thread.
     */
    public void dispose() {
        disposed = true;
        if (run != null) {
            run.cancel();
        }
    }

    boolean isDisposed() {
        return disposed;
    }

    public abstract void onFinish();

    /**
     * @param progress     percent of the input's duration done
     * @param progressTime output time done, in ms
     */
    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);
}
