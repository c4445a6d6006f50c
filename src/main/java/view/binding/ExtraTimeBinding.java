/*
 * Gives typed access to the views of the extra_time layout. inflate builds the layout, attaches it
 * to the parent on request, and passes the root to bind. bind finds each required child by id, in
 * a fixed order, and builds the binding only when all of them exist. Otherwise it throws and names
 * the first id it could not find. The constructor is private, so every instance has been through
 * bind.
 */
package view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;

import com.sydatro.app.R;

/**
 * Typed references for the extra time screen. bind checks all seven children, so no field is null.
 */
public final class ExtraTimeBinding {
    /**
     * Private and exposed only through getRoot, typed as LinearLayout because bind casts the root
     * view to that type.
     */
    @NonNull
    private final LinearLayout root;

    /**
     * This field and the six below are each set once in the constructor and never reassigned.
     */
    @NonNull
    public final TextView contentName;

    @NonNull
    public final TextView sessionTimeText;

    @NonNull
    public final TextView extraTimeInfo;

    @NonNull
    public final TextView maxTimeInfo;

    @NonNull
    public final TextView sessionNote;

    @NonNull
    public final MaterialButton btnWatchAd;

    @NonNull
    public final MaterialButton btnStopWatching;

    /**
     * Only bind calls this, and only after every argument has been found.
     */
    private ExtraTimeBinding(
            @NonNull LinearLayout root,
            @NonNull TextView contentName,
            @NonNull TextView sessionTimeText,
            @NonNull TextView extraTimeInfo,
            @NonNull TextView maxTimeInfo,
            @NonNull TextView sessionNote,
            @NonNull MaterialButton btnWatchAd,
            @NonNull MaterialButton btnStopWatching
    ) {
        this.root = root;
        this.contentName = contentName;
        this.sessionTimeText = sessionTimeText;
        this.extraTimeInfo = extraTimeInfo;
        this.maxTimeInfo = maxTimeInfo;
        this.sessionNote = sessionNote;
        this.btnWatchAd = btnWatchAd;
        this.btnStopWatching = btnStopWatching;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static ExtraTimeBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout params from a parent and is not attached
        // anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ExtraTimeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, because with true the inflater would return the
        // parent instead of the layout's root. The addView below does the attaching when it is
        // asked for.
        View root = inflater.inflate(R.layout.extra_time, parent, false);

        if (attachToParent) {
            parent.addView(root);

        }
        // The root is attached before bind runs, so a missing child still throws after the root
        // has been added to the parent.
        return bind(root);

    }

    @NonNull
    public static ExtraTimeBinding bind(@NonNull View rootView) {
        // Each required child view is looked up in turn; a missing one breaks out with its id.
        int id;
        // A failed lookup breaks out to the shared throw below, and a full match returns from
        // inside the block, so the code after it runs only on failure.
        missingId: {
            id = R.id.contentName;
            TextView contentName = ViewBindings.findChildViewById(rootView, id);
            if (contentName == null) {
                break missingId;
            }

            id = R.id.sessionTimeText;
            TextView sessionTimeText = ViewBindings.findChildViewById(rootView, id);
            if (sessionTimeText == null) {
                break missingId;
            }

            id = R.id.extraTimeInfo;
            TextView extraTimeInfo = ViewBindings.findChildViewById(rootView, id);
            if (extraTimeInfo == null) {
                break missingId;
            }

            id = R.id.maxTimeInfo;
            TextView maxTimeInfo = ViewBindings.findChildViewById(rootView, id);
            if (maxTimeInfo == null) {
                break missingId;
            }

            id = R.id.sessionNote;
            TextView sessionNote = ViewBindings.findChildViewById(rootView, id);
            if (sessionNote == null) {
                break missingId;
            }

            id = R.id.btnWatchAd;
            MaterialButton btnWatchAd = ViewBindings.findChildViewById(rootView, id);
            if (btnWatchAd == null) {
                break missingId;
            }

            id = R.id.btnStopWatching;
            MaterialButton btnStopWatching = ViewBindings.findChildViewById(rootView, id);
            if (btnStopWatching == null) {
                break missingId;
            }

            // rootView must be a LinearLayout. The cast runs only after all seven children were
            // found.
            return new ExtraTimeBinding((LinearLayout) rootView, contentName, sessionTimeText,
                    extraTimeInfo, maxTimeInfo, sessionNote, btnWatchAd, btnStopWatching);
        }
        // id names the first view not found, in lookup order.
        String missingId = rootView.getResources().getResourceName(id);
        // getResourceName gives the id in package:type/entry form, so a layout without btnWatchAd
        // yields a message ending in id/btnWatchAd.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
