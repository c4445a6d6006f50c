/*
 * Stand-in for CameraX's CameraSelector: which camera to bind. The stand-in has one camera (its
 * frames come from an image file, see StandInCamera), so the selector only names the lens.
 */
package androidx.camera.core;

import androidx.annotation.NonNull;

public final class CameraSelector {

    @NonNull
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
