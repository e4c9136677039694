/*
 * Checks the many roles ComponentHolder takes on depending on what it wraps: a provider, a
 * builder, a visitor, a callback forwarder, a log-and-forward receiver and an event sink. Each
 * test builds its own holder around one target and checks either what the holder returns or what
 * it leaves in that target. A few tests pass an Int instead, and that value decides which object
 * is found in holder.target.
 */
package unnamed

import android.content.BroadcastReceiver
import android.util.Log
import androidx.profileinstaller.ProfileInstallReceiver
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.UIManagerModule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class RolesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun setBindingsBecomeAMapByType() {
        // A set of SetBinding values is turned into a map from MappedType's class to each value.
        assertEquals(mapOf(MappedType::class.java to "x"), ComponentHolder(setOf(SetBinding("x"))).provide())
    }

    @Test
    fun requestContextNeedsAPositiveSize() {
        val source = SourceConfig()
        // A RequestSpec of size 0 is rejected. Size 3 is accepted, and the result bundles the
        // source, the request and the registry's defaults.
        assertThrows(IllegalArgumentException::class.java) { ComponentHolder(source, RequestSpec(0)) }
        val request = RequestSpec(3)
        assertEquals(RequestContext(source, request, DefaultsRegistry.get()), ComponentHolder(source, request).provide())
    }

    @Test
    fun indexOfLooksUpTheEntryKey() {
        val lookup = object : IndexLookup {
            override fun indexOf(item: Any?) = listOf("a", "b").indexOf(item)
        }
        // The item's key, b, is looked up in the list, giving index 1.
        assertEquals(1, ComponentHolder(LookupScope(), lookup).indexOf(KeyedItem { "b" }))
    }

    @Test
    fun descriptorBuilderGivesItsPlaceholder() {
        val descriptor = PlaceholderDescriptor()
        val holder = ComponentHolder(descriptor)
        // Each setter returns the holder for chaining, and build hands back the placeholder
        // descriptor itself.
        val built = holder.setOwner(OwnerDescriptor()).setName(IdentifierName("f")).setKind(1).setReturnType(TypeValue())
            .setValueParameters(listOf<Any>()).setOriginal().build()
        assertSame(descriptor, built)
        // After build, any further setter call throws NullPointerException.
        assertThrows(NullPointerException::class.java) { holder.setKind(0) }
    }

    @Test
    fun metadataVisitorReadsTheHeader() {
        val reader = MetadataHeaderReader()
        val holder = ComponentHolder(reader)
        holder.visit(IdentifierName("version"), intArrayOf(1, 9))
        // A version given as a String is ignored, so the int array stays.
        holder.visit(IdentifierName("version"), "2.0")
        assertArrayEquals(intArrayOf(1, 9), reader.version)
        holder.visit(IdentifierName("multifileClassName"), "FacadeKt")
        assertEquals("FacadeKt", reader.multifileClassName)
        // A class name that is not a String clears the field to null.
        holder.visit(IdentifierName("multifileClassName"), 3)
        assertNull(reader.multifileClassName)

        for ((name, values) in listOf("filePartClassNames" to arrayOf("d1", "d2"), "strings" to arrayOf("s1"))) {
            // filePartClassNames collects into reader.data and strings collects into
            // reader.strings; the non-String 7 is dropped.
            val collector = holder.visitArray(IdentifierName(name))!!
            values.forEach(collector::visit)
            collector.visit(7)
            collector.visitEnd()
        }
        assertArrayEquals(arrayOf("d1", "d2"), reader.data)
        assertArrayEquals(arrayOf("s1"), reader.strings)
        // Names without a collector get a null visitor.
        assertNull(holder.visitArray(IdentifierName("other")))
    }

    @Test
    fun mergedPeriodPreparesOnceAllChildrenAre() {
        val prepared = ArrayList<MergedPeriod>()
        val continued = ArrayList<MergedPeriod>()
        val callback = object : MergedPeriod.Callback {
            override fun onContinueLoadingRequested(period: MergedPeriod) { continued.add(period) }
            override fun onPrepared(period: MergedPeriod) { prepared.add(period) }
        }
        val groups = Array(5) { TrackGroupItem() }
        val children = listOf(ChildPeriod(), ChildPeriod())
        children[0].trackGroups = TrackGroupList(arrayOf(groups[0], groups[1]))
        children[1].trackGroups = TrackGroupList(arrayOf(groups[2], groups[3], groups[4]))
        val period = MergedPeriod(callback, children)
        // Each onChildPrepared call counts one child, and onPrepared fires only once every child
        // has called back.
        val holder = ComponentHolder(period)

        holder.onChildPrepared()
        assertEquals(listOf<MergedPeriod>(), prepared)
        holder.onChildPrepared()
        assertEquals(listOf(period), prepared)
        // The merged track groups are the children's groups in child order: 2 + 3 groups give
        // indices 0 to 4.
        assertEquals(groups.toList(), (0 until 5).map { period.trackGroups!!.get(it) })
        // A child's request to keep loading is passed up along with the merged period.
        holder.onContinueLoadingRequested(children[0])
        assertEquals(listOf(period), continued)

        val unprepared = MergedPeriod(callback, listOf(ChildPeriod()))
        // A child with no track groups makes the merge throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { ComponentHolder(unprepared).onChildPrepared() }
    }

    @Test
    fun profileInstallResultsAreLoggedAndForwarded() {
        val receiver = ProfileInstallReceiver()
        // A pending result must be attached so that the receiver can take result codes.
        receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 2, true, false, null, 0, 0))
        val holder = ComponentHolder(receiver)
        val error = IOException("disk")
        // Clears earlier logs so that only this test's lines are compared.
        ShadowLog.clear()
        // Code 1 is logged at debug level as RESULT_INSTALL_SUCCESS and set as the result code.
        holder.onResultReceived(1, null)
        assertEquals(1, receiver.resultCode)
        // Code 7 with an exception is logged at error level with that exception attached.
        holder.onResultReceived(7, error)
        // An unknown code, 99, logs an empty debug message but is still set as the result code.
        holder.onResultReceived(99, null)
        assertEquals(99, receiver.resultCode)
        holder.onProfileCompressed()
        val logs = ShadowLog.getLogsForTag("ProfileInstaller").map { Triple(it.type, it.msg, it.throwable) }
        assertEquals(listOf(Triple(Log.DEBUG, "RESULT_INSTALL_SUCCESS", null), Triple(Log.ERROR, "RESULT_IO_EXCEPTION", error),
            Triple(Log.DEBUG, "", null), Triple(Log.DEBUG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED", null)), logs)
    }

    @Test
    fun eventNamesResolveThroughTheUiManager() {
        val holder = ComponentHolder(UIManagerModule(ReactApplicationContext(app), mapOf("topChange" to "onChange")))
        // A registered name is mapped; an unregistered one comes back unchanged.
        assertEquals("onChange", holder.resolveCustomEventName("topChange"))
        assertEquals("topPress", holder.resolveCustomEventName("topPress"))
    }

    @Test
    fun appComponentIsMadeForTheApplication() {
        assertSame(app, (ComponentHolder(AppContextHolder(app)).create() as AppComponent).application)
    }

    @Test
    fun eventsKindsAndRelease() {
        val holder = ComponentHolder(EventSink())
        holder.onEventStarted(EventRecord())
        holder.onEventUpdated(EventRecord())
        holder.onEventEnded(EventRecord())
        holder.release()
        // A String in place of an EventRecord makes onEventStarted fail with ClassCastException.
        assertThrows(ClassCastException::class.java) { holder.onEventStarted("not a record") }
        // Int 4 yields an empty AtomicReference as the target, and Int 11 yields a TuningParams
        // with these values.
        assertNull((ComponentHolder(4).target as AtomicReference<*>).get())
        assertEquals(TuningParams(5, 1.0f, false, 0), ComponentHolder(11).target)
    }
}
