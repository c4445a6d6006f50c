package util;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

/**
 * View lookup for the binding classes: finds a view by id below a root view.
 */
public final class ViewLookup {
    private ViewLookup() {
    }

    /**
     * Searches the root's children and their descendants in order and returns the first view with
     * the id, or null. The root itself is not matched, and a root that is no ViewGroup has no
     * children, so it gives null.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup rootViewGroup = (ViewGroup) rootView;
        int childCount = rootViewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = rootViewGroup.getChildAt(i).findViewById(id);
            if (view != null) {
                return (T) view;
            }
        }
        return null;
    }
}
