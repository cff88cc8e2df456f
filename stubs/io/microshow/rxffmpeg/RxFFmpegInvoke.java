// Stand-in for outside code that no registry serves: the FFmpeg command library. It hands each
// command to the host's real ffmpeg program.
package io.microshow.rxffmpeg;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxFFmpegInvoke {
    private static final String DEVICE_ROOT = "/storage/emulated/0/";
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private static RxFFmpegInvoke instance;

    private Run running;

    public static synchronized RxFFmpegInvoke getInstance() {
        if (instance == null) {
            instance = new RxFFmpegInvoke();
        }
        return instance;
    }

    /**
     * Unlike the library, whose runCommandRxJava returns an RxJava Flowable, this stub returns its
     * own Run, and nothing starts until subscribe is called on it.
     */
    public Run runCommandRxJava(String[] command) {
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        // No terminal to answer ffmpeg's questions: an existing output is refused unless the
        // command says -y.
        args.add("-nostdin");
        String root = Environment.getExternalStorageDirectory().getPath();
        for (String arg : command) {
            // A literal device path: on this host the device's storage root is elsewhere.
            if (arg.startsWith(DEVICE_ROOT)) {
                arg = root + "/" + arg.substring(DEVICE_ROOT.length());
            }
            args.add(arg);
        }
        return new Run(args);
    }

    /**
     * Stops the running command; its subscriber gets onCancel.
     */
    public synchronized void exit() {
        if (running != null) {
            running.cancel();
        }
    }

    private static long millis(Matcher m) {
        return (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Double.parseDouble(m.group(3))) * 1000);
    }

    public class Run {
        private final List<String> args;
        private Process process;
        private boolean cancelled;

        Run(List<String> args) {
            this.args = args;
        }

        public void subscribe(final RxFFmpegSubscriber subscriber) {
            synchronized (RxFFmpegInvoke.this) {
                running = this;
            }
            subscriber.subscribed(this);
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    execute(subscriber, handler);
                }
            }, "ffmpeg").start();
        }

        synchronized void cancel() {
            cancelled = true;
            if (process != null) {
                process.destroy();
            }
        }

        private synchronized boolean isCancelled() {
            return cancelled;
        }

        private void execute(final RxFFmpegSubscriber subscriber, Handler handler) {
            String error = null;
            try {
                Process p;
                synchronized (this) {
                    // exit() may come before the process is started.
                    if (cancelled) {
                        postEnd(handler, subscriber, null);
                        return;
                    }
                    // ffmpeg writes its log and progress to stderr; stdout is merged in.
                    p = process = new ProcessBuilder(args).redirectErrorStream(true).start();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
                long duration = 0;
                String lastLine = "";
                String line;
                // Progress lines end in '\r', which readLine also takes as a line end.
                while ((line = reader.readLine()) != null) {
                    Matcher m = DURATION.matcher(line);
                    if (duration == 0 && m.find()) {
                        duration = millis(m);
                    }
                    m = TIME.matcher(line);
                    if (m.find()) {
                        postProgress(handler, subscriber, duration > 0 ? (int) (millis(m) * 100 / duration) : 0, millis(m));
                    } else if (line.trim().length() > 0) {
                        lastLine = line.trim();
                    }
                }
                if (p.waitFor() != 0) {
                    error = lastLine;
                }
            } catch (IOException | InterruptedException e) {
                error = String.valueOf(e.getMessage());
            }
            synchronized (RxFFmpegInvoke.this) {
                if (running == this) {
                    running = null;
                }
            }
            postEnd(handler, subscriber, error);
        }

        private void postProgress(Handler handler, final RxFFmpegSubscriber subscriber, final int progress, final long time) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!subscriber.isDisposed()) {
                        subscriber.onProgress(progress, time);
                    }
                }
            });
        }

        /**
         * Nothing for a disposed subscriber, else onCancel after exit(), else onFinish for a null
         * error, else onError.
         */
        private void postEnd(Handler handler, final RxFFmpegSubscriber subscriber, final String error) {
            final boolean cancel = isCancelled();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (subscriber.isDisposed()) {
                        return;
                    }
                    if (cancel) {
                        subscriber.onCancel();
                    } else if (error == null) {
                        subscriber.onFinish();
                    } else {
                        subscriber.onError(error);
                    }
                }
            });
        }
    }
}
