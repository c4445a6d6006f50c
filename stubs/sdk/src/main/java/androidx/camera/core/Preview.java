/*
 * Stand-in for CameraX's Preview: hands the camera image to a SurfaceProvider (a PreviewView's)
 * once the use case is bound. The stand-in's camera image is the still frame of StandInCamera.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Preview extends UseCase {

    /** Shows the camera image. */
    public interface SurfaceProvider {
        /**
         * Takes a finished Bitmap here, unlike CameraX, whose provider gets onSurfaceRequested
         * with a SurfaceRequest.
         */
        void showFrame(@NonNull Bitmap frame);
    }

    @Nullable
    SurfaceProvider surfaceProvider;

    private Preview() {}

    public void setSurfaceProvider(@Nullable SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        @NonNull
        public Preview build() {
            return new Preview();
        }
    }
}
