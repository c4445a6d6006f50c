/*
 * Gives callers typed final fields for the child views of the list_item_card layout, so they skip
 * repeated lookups. inflate builds the view tree from the layout and hands it to bind. bind finds
 * each child by id and calls the private constructor only after every lookup has returned a view,
 * so a binding object never holds a null view. A layout without one of the required ids makes bind
 * throw NullPointerException naming that id. A root that is not a MaterialCardView makes it throw
 * ClassCastException.
 */
package view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBindings;

import com.sydatro.app.R;

public final class ListItemCardBinding {
    /**
     * Private and reached through getRoot; it is the same view object that was passed to bind,
     * narrowed to MaterialCardView.
     */
    @NonNull
    private final MaterialCardView root;

    @NonNull
    public final TextView codeText;

    @NonNull
    public final LinearLayout headerRow;

    @NonNull
    public final MaterialButton detailsButton;

    @NonNull
    public final TextView amountText;

    @NonNull
    public final LinearLayout footerRow;

    @NonNull
    public final ImageView statusIcon;

    @NonNull
    public final ImageButton shareButton;

    @NonNull
    public final TextView noteText;

    @NonNull
    public final ImageView avatarImage;

    @NonNull
    public final View divider;

    @NonNull
    public final TextView timeText;

    @NonNull
    public final MaterialButton approveButton;

    @NonNull
    public final MaterialButton rejectButton;

    /**
     * A second MaterialCardView that sits below the root. It is never the root itself, because
     * findChildViewById searches only beneath the view it is given.
     */
    @NonNull
    public final MaterialCardView innerCard;

    @NonNull
    public final TextView typeText;

    @NonNull
    public final TextView nameText;

    @NonNull
    public final ImageButton deleteButton;

    @NonNull
    public final Barrier topBarrier;

    @NonNull
    public final TextView countText;

    @NonNull
    public final ImageButton editButton;

    @NonNull
    public final ImageView arrowIcon;

    @NonNull
    public final TextView dateText;

    @NonNull
    public final Barrier bottomBarrier;

    /**
     * Private, so bind is the only way to build one, and bind has null-checked every argument
     * first. Parameters are positional and many share a type (eight TextViews, three
     * MaterialButtons, three ImageButtons, three ImageViews), so two swapped arguments of one type
     * still compile and silently bind the wrong view.
     */
    private ListItemCardBinding(
            @NonNull MaterialCardView root,
            @NonNull TextView codeText,
            @NonNull LinearLayout headerRow,
            @NonNull MaterialButton detailsButton,
            @NonNull TextView amountText,
            @NonNull LinearLayout footerRow,
            @NonNull ImageView statusIcon,
            @NonNull ImageButton shareButton,
            @NonNull TextView noteText,
            @NonNull ImageView avatarImage,
            @NonNull View divider,
            @NonNull TextView timeText,
            @NonNull MaterialButton approveButton,
            @NonNull MaterialButton rejectButton,
            @NonNull MaterialCardView innerCard,
            @NonNull TextView typeText,
            @NonNull TextView nameText,
            @NonNull ImageButton deleteButton,
            @NonNull Barrier topBarrier,
            @NonNull TextView countText,
            @NonNull ImageButton editButton,
            @NonNull ImageView arrowIcon,
            @NonNull TextView dateText,
            @NonNull Barrier bottomBarrier
    ) {
        this.root = root;
        this.codeText = codeText;
        this.headerRow = headerRow;
        this.detailsButton = detailsButton;
        this.amountText = amountText;
        this.footerRow = footerRow;
        this.statusIcon = statusIcon;
        this.shareButton = shareButton;
        this.noteText = noteText;
        this.avatarImage = avatarImage;
        this.divider = divider;
        this.timeText = timeText;
        this.approveButton = approveButton;
        this.rejectButton = rejectButton;
        this.innerCard = innerCard;
        this.typeText = typeText;
        this.nameText = nameText;
        this.deleteButton = deleteButton;
        this.topBarrier = topBarrier;
        this.countText = countText;
        this.editButton = editButton;
        this.arrowIcon = arrowIcon;
        this.dateText = dateText;
        this.bottomBarrier = bottomBarrier;
    }

    /**
     * Returns the top-level card, which is the view to attach to a container when inflate was
     * called with attachToParent false.
     */
    @NonNull
    public MaterialCardView getRoot() {
        return root;
    }

