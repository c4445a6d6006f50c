/*
 * Exercises DrawableUtils under Robolectric with native graphics, so drawables are actually
 * rendered and pixels can be read back. combineDrawablesWithSize is checked through the bounds its
 * top layer gets once the stack is laid out. tintDrawable is checked by drawn pixels and by
 * whether a change to the result still reaches the drawable it came from. Cases that depend on the
 * platform level change the static Build.VERSION.SDK_INT through reflection, and an @After hook
 * puts the level back.
 */
package app.drawable

import android.R.attr.state_checked
import android.R.attr.state_pressed
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ColorStateListDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Build
import android.view.Gravity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawableUtilsTest {
    /**
     * Captured before any test changes it, because SDK_INT is static and a changed value would
     * leak into later tests.
     */
    private val sdk = Build.VERSION.SDK_INT

    @After
    fun restoreSdk() = setSdk(sdk)

    private fun setSdk(level: Int) =
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)

    /**
     * A shape with only an intrinsic size, used where the content does not matter.
     */
    private fun shape(w: Int, h: Int) = ShapeDrawable().apply { intrinsicWidth = w; intrinsicHeight = h }

    /**
     * The assertion ensures that resource density leaves the intrinsic size at the bitmap's pixel
     * size, which the expected rectangles assume.
     */
    private fun bitmap(w: Int, h: Int) = BitmapDrawable(
        RuntimeEnvironment.getApplication().resources,
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888),
    ).also { assertEquals(w, it.intrinsicWidth) }

    /** Lays the combination out in the bottom layer's size; gives the top layer's bounds. */
    private fun topBounds(bottom: Drawable, top: Drawable, w: Int = -1, h: Int = -1): Rect {
        // Both layers are given, so the result is a two-layer stack with the bottom drawable
        // first.
        val layers = DrawableUtils.combineDrawablesWithSize(bottom, top, w, h) as LayerDrawable
        assertSame(bottom, layers.getDrawable(0))
        assertSame(top, layers.getDrawable(1))
        assertEquals(Gravity.CENTER, layers.getLayerGravity(1))
        // Layer bounds are computed only when the stack's own bounds are set, so the top layer's
        // bounds are read after this call.
        layers.setBounds(0, 0, bottom.intrinsicWidth, bottom.intrinsicHeight)
        return layers.getDrawable(1).bounds
    }

    private fun pixel(d: Drawable): Int {
        // Pixel (1, 1) lies inside a 4 x 4 fill, away from the edges.
        val out = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, 4, 4)
        d.draw(Canvas(out))
        return out.getPixel(1, 1)
    }

    @Test
    fun combineDrawablesCentresTheTopLayerShrunkToFitKeepingItsAspectRatio() {
        val bottom = shape(100, 100)
        val top = bitmap(40, 20)
        // When one side is null, the other drawable is returned itself, not wrapped.
        assertSame(top, DrawableUtils.combineDrawables(null, top))
        assertSame(bottom, DrawableUtils.combineDrawables(bottom, null))
        // Fits: its own size, centred.
        assertEquals(Rect(30, 40, 70, 60), topBounds(bottom, top))
        // Too wide, too tall: shrunk to the bottom's width or height.
        assertEquals(Rect(0, 25, 100, 75), topBounds(bottom, bitmap(200, 100)))
        // A 60 x 120 top layer is scaled by 100/120 to 50 x 100, and centring gives left (100 -
        // 50) / 2 = 25.
        assertEquals(Rect(25, 0, 75, 100), topBounds(bottom, shape(60, 120)))
        // No intrinsic size: the bottom's size.
        assertEquals(Rect(0, 0, 100, 100), topBounds(bottom, ColorDrawable(Color.RED)))
        // An explicit size, shrunk the same way when too large.
        assertEquals(Rect(45, 40, 55, 60), topBounds(bottom, top, 10, 20))
        // An explicit 400 x 200 size is scaled by 0.25 to 100 x 50, so top is (100 - 50) / 2 = 25.
        assertEquals(Rect(0, 25, 100, 75), topBounds(bottom, top, 400, 200))
        // Drawn: the top layer over the bottom one.
        assertEquals(Color.RED, pixel(DrawableUtils.combineDrawables(ColorDrawable(Color.BLUE), ColorDrawable(Color.RED))))
    }

    @Test
    fun tintDrawableTintsAMutatedCopyWithTheGivenMode() {
        val green = ColorStateList.valueOf(Color.GREEN)
        // Opaque mid gray.
        val gray = ColorDrawable(0xFF808080.toInt())
        assertNull(DrawableUtils.tintDrawable(null, green, PorterDuff.Mode.MULTIPLY))
        // No tint: the same drawable, still sharing its state.
        val shared = gray.constantState!!.newDrawable() as ColorDrawable
        // Without a tint the same instance comes back unmutated, so it still shares its state with
        // gray; this is checked further down.
        assertSame(shared, DrawableUtils.tintDrawable(shared, null, PorterDuff.Mode.MULTIPLY))

        // With a mode: tinted and mutated (a change no longer reaches its sibling), the mode used by the tint.
        val multiplied = DrawableUtils.tintDrawable(
            gray.constantState!!.newDrawable(), green, PorterDuff.Mode.MULTIPLY) as ColorDrawable
        // MULTIPLY takes each channel's product over 255: green 0xFF times gray 0x80 gives 0x80,
        // and red and blue give 0, so the result is 0xFF008000.
        assertEquals(0xFF008000.toInt(), pixel(multiplied))
        multiplied.color = Color.WHITE
        // gray keeps its colour, so the tinted copy was mutated away from the shared state.
        assertEquals(0xFF808080.toInt(), gray.color)

        // Without a mode: tinted and mutated, the default mode (SRC_IN) kept.
        val plain = DrawableUtils.tintDrawable(gray.constantState!!.newDrawable(), green, null) as ColorDrawable
        // SRC_IN draws the tint colour with the drawable's alpha; gray is opaque, so the result is
        // pure green.
        assertEquals(Color.GREEN, pixel(plain))
        plain.color = Color.BLACK
        assertEquals(0xFF808080.toInt(), gray.color)
        // shared was never mutated, so setting its colour changes gray too.
        shared.color = Color.BLUE
        assertEquals(Color.BLUE, gray.color)
    }

    @Test
    fun addCheckedStateKeepsFillsOrGrowsACopy() {
        val present = intArrayOf(state_pressed, state_checked)
        // An array that already holds state_checked is returned as is.
        assertSame(present, DrawableUtils.addCheckedState(present))
        // A zero entry counts as a free slot: the first one is filled in a copy, and the input
        // stays unchanged.
        val withFreeSlot = intArrayOf(5, 0, 0)
        assertArrayEquals(intArrayOf(5, state_checked, 0), DrawableUtils.addCheckedState(withFreeSlot))
        assertArrayEquals(intArrayOf(5, 0, 0), withFreeSlot)
        val full = intArrayOf(5)
        // With no free slot, the copy is one element longer, with state_checked appended.
        assertArrayEquals(intArrayOf(5, state_checked), DrawableUtils.addCheckedState(full))
        assertArrayEquals(intArrayOf(5), full)
        assertArrayEquals(intArrayOf(state_checked), DrawableUtils.addCheckedState(IntArray(0)))
    }

    @Test
    fun colorStateListOfColourDrawablesOnly() {
        // A plain colour drawable yields a list whose default is that colour.
        assertEquals(Color.RED, DrawableUtils.getDrawableColorStateList(ColorDrawable(Color.RED))!!.defaultColor)
        val list = ColorStateList(arrayOf(intArrayOf(state_checked), intArrayOf()), intArrayOf(Color.RED, Color.BLUE))
        val listDrawable = ColorStateListDrawable(list)
        // A ColorStateListDrawable hands back its own list instance.
        assertSame(list, DrawableUtils.getDrawableColorStateList(listDrawable))
        assertNull(DrawableUtils.getDrawableColorStateList(shape(1, 1)))
        assertNull(DrawableUtils.getDrawableColorStateList(null))
        // Level 28 is below the one that added ColorStateListDrawable, so the same drawable now
        // yields null.
        setSdk(28)
        assertNull(DrawableUtils.getDrawableColorStateList(listDrawable))
    }

    @Test
    fun outlinePathPerSdkLevel() {
        val convex = Path().apply { addRect(0f, 0f, 10f, 10f, Path.Direction.CW) }
        // An arrow shape notched inward at (5, 3), so it is not convex.
        val concave = Path().apply {
            moveTo(0f, 0f); lineTo(10f, 0f); lineTo(10f, 10f); lineTo(5f, 3f); lineTo(0f, 10f); close()
        }
        // Sets the level, then applies the path; true when the outline ends up non-empty.
        fun outlined(level: Int, path: Path) =
            Outline().also { setSdk(level); DrawableUtils.setOutlinePath(it, path) }.isEmpty.not()
        // From level 29 up, any path is accepted, concave or not.
        assertTrue(outlined(35, concave))
        assertTrue(outlined(30, convex))
        assertTrue(outlined(29, convex))
        assertTrue(outlined(28, convex))
        // Before 29 a path that is not convex leaves the outline empty.
        assertFalse(outlined(28, concave))
    }

    @Test
    fun tintFilterUsesTheColourForTheDrawablesState() {
        val tint = ColorStateList(arrayOf(intArrayOf(state_checked)), intArrayOf(Color.RED))
        val drawable = shape(1, 1)
        // A missing tint or a missing mode gives no filter.
        assertNull(DrawableUtils.createTintFilter(drawable, null, PorterDuff.Mode.SRC_IN))
        assertNull(DrawableUtils.createTintFilter(drawable, tint, null))
        drawable.state = intArrayOf(state_checked)
        // The drawable's checked state picks the list's red entry, with the given mode.
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN),
            DrawableUtils.createTintFilter(drawable, tint, PorterDuff.Mode.SRC_IN))
        // No matching state: transparent.
        drawable.state = intArrayOf(state_pressed)
        // The given mode is still used even when the colour falls back to transparent.
        assertEquals(PorterDuffColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY),
            DrawableUtils.createTintFilter(drawable, tint, PorterDuff.Mode.MULTIPLY))
    }
}
