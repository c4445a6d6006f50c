/*
 * Stand-in for CameraX's PreviewView: the view that shows the camera preview. Its SurfaceProvider
 * shows the stand-in camera's frame in an ImageView filling the view.
 */
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Preview;

public final class PreviewView extends FrameLayout {

    private final Preview.SurfaceProvider surfaceProvider = this::showFrame;

    /** Inflated from the layout. */
    public PreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @NonNull
    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    /**
     * Shows a still image in a child ImageView, unlike CameraX, which renders the live stream into
     * a SurfaceView or TextureView.
     */
    private void showFrame(@NonNull Bitmap frame) {
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(frame);
        removeAllViews();
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