    /**
     * Always inflates with attachToRoot false and adds the view itself when asked. Passing parent
     * still lets the inflater build layout params suited to that container, so the card keeps its
     * layout_width and layout_height. When attachToParent is true, parent must be non-null,
     * because addView is called on it.
     */
    @NonNull
    public static ListItemCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.list_item_card, parent, false);

        if (attachToParent) {
            parent.addView(root);

        }
        // bind runs after addView, so a missing child throws only after the card has already been
        // added to parent.
        return bind(root);

    }

    /**
     * Lookups run in the fixed order below and stop at the first miss. For example, if both
     * editButton and shareButton are absent, the message names editButton, because its check runs
     * first.
     */
    @NonNull
    public static ListItemCardBinding bind(@NonNull View rootView) {
        // Each required child view is looked up in turn; a missing one breaks out with its id.
        int id;
        // id is assigned before each lookup, not after it, so after a break it holds exactly the
        // id that failed. Moving an assignment below its lookup would report the previous id
        // instead.
        missingId: {
            id = R.id.headerRow;
            // findChildViewById returns null when rootView is not a ViewGroup. In that case this
            // first lookup already fails and headerRow is the id reported.
            LinearLayout headerRow = ViewBindings.findChildViewById(rootView, id);
            if (headerRow == null) {
                break missingId;
            }

            id = R.id.footerRow;
            LinearLayout footerRow = ViewBindings.findChildViewById(rootView, id);
            if (footerRow == null) {
                break missingId;
            }

            id = R.id.topBarrier;
            Barrier topBarrier = ViewBindings.findChildViewById(rootView, id);
            if (topBarrier == null) {
                break missingId;
            }

            id = R.id.bottomBarrier;
            Barrier bottomBarrier = ViewBindings.findChildViewById(rootView, id);
            if (bottomBarrier == null) {
                break missingId;
            }

            id = R.id.editButton;
            ImageButton editButton = ViewBindings.findChildViewById(rootView, id);
            if (editButton == null) {
                break missingId;
            }

            id = R.id.deleteButton;
            ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
            if (deleteButton == null) {
                break missingId;
            }

            id = R.id.approveButton;
            MaterialButton approveButton = ViewBindings.findChildViewById(rootView, id);
            if (approveButton == null) {
                break missingId;
            }

            id = R.id.rejectButton;
            MaterialButton rejectButton = ViewBindings.findChildViewById(rootView, id);
            if (rejectButton == null) {
                break missingId;
            }

            id = R.id.shareButton;
            ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
            if (shareButton == null) {
                break missingId;
            }

            id = R.id.detailsButton;
            MaterialButton detailsButton = ViewBindings.findChildViewById(rootView, id);
            if (detailsButton == null) {
                break missingId;
            }

            id = R.id.innerCard;
            MaterialCardView innerCard = ViewBindings.findChildViewById(rootView, id);
            if (innerCard == null) {
                break missingId;
            }

            id = R.id.divider;
            // Declared as View, so any view class under this id is accepted. Changing the divider's
            // class in the layout never breaks bind.
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = R.id.nameText;
            TextView nameText = ViewBindings.findChildViewById(rootView, id);
            if (nameText == null) {
                break missingId;
            }

            id = R.id.dateText;
            TextView dateText = ViewBindings.findChildViewById(rootView, id);
            if (dateText == null) {
                break missingId;
            }

            id = R.id.avatarImage;
            ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
            if (avatarImage == null) {
                break missingId;
            }

            id = R.id.statusIcon;
            ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
            if (statusIcon == null) {
                break missingId;
            }

            id = R.id.arrowIcon;
            ImageView arrowIcon = ViewBindings.findChildViewById(rootView, id);
            if (arrowIcon == null) {
                break missingId;
            }

            id = R.id.amountText;
            TextView amountText = ViewBindings.findChildViewById(rootView, id);
            if (amountText == null) {
                break missingId;
            }

            id = R.id.typeText;
            TextView typeText = ViewBindings.findChildViewById(rootView, id);
            if (typeText == null) {
                break missingId;
            }

            id = R.id.noteText;
            TextView noteText = ViewBindings.findChildViewById(rootView, id);
            if (noteText == null) {
                break missingId;
            }

            id = R.id.countText;
            TextView countText = ViewBindings.findChildViewById(rootView, id);
            if (countText == null) {
                break missingId;
            }

            id = R.id.codeText;
            TextView codeText = ViewBindings.findChildViewById(rootView, id);
            if (codeText == null) {
                break missingId;
            }

            id = R.id.timeText;
            TextView timeText = ViewBindings.findChildViewById(rootView, id);
            if (timeText == null) {
                break missingId;
            }

            // The root cast comes after all lookups. A root that is not a MaterialCardView throws
            // ClassCastException here only when every child was found. Arguments follow the
            // constructor's parameter order, not the order of the lookups above.
            return new ListItemCardBinding((MaterialCardView) rootView, codeText, headerRow,
                    detailsButton, amountText, footerRow, statusIcon, shareButton, noteText, avatarImage,
                    divider, timeText, approveButton, rejectButton, innerCard, typeText, nameText,
                    deleteButton, topBarrier, countText, editButton, arrowIcon, dateText, bottomBarrier);
        }
        // getResourceName turns the numeric id into its package:type/entry form, so the message
        // names the view as the layout does, not as a number.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown instead of returning null, so no caller ever receives a partly bound object.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
