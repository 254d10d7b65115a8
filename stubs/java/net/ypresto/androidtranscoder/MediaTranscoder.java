/*
 * Plain stand-in for android-transcoder's MediaTranscoder, since no codec runs here: it takes the
 * app's format strategy and copies the input video to the output path, as the pass-through case,
 * on a worker thread, reporting progress and then completion or failure on the main thread.
 */
package net.ypresto.androidtranscoder;

import android.os.Handler;
import android.os.Looper;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaTranscoder {
    private static final MediaTranscoder instance = new MediaTranscoder();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    public static MediaTranscoder getInstance() {
        return instance;
    }

    /**
     * Returns nothing here, so the job can't be cancelled and onTranscodeCanceled never comes; the
     * library returns a Future.
     */
    public void transcodeVideo(FileDescriptor in, String outPath, MediaFormatStrategy strategy, Listener listener) {
        new Thread(() -> {
            try (FileInputStream input = new FileInputStream(in); FileOutputStream output = new FileOutputStream(outPath)) {
                long size = Math.max(1, input.getChannel().size()), done = 0;
                byte[] buffer = new byte[8192];
                for (int n; (n = input.read(buffer)) > 0; ) {
                    output.write(buffer, 0, n);
                    done += n;
                    double progress = (double) done / size;
                    handler.post(() -> listener.onTranscodeProgress(progress));
                }
                handler.post(listener::onTranscodeCompleted);
            } catch (IOException e) {
                handler.post(() -> listener.onTranscodeFailed(e));
            }
        }).start();
    }
}
