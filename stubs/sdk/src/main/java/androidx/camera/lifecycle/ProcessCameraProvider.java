/*
 * Stand-in for CameraX's ProcessCameraProvider: the process's one camera provider, handed out by
 * getInstance through an already completed ListenableFuture. bindToLifecycle and unbindAll start
 * and stop the stand-in camera (androidx.camera.core.StandInCamera: frames from an image file).
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.StandInCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private ProcessCameraProvider() {}

    @NonNull
    public static ListenableFuture<ProcessCameraProvider> getInstance(@NonNull Context context) {
        return new DoneFuture();
    }

    /** Binds the use cases to owner's lifecycle; call on the main thread. */
    public void bindToLifecycle(@NonNull LifecycleOwner lifecycleOwner, @NonNull CameraSelector cameraSelector,
                                @NonNull UseCase... useCases) {
        // The selector is ignored and nothing is returned here, unlike CameraX, which picks the
        // camera by the selector and returns the bound Camera.
        StandInCamera.bind(lifecycleOwner, useCases);
    }

    /** Unbinds every use case; call on the main thread. */
    public void unbindAll() {
        StandInCamera.unbindAll();
    }

    /** The future getInstance returns: already done, so a listener runs at once on its executor. */
    private static final class DoneFuture implements ListenableFuture<ProcessCameraProvider> {
        @Override
        public void addListener(@NonNull Runnable listener, @NonNull Executor executor) {
            executor.execute(listener);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public ProcessCameraProvider get() {
            return INSTANCE;
        }

        @Override
        public ProcessCameraProvider get(long timeout, @NonNull TimeUnit unit) {
            return INSTANCE;
        }
    }
}
