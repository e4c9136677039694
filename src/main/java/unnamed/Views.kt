/*
 * Collects view-side helpers. NodeProviderBase forwards the accessibility framework's node, focus
 * and action calls to a ComponentHolder and unwraps the NodeInfoWrapper values it returns. The
 * keyboard and insets controller classes only carry their kind, view, window or holder.
 * CameraQuirks loads the device's camera quirks once, and QuirkSet finds one by type. The
 * PositionSource types give a position that is either fixed or offset from another source, read
 * afresh at each call.
 */
package unnamed

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import androidx.camera.camera2.compat.quirk.SmallDisplaySizeQuirk

// Answers the framework's node, focus and action calls through the holder.
open class NodeProviderBase(@JvmField val holder: ComponentHolder) : AccessibilityNodeProvider() {
    /**
     * A null wrapper, or a wrapper around null, gives the framework null for that virtual view.
     */
    override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo? =
        holder.createNodeInfo(virtualViewId)?.info

    override fun findFocus(focus: Int): AccessibilityNodeInfo? = holder.findFocusedNode(focus)?.info

    override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean =
        holder.performAction(virtualViewId, action, arguments)
}

class NodeProviderApi26(holder: ComponentHolder) : NodeProviderBase(holder)

class NodeInfoWrapper(@JvmField val info: AccessibilityNodeInfo?)

open class KeyboardControllerBase(@JvmField val kind: Int, @JvmField var view: View)

class KeyboardControllerApi30(kind: Int, view: View) : KeyboardControllerBase(kind, view)

open class InsetsControllerBase(@JvmField val window: Window, @JvmField val keyboardController: ComponentHolder)

class InsetsControllerApi26(window: Window, keyboardController: ComponentHolder) : InsetsControllerBase(window, keyboardController)

class InsetsControllerApi30(window: Window, keyboardController: ComponentHolder) : InsetsControllerBase(window, keyboardController)

class InsetsControllerApi35(window: Window, keyboardController: ComponentHolder) : InsetsControllerBase(window, keyboardController)

// Lays out nothing itself: its children are placed by whoever owns it.
open class ListLayoutManager(context: Context) : ViewGroup(context) {
    /**
     * Empty, so this class positions none of its children.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {}
}

class InsetLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    /**
     * Starts as an all-zero Rect, one per layout params object.
     */
    @JvmField
    val decorInsets = Rect()
}

object CameraQuirks {
    // The device's quirks, loaded on first use.
    @JvmStatic
    val cachedQuirks: QuirkSet by lazy {
        // Holds SmallDisplaySizeQuirk when its load check passes, otherwise nothing. Thanks to
        // lazy, this runs once and is synchronized by default.
        QuirkSet(if (SmallDisplaySizeQuirk.load()) listOf(SmallDisplaySizeQuirk()) else emptyList())
    }

    @JvmStatic
    fun get() = cachedQuirks
}

class QuirkSet(private val quirks: List<Any>) {
    /**
     * Returns the first quirk that is an instance of the type, subclasses included, or null when
     * none matches.
     */
    fun <T> get(type: Class<T>): T? = quirks.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }
}

fun interface PositionSource {
    fun position(): Int
}

class FixedPosition(private val position: Int) : PositionSource {
    override fun position() = position
}

class OffsetPosition(private val offset: Int, private val source: PositionSource) : PositionSource {
    /**
     * Reads the source on every call, so the result follows it: FixedPosition(5) with offset 3
     * gives 8, and sources can be chained.
     */
    override fun position() = source.position() + offset
}

fun interface OffsetProvider {
    fun offset(): Int
}
