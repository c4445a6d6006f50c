/*
 * Binds the list_screen layout, whose root is a LinearLayout, to typed fields: a Toolbar, a
 * SwipeRefreshLayout, a RecyclerView, two FrameLayouts, an empty-state LinearLayout, and the image
 * and text views under the emptyIcon, emptyTitle and emptySubtitle ids. Both inflate overloads end
 * in bind. bind looks up each child by id and constructs the object only when all are found;
 * otherwise it throws NullPointerException with the missing id's resource name.
 */
package view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.viewbinding.ViewBindings;

import com.sydatro.app.R;

public final class ListScreenBinding {
    @NonNull
    private final LinearLayout root;

    @NonNull
    public final ImageView emptyIcon;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final FrameLayout headerFrame;

    @NonNull
    public final FrameLayout listFrame;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final LinearLayout emptyState;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    /**
     * Reached only from bind, after every argument has passed its null check.
     */
    private ListScreenBinding(
            @NonNull LinearLayout root,
            @NonNull ImageView emptyIcon,
            @NonNull TextView titleText,
            @NonNull RecyclerView recyclerView,
            @NonNull FrameLayout headerFrame,
            @NonNull FrameLayout listFrame,
            @NonNull TextView subtitleText,
            @NonNull LinearLayout emptyState,
            @NonNull Toolbar toolbar,
            @NonNull SwipeRefreshLayout swipeRefresh
    ) {
        this.root = root;
        this.emptyIcon = emptyIcon;
        this.titleText = titleText;
        this.recyclerView = recyclerView;
        this.headerFrame = headerFrame;
        this.listFrame = listFrame;
        this.subtitleText = subtitleText;
        this.emptyState = emptyState;
        this.toolbar = toolbar;
        this.swipeRefresh = swipeRefresh;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * With no parent, the inflater has no container to build layout params from, so the root's
     * layout_ attributes are not applied until the view is added somewhere.
     */
    @NonNull
    public static ListScreenBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false and adds the root itself only when attachToParent is true.
     * In that case parent must be non-null, because addView is called on it.
     */
    @NonNull
    public static ListScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.list_screen, parent, false);

        if (attachToParent) {
            parent.addView(root);

        }
        return bind(root);

    }

    @NonNull
    public static ListScreenBinding bind(@NonNull View rootView) {
        // Each required child view is looked up in turn; a missing one breaks out with its id.
        int id;
        missingId: {
            // Field names differ from ids here: headerFrame comes from R.id.frame, titleText from
            // R.id.emptyTitle and subtitleText from R.id.emptySubtitle. Renaming an id in the
            // layout needs the matching constant changed here.
            id = R.id.frame;
            FrameLayout headerFrame = ViewBindings.findChildViewById(rootView, id);
            if (headerFrame == null) {
                break missingId;
            }

            id = R.id.emptyIcon;
            ImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
            if (emptyIcon == null) {
                break missingId;
            }

            id = R.id.emptyTitle;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.emptySubtitle;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = R.id.emptyState;
            LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
            if (emptyState == null) {
                break missingId;
            }

            id = R.id.listFrame;
            FrameLayout listFrame = ViewBindings.findChildViewById(rootView, id);
            if (listFrame == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.swipeRefresh;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) {
                break missingId;
            }

            // The field is androidx.appcompat's Toolbar, so a platform android.widget.Toolbar
            // under this id fails the assignment with ClassCastException rather than the
            // missing-view message.
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The root cast comes after all lookups, so a root that is not a LinearLayout throws
            // ClassCastException only when every child was found.
            return new ListScreenBinding((LinearLayout) rootView, emptyIcon, titleText, recyclerView,
                    headerFrame, listFrame, subtitleText, emptyState, toolbar, swipeRefresh);
        }
        // Only the first missing id in lookup order is named. For example, if both emptyIcon and
        // toolbar are absent, the message names emptyIcon.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
