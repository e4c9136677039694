/*
 * Gathers the value types and callback interfaces the program's components share, most of them
 * marker classes or contracts with no behavior of their own. The few with logic work as follows.
 * Checks.checkArgument throws on a false condition, and DefaultsRegistry has exactly one instance.
 * MetadataArrayCollector gathers an annotation array's strings into the MetadataHeaderReader that
 * its holder targets. ChildPeriod refuses use before its track groups are set, and TrackGroupList
 * exposes a fixed array of groups.
 */
package unnamed

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import java.io.Serializable

// Multibinding map.
class SetBinding(@JvmField val value: Any?)

class MappedType

// Request context.
class SourceConfig

class RequestSpec(@JvmField val size: Int)

object Checks {
    @JvmStatic
    fun checkArgument(condition: Boolean) {
        if (!condition) {
            throw IllegalArgumentException()
        }
    }
}

/**
 * The private constructor and the companion's single instance make get return the same object on
 * every call.
 */
class DefaultsRegistry private constructor() {
    companion object {
        private val shared = DefaultsRegistry()

        @JvmStatic
        fun get() = shared
    }
}

/**
 * A data class whose fields are plain classes, so two contexts are equal only when they share the
 * same source, request and registry objects.
 */
data class RequestContext(val source: SourceConfig, val request: RequestSpec, val registry: DefaultsRegistry)

class ContextCallback(@JvmField val kind: Int, @JvmField val holder: ComponentHolder)

// Index lookup.
class LookupScope

interface IndexLookup {
    fun indexOf(item: Any?): Int
}

class KeyedItem(@JvmField val entry: Entry) {
    fun interface Entry {
        fun key(): Any?
    }
}

// Descriptor copy builder.
interface DescriptorCopyBuilder {
    fun setOwner(owner: OwnerDescriptor): DescriptorCopyBuilder
    fun setModality(modality: ModalityValue): DescriptorCopyBuilder
    fun setVisibility(visibility: VisibilityValue): DescriptorCopyBuilder
    fun setKind(kind: Int): DescriptorCopyBuilder
    fun setCopyOverrides(): DescriptorCopyBuilder
    fun setName(name: IdentifierName): DescriptorCopyBuilder
    fun setValueParameters(parameters: List<*>): DescriptorCopyBuilder
    fun setSubstitution(substitution: SubstitutionInput?): DescriptorCopyBuilder
    fun setSignatureChange(): DescriptorCopyBuilder
    fun setReturnType(type: TypeValue): DescriptorCopyBuilder
    fun setDispatchReceiver(receiver: ReceiverParameter?): DescriptorCopyBuilder
    fun setOriginal(): DescriptorCopyBuilder
    fun setPreserveSource(): DescriptorCopyBuilder
    fun setDropOriginal(): DescriptorCopyBuilder
    fun setHiddenToOvercomeClash(): DescriptorCopyBuilder
    fun setHiddenForResolution(): DescriptorCopyBuilder
    /**
     * Ends a chain of the setters above, each of which returns the builder so calls can be strung
     * together.
     */
    fun build(): BuiltDescriptor
}

class OwnerDescriptor

class VisibilityValue

class SubstitutionInput

class TypeValue

class ModalityValue

/**
 * No equals override, so two names with the same text are not equal; compare asText values
 * instead.
 */
class IdentifierName(private val text: String) {
    fun asText() = text
}

class ReceiverParameter

interface BuiltDescriptor

class PlaceholderDescriptor : BuiltDescriptor

// Metadata visitor.
interface AnnotationArgumentVisitor {
    fun visit(name: IdentifierName, value: Any?)
    fun visitClassLiteral(name: IdentifierName?, value: ClassLiteralValue?)
    fun visitEnum(name: IdentifierName?, enumClass: ClassIdentifier?, entry: IdentifierName?)
    fun visitAnnotation(classId: ClassIdentifier?, name: IdentifierName?): AnnotationArgumentVisitor?
    fun visitArray(name: IdentifierName): AnnotationArrayVisitor?
    fun visitEnd()
}

interface AnnotationArrayVisitor {
    fun visit(value: Any?)
    fun visitEnd()
}

class ClassIdentifier

class ClassLiteralValue

class MetadataHeaderReader {
    /**
     * Each field stays null until something assigns it, for example MetadataArrayCollector at the
     * end of an array.
     */
    @JvmField
    var version: IntArray? = null

    @JvmField
    var multifileClassName: String? = null

    @JvmField
    var data: Array<String>? = null

