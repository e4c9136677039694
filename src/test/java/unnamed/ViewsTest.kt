/*
 * Checks the objects ComponentHolder picks by Android API level and the layout arithmetic it
 * forwards. setSdk overwrites Build.VERSION.SDK_INT by reflection so that the holder chooses a
 * different class, and restoreSdk sets it back to 35 after every test. Other tests cover an
 * accessibility node provider whose answers come from the holder, a layout manager's bounds, the
 * small-display camera quirk, and an offset applied to positions.
 */
package unnamed

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import androidx.camera.camera2.compat.quirk.SmallDisplaySizeQuirk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * SDK_INT is a static final field, so ReflectionHelpers is needed to change it; only code that
     * reads it after the call sees the new value.
     */
    private fun setSdk(sdk: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    @After
    fun restoreSdk() = setSdk(35)

    @Test
    fun nodeProviderAnswersThroughTheHolder() {
        val node = AccessibilityNodeInfo.obtain()
        val holder = object : ComponentHolder(0) {
            // The provider forwards createAccessibilityNodeInfo to this override and unwraps the
            // node from the wrapper.
            override fun createNodeInfo(virtualViewId: Int) = NodeInfoWrapper(node)
        }
        val provider = holder.target as AccessibilityNodeProvider
        // At the restored level, 35, the provider is the API 26 variant.
        assertTrue(provider is NodeProviderApi26)
        assertSame(node, provider.createAccessibilityNodeInfo(1))
        assertNull(provider.findFocus(AccessibilityNodeInfo.FOCUS_INPUT))
        assertFalse(provider.performAction(1, AccessibilityNodeInfo.ACTION_CLICK, null))
        // Without the override, createNodeInfo gives null, and so does the provider.
        assertNull((ComponentHolder(0).target as AccessibilityNodeProvider).createAccessibilityNodeInfo(1))
    }

    @Test
    fun controllersFollowTheApiLevel() {
        val window = Robolectric.buildActivity(Activity::class.java).create().get().window
        val view = View(context)
        // Expected class per level: 35 gets the Api35 controller, 34 the Api30 one, 29 the Api26
        // one, and 25 the base class.
        val expected = mapOf(35 to InsetsControllerApi35::class, 34 to InsetsControllerApi30::class,
            29 to InsetsControllerApi26::class, 25 to InsetsControllerBase::class)
        for ((sdk, type) in expected) {
            setSdk(sdk)
            val controller = ComponentHolder(window, view).target as InsetsControllerBase
            assertEquals(type, controller::class)
            assertSame(window, controller.window)
            val keyboard = controller.keyboardController.target as KeyboardControllerBase
            // The keyboard controller is the API 30 variant from level 30 up, and at every level
            // it keeps the given view.
            assertEquals(sdk >= 30, keyboard is KeyboardControllerApi30)
            assertSame(view, keyboard.view)
        }
        setSdk(25)
        // At level 25, the node provider falls back to the base class.
        assertEquals(NodeProviderBase::class, ComponentHolder(0).target!!::class)
    }

    @Test
    fun boundsIncludePaddingInsetsAndMargins() {
        val manager = ListLayoutManager(context)
        manager.setPadding(0, 10, 0, 16)
        val child = View(context)
        val params = InsetLayoutParams(100, 50)
        params.decorInsets.set(0, 2, 0, 4)
        params.setMargins(0, 6, 0, 8)
        manager.addView(child, params)
        manager.layout(0, 0, 100, 800)
        child.layout(0, 50, 100, 100)

        val holder = ComponentHolder(manager as Any)
        // The parent start is the top padding, 10; the end is 800 minus the bottom padding of 16,
        // which is 784.
        assertEquals(10, holder.getParentStart())
        assertEquals(784, holder.getParentEnd())
        assertSame(child, holder.getChildAt(0))
        // The child start is its top, 50, minus the decor inset 2 and the margin 6, giving 42. The
        // end is its bottom, 100, plus 4 plus 8, giving 112.
        assertEquals(42, holder.getChildStart(child))
        assertEquals(112, holder.getChildEnd(child))
    }

    @Test
    @Config(qualifiers = "w100dp-h100dp-ldpi")
    fun smallDisplayHasTheQuirk() {
        // A 100 by 100 dp screen at ldpi (0.75 pixels per dp) is 75 by 75 pixels, below the stub's
        // 320 × 240 pixel bound.
        assertTrue(ComponentHolder(8).target is SmallDisplaySizeQuirk)
    }

    @Test
    fun offsetShiftsAllButFixedPositions() {
        val holder = ComponentHolder(OffsetProvider { 30 })
        val fixed = FixedPosition(5)
        assertSame(fixed, holder.applyOffset(fixed))
        // Other positions have the provider's offset subtracted: 100 minus 30 gives 70.
        assertEquals(70, holder.applyOffset(PositionSource { 100 }).position())
    }
}
