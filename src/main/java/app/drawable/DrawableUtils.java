/*
 * Static helpers for drawables: stacking one drawable centered inside another, tinting, adding the
 * checked state to a state set, reading a solid color as a ColorStateList, setting outline paths
 * per API level, and building tint filters. The helpers share no state. combineDrawables feeds
 * combineDrawablesWithSize, which resolves missing sizes through the fallback helpers, and
 * tintDrawable delegates to applyTint.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ColorStateListDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Arrays;

public abstract class DrawableUtils {
   public static Drawable combineDrawables(Drawable first, Drawable second) {
      return combineDrawablesWithSize(first, second, -1, -1);
   }

   /**
    * Either argument may be null, in which case the other is returned unchanged, so two nulls give
    * null.
    */
   public static Drawable combineDrawablesWithSize(Drawable first, Drawable second, int width, int height) {
      if (first == null) {
         return second;
      }
      if (second == null) {
         return first;
      }
      // A size of -1 means take the second drawable's intrinsic size, or the first's when the
      // second reports -1.
      if (width == -1) {
         width = getFallbackWidth(first, second);
      }
      if (height == -1) {
         height = getFallbackHeight(first, second);
      }
      // Shrink the top layer to fit inside the bottom layer, keeping its aspect ratio
      if (width > first.getIntrinsicWidth() || height > first.getIntrinsicHeight()) {
         float secondAspectRatio = (float) width / height;
         // Example: first 24x24, second 48x32 gives a ratio of 1.5, which is at least 1, so the
         // top layer becomes 24 wide and 16 high.
         if (secondAspectRatio >= (first.getIntrinsicWidth() / (float)first.getIntrinsicHeight())) {
            width = first.getIntrinsicWidth();
            height = (int)(width / secondAspectRatio);
         } else {
            height = first.getIntrinsicHeight();
            width = (int)(secondAspectRatio * height);
         }
      }
      // Index 0 is the bottom layer drawn at full bounds; only layer 1 is sized and centered.
      LayerDrawable drawable = new LayerDrawable(new Drawable[]{first, second});
      drawable.setLayerSize(1, width, height);
      drawable.setLayerGravity(1, Gravity.CENTER);
      return drawable;
   }

   public static Drawable tintDrawable(Drawable drawable, ColorStateList tint, PorterDuff.Mode tintMode) {
      return applyTint(drawable, tint, tintMode, false);
   }

   private static Drawable applyTint(Drawable drawable, ColorStateList tintList, PorterDuff.Mode tintMode, boolean alwaysMutate) {
      if (drawable == null) {
         return null;
      }
      if (tintList != null) {
         // Mutating keeps the tint from spreading to other drawables that share the same constant
         // state; callers must use the returned object, which may differ from the argument.
         drawable = DrawableCompat.wrap(drawable).mutate();
         DrawableCompat.setTintList(drawable, tintList);
         if (tintMode != null) {
            DrawableCompat.setTintMode(drawable, tintMode);
         }
      } else if (alwaysMutate) {
         drawable.mutate();
      }
      return drawable;
   }

   /**
    * The input array is never modified. {5,0} becomes a copy {5,state_checked}, and {5} grows to
    * {5,state_checked}.
    */
   public static int[] addCheckedState(int[] set) {
      for (int i = 0; i < set.length; i++) {
         int state = set[i];
         if (state == android.R.attr.state_checked) {
            // The state is already checked, so the original array is returned without copying.
            return set;
         }
         if (state == 0) {
            set = set.clone();
            set[i] = android.R.attr.state_checked;
            return set;
         }
      }
      int[] newSet = Arrays.copyOf(set, set.length + 1);
      newSet[set.length] = android.R.attr.state_checked;
      return newSet;
   }

   /**
    * Returns null for any other drawable type, and for ColorStateListDrawable below Android Q.
    */
   public static ColorStateList getDrawableColorStateList(Drawable drawable) {
      if (drawable instanceof ColorDrawable) {
         return ColorStateList.valueOf(((ColorDrawable)drawable).getColor());
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && drawable instanceof ColorStateListDrawable) {
         return ((ColorStateListDrawable)drawable).getColorStateList();
      }
      return null;
   }

   private static int getFallbackHeight(Drawable first, Drawable second) {
      int height = second.getIntrinsicHeight();
      if (height == -1) {
         height = first.getIntrinsicHeight();
      }
      return height;
   }

   private static int getFallbackWidth(Drawable first, Drawable second) {
      int width = second.getIntrinsicWidth();
      if (width == -1) {
         width = first.getIntrinsicWidth();
      }
      return width;
   }

   public static void setOutlinePath(Outline outline, Path path) {
      int buildVersionSdkInt = Build.VERSION.SDK_INT;
      // From R any path is accepted; on Q an IllegalArgumentException from setConvexPath is
      // swallowed and leaves the outline as it was; earlier releases skip non-convex paths before
      // calling it.
      if (buildVersionSdkInt >= Build.VERSION_CODES.R) {
         outline.setPath(path);
      } else if (buildVersionSdkInt >= Build.VERSION_CODES.Q) {
         try {
            outline.setConvexPath(path);
         } catch (IllegalArgumentException e) {
         }
      } else if (path.isConvex()) {
         outline.setConvexPath(path);
      }
   }

   public static PorterDuffColorFilter createTintFilter(Drawable drawable, ColorStateList tintList, PorterDuff.Mode tintMode) {
      if (tintList != null && tintMode != null) {
         // The color is picked for the drawable's current state, defaulting to 0 when the list has
         // no match; without both a list and a mode no filter is built.
         int color = tintList.getColorForState(drawable.getState(), 0);
         return new PorterDuffColorFilter(color, tintMode);
      }
      return null;
   }
}