    @JvmField
    var strings: Array<String>? = null
}

// Collects an array's string elements; at its end kind 0 stores them as the reader's data, kind 1 as
// its strings.
class MetadataArrayCollector(private val holder: ComponentHolder, @JvmField val kind: Int) : AnnotationArrayVisitor {
    private val values = ArrayList<String>()

    override fun visit(value: Any?) {
        // Only strings are kept: visit(1) adds nothing.
        if (value is String) {
            values.add(value)
        }
    }

    override fun visitEnd() {
        // Throws ClassCastException when the holder's target is not a MetadataHeaderReader.
        val reader = holder.target as MetadataHeaderReader
        if (kind == 0) {
            // toTypedArray copies the collected values, so the reader gets an array, empty when no
            // string arrived. A second visitEnd replaces the array.
            reader.data = values.toTypedArray()
        } else {
            reader.strings = values.toTypedArray()
        }
    }
}

// Merged media period.
interface LoadableSource

class ChildPeriod : LoadableSource {
    // Known once the child is prepared.
    lateinit var trackGroups: TrackGroupList

    /**
     * Reading trackGroups before it is set would throw UninitializedPropertyAccessException; this
     * check throws IllegalStateException with a clear message instead.
     */
    fun assertPrepared() = check(::trackGroups.isInitialized) { "Child period is not prepared" }
}

class MergedPeriod(@JvmField val callback: Callback, @JvmField val children: List<ChildPeriod>) : LoadableSource {
    /**
     * Starts at the number of children, so a period with no children starts at zero.
     */
    @JvmField
    var pendingPrepareCount = children.size

    /**
     * Null until a merged list of track groups is assigned.
     */
    @JvmField
    var trackGroups: TrackGroupList? = null

    interface Callback {
        fun onContinueLoadingRequested(period: MergedPeriod)
        fun onPrepared(period: MergedPeriod)
    }
}

class TrackGroupItem

class TrackGroupList(private val groups: Array<TrackGroupItem?>) {
    /**
     * Counts every slot, including null ones; get returns the slot as it is and throws for an
     * index outside 0 until length.
     */
    val length get() = groups.size

    fun get(index: Int) = groups[index]
}

// Profile installer diagnostics.
interface InstallDiagnostics {
    fun onProfileCompressed()
    fun onResultReceived(code: Int, data: Any?)
}

// React event names.
interface EventNameResolver {
    fun resolveCustomEventName(eventName: String): String?
}

// App component.
interface InstanceFactory {
    fun create(): Any
}

class AppContextHolder(@JvmField val application: Application)

class AppComponent(@JvmField val application: Application)

// Events.
interface EventObserver {
    fun onEventStarted(event: Any?)
    fun onEventUpdated(event: Any?)
    fun onEventEnded(event: Any?)
}

class EventRecord

class EventSink

/**
 * A data class, so equality compares all four values.
 */
data class TuningParams(val count: Int, val factor: Float, val enabled: Boolean, val flags: Int)

// The rest of ComponentHolder's roles.
interface IntentContract {
    fun createIntent(context: HostActivity, input: Serializable): Intent?
    fun parseResult(input: Serializable, resultCode: Int, intent: Intent?): Any?
}

interface ContinueLoadingCallback {
    fun onContinueLoadingRequested(source: LoadableSource)
}

interface FailureListener {
    fun onFailure(e: Exception)
}

interface SuccessListener {
    fun onSuccess(bitmap: Bitmap?)
}

interface ValueHolder {
    fun provide(): Any?
}

interface ChildBoundsCallback {
    fun getChildAt(index: Int): View?
    fun getParentStart(): Int
    fun getParentEnd(): Int
    fun getChildStart(view: View): Int
    fun getChildEnd(view: View): Int
}

interface Releasable {
    fun release()
}

interface BarcodeSource {
    fun getBoundingBox(): Rect?
    fun getCornerPoints(): Array<Point>?
    fun getRawValue(): String?
    fun getRawBytes(): ByteArray?
    fun getDisplayValue(): String?
    fun getFormat(): Int
    fun getValueType(): Int
    fun getEmail(): EmailInfo?
    fun getPhone(): PhoneInfo?
    fun getSms(): SmsInfo?
    fun getWifi(): WifiInfo?
    fun getUrl(): UrlInfo?
    fun getGeoPoint(): GeoPointInfo?
    fun getCalendarEvent(): CalendarEventInfo?
    fun getContactInfo(): ContactInfo?
    fun getDriverLicense(): LicenseInfo?
}
