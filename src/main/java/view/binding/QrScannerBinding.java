/*
 * Binds the qr_scanner layout, whose root is a ConstraintLayout, to typed fields for a CameraX
 * PreviewView, a QrScannerOverlayView, a close button, a torch icon, a bottom bar and an overlay
 * frame. inflate builds the tree and calls bind. bind finds each of the six children by id and
 * constructs the object only when all are present; otherwise it throws NullPointerException naming
 * the first missing id.
 */
package view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.sydatro.app.ui.views.QrScannerOverlayView;

import androidx.viewbinding.ViewBindings;

import com.sydatro.app.R;

public final class QrScannerBinding {
    @NonNull
    private final ConstraintLayout root;

    @NonNull
    public final LinearLayout bottomBar;

    @NonNull
    public final QrScannerOverlayView scannerOverlay;

    @NonNull
    public final ImageButton closeButton;

    @NonNull
    public final ImageView torchIcon;

    @NonNull
    public final FrameLayout overlayFrame;

    /**
     * The binding only holds this reference; nothing here connects a camera to the preview.
     */
    @NonNull
    public final PreviewView cameraPreview;

    private QrScannerBinding(
            @NonNull ConstraintLayout root,
            @NonNull LinearLayout bottomBar,
            @NonNull QrScannerOverlayView scannerOverlay,
            @NonNull ImageButton closeButton,
            @NonNull ImageView torchIcon,
            @NonNull FrameLayout overlayFrame,
            @NonNull PreviewView cameraPreview
    ) {
        this.root = root;
        this.bottomBar = bottomBar;
        this.scannerOverlay = scannerOverlay;
        this.closeButton = closeButton;
        this.torchIcon = torchIcon;
        this.overlayFrame = overlayFrame;
        this.cameraPreview = cameraPreview;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * With no parent, the inflater has no container to build layout params from, so the root's
     * layout_ attributes are not applied until the view is added somewhere.
     */
    @NonNull
    public static QrScannerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false and adds the root itself only when attachToParent is true.
     * In that case parent must be non-null, because addView is called on it.
     */
    @NonNull
    public static QrScannerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.qr_scanner, parent, false);

        if (attachToParent) {
            parent.addView(root);

        }
        return bind(root);

    }

    @NonNull
    public static QrScannerBinding bind(@NonNull View rootView) {
        // Each required child view is looked up in turn; a missing one breaks out with its id.
        int id;
        missingId: {
            // Lookup order decides which id is reported. For example, if both closeButton and
            // cameraPreview are missing, the message names closeButton, because its check runs
            // first.
            id = R.id.closeButton;
            ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = R.id.bottomBar;
            LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
            if (bottomBar == null) {
                break missingId;
            }

            id = R.id.torchIcon;
            ImageView torchIcon = ViewBindings.findChildViewById(rootView, id);
            if (torchIcon == null) {
                break missingId;
            }

            // PreviewView here is androidx.camera.view.PreviewView, so a layout that declares
            // another view class under this id fails with ClassCastException, not the missing-view
            // message.
            id = R.id.cameraPreview;
            PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
            if (cameraPreview == null) {
                break missingId;
            }

            id = R.id.scannerOverlay;
            // The assignment holds only if the layout declares QrScannerOverlayView, or a subclass,
            // under this id. Any other view class throws ClassCastException instead of the
            // missing-view message.
            QrScannerOverlayView scannerOverlay = ViewBindings.findChildViewById(rootView, id);
            if (scannerOverlay == null) {
                break missingId;
            }

            id = R.id.overlayFrame;
            FrameLayout overlayFrame = ViewBindings.findChildViewById(rootView, id);
            if (overlayFrame == null) {
                break missingId;
            }

            // The root cast comes after all six lookups, so a root that is not a ConstraintLayout
            // throws ClassCastException only when every child was found.
            return new QrScannerBinding((ConstraintLayout) rootView, bottomBar, scannerOverlay,
                    closeButton, torchIcon, overlayFrame, cameraPreview);
        }
        // getResourceName gives the id's package:type/entry name, so the message names the failed
        // view as the layout does, not by its number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
