/*
 * Binds the main_screen layout, whose root is a DrawerLayout, to typed final fields: text inputs,
 * labels, buttons, cards, row containers, a spinner and a progress bar. inflate creates the tree
 * and passes it to bind. bind looks up each child by id, casts the root partway through, and
 * constructs the object only when every lookup succeeded. The root is stored twice, in the private
 * field returned by getRoot and in the public drawer field, so both name one object. Any missing
 * id ends bind with NullPointerException naming that id's resource name.
 */
package view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBindings;

import com.sydatro.app.R;

public final class MainScreenBinding {
    /**
     * The same object as drawer; bind passes its one cast root for both.
     */
    @NonNull
    private final DrawerLayout rootDrawer;

    /**
     * A public alias of the root, not a child. findChildViewById searches only beneath the root,
     * so the root cannot be found by id and is taken by a cast instead.
     */
    @NonNull
    public final DrawerLayout drawer;

    @NonNull
    public final ImageButton backButton;

    @NonNull
    public final MaterialButton primaryButton;

    @NonNull
    public final EditText nameInput;

    @NonNull
    public final LinearLayout rowThree;

    @NonNull
    public final LinearLayout rowTwo;

    @NonNull
    public final LinearLayout rowOne;

    @NonNull
    public final LinearLayout rowFour;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final ImageButton menuButton;

    @NonNull
    public final LinearLayout rowFive;

    @NonNull
    public final EditText addressInput;

    @NonNull
    public final LinearLayout container;

    @NonNull
    public final ImageView iconImage;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView detailText;

    @NonNull
    public final MaterialCardView secondCard;

    @NonNull
    public final MaterialButton tertiaryButton;

    @NonNull
    public final LinearLayout section;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final FrameLayout frame;

    @NonNull
    public final MaterialCardView firstCard;

    @NonNull
    public final EditText emailInput;

    @NonNull
    public final LinearLayout footer;

    @NonNull
    public final TextView labelFour;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView summaryText;

    @NonNull
    public final EditText phoneInput;

    @NonNull
    public final TextView labelOne;

    @NonNull
    public final MaterialButton secondaryButton;

    @NonNull
    public final Spinner spinner;

    @NonNull
    public final TextView labelTwo;

    @NonNull
    public final TextView labelThree;

    @NonNull
    public final EditText noteInput;

    /**
     * Parameters follow the field declaration order, not the lookup order. With eight
     * LinearLayout, five EditText and nine TextView parameters, two swapped arguments of one type
     * still compile and silently bind the wrong view.
     */
    private MainScreenBinding(
            @NonNull DrawerLayout rootDrawer,
            @NonNull DrawerLayout drawer,
            @NonNull ImageButton backButton,
            @NonNull MaterialButton primaryButton,
            @NonNull EditText nameInput,
            @NonNull LinearLayout rowThree,
            @NonNull LinearLayout rowTwo,
            @NonNull LinearLayout rowOne,
            @NonNull LinearLayout rowFour,
            @NonNull ProgressBar progressBar,
            @NonNull ImageButton menuButton,
            @NonNull LinearLayout rowFive,
            @NonNull EditText addressInput,
            @NonNull LinearLayout container,
            @NonNull ImageView iconImage,
            @NonNull TextView titleText,
            @NonNull TextView detailText,
            @NonNull MaterialCardView secondCard,
            @NonNull MaterialButton tertiaryButton,
            @NonNull LinearLayout section,
            @NonNull TextView statusText,
            @NonNull FrameLayout frame,
            @NonNull MaterialCardView firstCard,
            @NonNull EditText emailInput,
            @NonNull LinearLayout footer,
            @NonNull TextView labelFour,
            @NonNull TextView subtitleText,
            @NonNull TextView summaryText,
            @NonNull EditText phoneInput,
            @NonNull TextView labelOne,
            @NonNull MaterialButton secondaryButton,
            @NonNull Spinner spinner,
            @NonNull TextView labelTwo,
            @NonNull TextView labelThree,
            @NonNull EditText noteInput
    ) {
        this.rootDrawer = rootDrawer;
        this.drawer = drawer;
        this.backButton = backButton;
        this.primaryButton = primaryButton;
        this.nameInput = nameInput;
        this.rowThree = rowThree;
        this.rowTwo = rowTwo;
        this.rowOne = rowOne;
        this.rowFour = rowFour;
        this.progressBar = progressBar;
        this.menuButton = menuButton;
        this.rowFive = rowFive;
        this.addressInput = addressInput;
        this.container = container;
        this.iconImage = iconImage;
        this.titleText = titleText;
        this.detailText = detailText;
        this.secondCard = secondCard;
        this.tertiaryButton = tertiaryButton;
        this.section = section;
        this.statusText = statusText;
        this.frame = frame;
        this.firstCard = firstCard;
        this.emailInput = emailInput;
        this.footer = footer;
        this.labelFour = labelFour;
        this.subtitleText = subtitleText;
        this.summaryText = summaryText;
        this.phoneInput = phoneInput;
        this.labelOne = labelOne;
        this.secondaryButton = secondaryButton;
        this.spinner = spinner;
        this.labelTwo = labelTwo;
        this.labelThree = labelThree;
        this.noteInput = noteInput;
    }

