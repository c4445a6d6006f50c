/*
 * Binds the message_item layout, a LinearLayout root with one required TextView, so callers reach
 * that text view without a lookup. inflate builds the tree and bind checks for the single child
 * before constructing the object.
 */
package view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import com.sydatro.app.R;

public final class MessageItemBinding {
    @NonNull
    private final LinearLayout root;

    @NonNull
    public final TextView messageText;

    private MessageItemBinding(@NonNull LinearLayout root, @NonNull TextView messageText) {
        this.root = root;
        this.messageText = messageText;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Inflates with attachToRoot false and adds the view itself. When attachToParent is true,
     * parent must be non-null, because addView is called on it.
     */
    @NonNull
    public static MessageItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.message_item, parent, false);

        if (attachToParent) {
            parent.addView(root);

        }
        return bind(root);

    }

    @NonNull
    public static MessageItemBinding bind(@NonNull View rootView) {
        // With only one required view, no labeled block is needed: the null check throws directly,
        // naming the id by its resource name.
        int id = R.id.messageText;
        TextView messageText = ViewBindings.findChildViewById(rootView, id);
        if (messageText == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The root cast runs after the child check, so a root that is not a LinearLayout throws
        // ClassCastException only when messageText was found.
        return new MessageItemBinding((LinearLayout) rootView, messageText);
    }
}
