/*
 * Not a CameraX class: the camera of the CameraX stand-in, used by ProcessCameraProvider. There is
 * no camera here: the frames are one still image whose path the run names in the system property
 * "camera.frame.image" (a PNG or JPEG file); without it the camera delivers nothing. The file is
 * read with android.graphics.BitmapFactory (real pixels under Robolectric's native graphics); when
 * that gives no image or a blank one (legacy graphics, or no Android graphics at all), it is read
 * with javax.imageio on the JVM instead. Either way the frame becomes a luminance (Y) plane.
 *
 * A bound Preview gets the decoded Bitmap once (when BitmapFactory gave one). A bound
 * ImageAnalysis with an analyzer gets a frame on the analyzer's executor at once and then, each
 * time the previous ImageProxy is closed, the next one FRAME_INTERVAL_MS later. Frames stop at
 * unbindAll, when the LifecycleOwner is destroyed, or when the analyzer's executor refuses them.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class StandInCamera {

    /** The system property naming the frame image file. */
    public static final String FRAME_IMAGE_PROPERTY = "camera.frame.image";

    private static final String TAG = "StandInCamera";
    private static final long FRAME_INTERVAL_MS = 100;

    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "camera-frames");
        thread.setDaemon(true);
        return thread;
    });

    /** Analyses with frames running; touched on the main thread only. */
    private static final List<FrameLoop> running = new ArrayList<>();

    private StandInCamera() {}

    /** Binds useCases to owner: starts the preview and the frames. Call on the main thread. */
    public static void bind(@NonNull LifecycleOwner owner, @NonNull UseCase... useCases) {
        String path = System.getProperty(FRAME_IMAGE_PROPERTY);
        if (path == null || path.isEmpty()) return;
        Frame frame = Frame.read(path);
        if (frame == null) {
            Log.w(TAG, "Cannot read the camera frame image " + path);
            return;
        }
        for (UseCase useCase : useCases) {
            if (useCase instanceof Preview) {
                // Read only at bind here, so a SurfaceProvider set after binding gets nothing,
                // unlike CameraX, which accepts one at any time.
                Preview.SurfaceProvider provider = ((Preview) useCase).surfaceProvider;
                if (provider != null && frame.bitmap != null) provider.showFrame(frame.bitmap);
            } else if (useCase instanceof ImageAnalysis) {
                ImageAnalysis analysis = (ImageAnalysis) useCase;
                // An analyzer set after bind gets no frames here, unlike CameraX, which starts
                // analysing whenever setAnalyzer is called.
                if (analysis.executor == null || analysis.analyzer == null) continue;
                FrameLoop loop = new FrameLoop(owner, frame, analysis.executor, analysis.analyzer);
                running.add(loop);
                owner.getLifecycle().addObserver(loop);
                // Delivers at once, whatever the lifecycle state, unlike CameraX, which streams
                // frames only while the LifecycleOwner is at least STARTED.
                loop.deliver();
            }
        }
    }

    /** Stops every bound analysis. Call on the main thread. */
    public static void unbindAll() {
        for (FrameLoop loop : running) {
            loop.stop();
        }
        running.clear();
    }

    /** The frames of one bound ImageAnalysis. */
    private static final class FrameLoop implements LifecycleEventObserver {
        private final LifecycleOwner owner;
        private final Frame frame;
        private final Executor executor;
        private final ImageAnalysis.Analyzer analyzer;
        private volatile boolean active = true;

        FrameLoop(LifecycleOwner owner, Frame frame, Executor executor, ImageAnalysis.Analyzer analyzer) {
            this.owner = owner;
            this.frame = frame;
            this.executor = executor;
            this.analyzer = analyzer;
        }

        void deliver() {
            if (!active) return;
            ImageProxy proxy = new ImageProxy(new LuminanceImage(frame.luminance, frame.width, frame.height),
                    new ImageInfo(0), this::scheduleNext);
            try {
                executor.execute(() -> {
                    if (active) analyzer.analyze(proxy);
                });
            } catch (RejectedExecutionException e) {
                active = false;
            }
        }

        private void scheduleNext() {
            if (active) timer.schedule(this::deliver, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }

        void stop() {
            active = false;
            owner.getLifecycle().removeObserver(this);
        }

        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            // Only ON_DESTROY stops the frames here, whereas CameraX already stops its camera at
            // ON_STOP and restarts it at ON_START.
            if (event == Lifecycle.Event.ON_DESTROY) {
                stop();
                running.remove(this);
            }
        }
    }

    /** The still frame: its luminance, and the Bitmap when BitmapFactory decoded one. */
    private static final class Frame {
        final byte[] luminance;
        final int width;
        final int height;
        @Nullable
        final Bitmap bitmap;

        private Frame(byte[] luminance, int width, int height, @Nullable Bitmap bitmap) {
            this.luminance = luminance;
            this.width = width;
            this.height = height;
            this.bitmap = bitmap;
        }

        @Nullable
        static Frame read(String path) {
            Bitmap bitmap = null;
            Frame frame = null;
            try {
                // From the bytes, not decodeFile: under native graphics decodeFile reaches into
                // java.io.FileDescriptor, which Java 17 refuses without --add-opens.
                byte[] bytes = java.nio.file.Files.readAllBytes(new File(path).toPath());
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int[] argb = new int[width * height];
                    bitmap.getPixels(argb, 0, width, 0, 0, width, height);
                    frame = new Frame(luminance(argb), width, height, bitmap);
                }
            } catch (Throwable e) {
                // No Android graphics to decode with: read it on the JVM below.
            }
            if (frame != null && !isBlank(frame.luminance)) return frame;
            try {
                java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new File(path));
                if (image != null) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
                    return new Frame(luminance(argb), width, height, bitmap);
                }
            } catch (Throwable e) {
                // No javax.imageio (on a device) or an unreadable file.
            }
            return frame;
        }

        /** BT.601 luma of each ARGB pixel. */
        private static byte[] luminance(int[] argb) {
            byte[] y = new byte[argb.length];
            for (int i = 0; i < argb.length; i++) {
                int p = argb[i];
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8) & 0xFF;
                int b = p & 0xFF;
                y[i] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
            }
            return y;
        }

        private static boolean isBlank(byte[] y) {
            for (byte v : y) {
                if (v != y[0]) return false;
            }
            return true;
        }
    }
}
