/*
 * Stand-in for CameraX's UseCase: the base of what ProcessCameraProvider.bindToLifecycle binds
 * (Preview, ImageAnalysis).
 */
package androidx.camera.core;

public abstract class UseCase {
    UseCase() {}
}