    /**
     * Returns the DrawerLayout root. It is the same object as the drawer field, so code may use
     * either one.
     */
    @NonNull
    public DrawerLayout getRoot() {
        return rootDrawer;
    }

    /**
     * With no parent, the inflater has no container to build layout params from, so the root's
     * layout_ attributes are not applied at inflation; attaching is left to the caller.
     */
    @NonNull
    public static MainScreenBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false and adds the root itself only when attachToParent is true.
     * In that case parent must be non-null, because addView is called on it. bind runs after that
     * addView, so a binding failure leaves the view already attached.
     */
    @NonNull
    public static MainScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.main_screen, parent, false);

        if (attachToParent) {
            parent.addView(root);

        }
        return bind(root);

    }

    /**
     * Lookups run in the fixed order below and stop at the first miss. For example, if both
     * emailInput and footer are absent, the message names emailInput, because its check runs
     * first. If rootView is not a ViewGroup, findChildViewById returns null for the first lookup
     * and container is the id reported.
     */
    @NonNull
    public static MainScreenBinding bind(@NonNull View rootView) {
        // Each required child view is looked up in turn; a missing one breaks out with its id.
        int id;
        missingId: {
            id = R.id.container;
            // A view found under this id but of another class fails the assignment with
            // ClassCastException, not with the missing-view message. The same holds for every lookup
            // below.
            LinearLayout container = ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            id = R.id.frame;
            FrameLayout frame = ViewBindings.findChildViewById(rootView, id);
            if (frame == null) {
                break missingId;
            }

            id = R.id.backButton;
            ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.menuButton;
            ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
            if (menuButton == null) {
                break missingId;
            }

            id = R.id.primaryButton;
            MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
            if (primaryButton == null) {
                break missingId;
            }

            id = R.id.secondaryButton;
            MaterialButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
            if (secondaryButton == null) {
                break missingId;
            }

            id = R.id.tertiaryButton;
            MaterialButton tertiaryButton = ViewBindings.findChildViewById(rootView, id);
            if (tertiaryButton == null) {
                break missingId;
            }

            // Two MaterialCardView lookups by distinct ids. The type alone cannot tell them apart,
            // so only the id constant decides which field gets which card.
            id = R.id.firstCard;
            MaterialCardView firstCard = ViewBindings.findChildViewById(rootView, id);
            if (firstCard == null) {
                break missingId;
            }

            id = R.id.secondCard;
            MaterialCardView secondCard = ViewBindings.findChildViewById(rootView, id);
            if (secondCard == null) {
                break missingId;
            }

            id = R.id.nameInput;
            EditText nameInput = ViewBindings.findChildViewById(rootView, id);
            if (nameInput == null) {
                break missingId;
            }

            id = R.id.emailInput;
            EditText emailInput = ViewBindings.findChildViewById(rootView, id);
            if (emailInput == null) {
                break missingId;
            }

            id = R.id.phoneInput;
            EditText phoneInput = ViewBindings.findChildViewById(rootView, id);
            if (phoneInput == null) {
                break missingId;
            }

            id = R.id.addressInput;
            EditText addressInput = ViewBindings.findChildViewById(rootView, id);
            if (addressInput == null) {
                break missingId;
            }

            id = R.id.noteInput;
            EditText noteInput = ViewBindings.findChildViewById(rootView, id);
            if (noteInput == null) {
                break missingId;
            }

            id = R.id.footer;
            LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
            if (footer == null) {
                break missingId;
            }

            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.subtitleText;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = R.id.summaryText;
            TextView summaryText = ViewBindings.findChildViewById(rootView, id);
            if (summaryText == null) {
                break missingId;
            }

            id = R.id.detailText;
            TextView detailText = ViewBindings.findChildViewById(rootView, id);
            if (detailText == null) {
                break missingId;
            }

            // The root is cast here, between lookups, not at the end. A root that is not a
            // DrawerLayout throws ClassCastException only if the nineteen lookups above all found
            // their views; a miss among them throws NullPointerException first. Moving this line
            // changes which exception a broken layout gives.
            DrawerLayout drawer = (DrawerLayout) rootView;

            // The lookups after the cast still search from rootView; the cast result is kept only
            // for the constructor.
            id = R.id.rowOne;
            LinearLayout rowOne = ViewBindings.findChildViewById(rootView, id);
            if (rowOne == null) {
                break missingId;
            }

            id = R.id.rowTwo;
            LinearLayout rowTwo = ViewBindings.findChildViewById(rootView, id);
            if (rowTwo == null) {
                break missingId;
            }

            id = R.id.rowThree;
            LinearLayout rowThree = ViewBindings.findChildViewById(rootView, id);
            if (rowThree == null) {
                break missingId;
            }

            id = R.id.rowFour;
            LinearLayout rowFour = ViewBindings.findChildViewById(rootView, id);
            if (rowFour == null) {
                break missingId;
            }

            id = R.id.rowFive;
            LinearLayout rowFive = ViewBindings.findChildViewById(rootView, id);
            if (rowFive == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.iconImage;
            ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
            if (iconImage == null) {
                break missingId;
            }

            // Any subclass of android.widget.Spinner satisfies this assignment, while any other
            // class under this id throws ClassCastException.
            id = R.id.spinner;
            Spinner spinner = ViewBindings.findChildViewById(rootView, id);
            if (spinner == null) {
                break missingId;
            }

            id = R.id.section;
            LinearLayout section = ViewBindings.findChildViewById(rootView, id);
            if (section == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.labelOne;
            TextView labelOne = ViewBindings.findChildViewById(rootView, id);
            if (labelOne == null) {
                break missingId;
            }

            id = R.id.labelTwo;
            TextView labelTwo = ViewBindings.findChildViewById(rootView, id);
            if (labelTwo == null) {
                break missingId;
            }

            id = R.id.labelThree;
            TextView labelThree = ViewBindings.findChildViewById(rootView, id);
            if (labelThree == null) {
                break missingId;
            }

            id = R.id.labelFour;
            TextView labelFour = ViewBindings.findChildViewById(rootView, id);
            if (labelFour == null) {
                break missingId;
            }

            // drawer is passed twice, once for the private root field and once for the public
            // drawer field. All other arguments are placed by parameter position, so their order
            // must match the constructor exactly, not the lookups above.
            return new MainScreenBinding(drawer, drawer, backButton, primaryButton,
                    nameInput, rowThree, rowTwo, rowOne, rowFour, progressBar, menuButton, rowFive,
                    addressInput, container, iconImage, titleText, detailText, secondCard,
                    tertiaryButton, section, statusText, frame, firstCard, emailInput, footer,
                    labelFour, subtitleText, summaryText, phoneInput, labelOne, secondaryButton, spinner,
                    labelTwo, labelThree, noteInput);
        }
        // getResourceName turns the numeric id into its package:type/entry form, so the message
        // names the first missing view as the layout does.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown instead of returning null, so no caller ever holds a binding with an absent view.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
