/*
 * Wraps one object per instance in target, chosen by whichever constructor built it, and
 * implements many unrelated callback, builder and accessor interfaces by casting target to the
 * type each one needs. A method therefore works only on a holder built with a matching target;
 * calling it on any other holder throws ClassCastException. Groups of methods share one target:
 * barcode accessors read a BarcodeParcel, layout bound callbacks read a ListLayoutManager,
 * onSuccess and onFailure complete a BlockingResult, awaitCreation and markCreated move a shared
 * state through PENDING, CREATING and CREATED in that order, and peekId3Metadata scans with a
 * ParsableBytes buffer. The companion lazily builds one shared holder on a background looper and
 * runs callables on a background executor.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import androidx.camera.camera2.compat.quirk.SmallDisplaySizeQuirk
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.UIManagerModule
import expo.modules.imagepicker.CropShape
import expo.modules.imagepicker.ExpoCropImageActivity
import expo.modules.imagepicker.ImagePickerOptions
import expo.modules.imagepicker.MediaType
import java.io.EOFException
import java.io.IOException
import java.io.Serializable
import java.util.Arrays
import java.util.HashMap
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicReference
import kotlin.Pair

open class ComponentHolder : IntentContract, InstallDiagnostics, DescriptorCopyBuilder, ContinueLoadingCallback,
    EventNameResolver, FailureListener, IndexLookup, ValueHolder, AnnotationArgumentVisitor, ChildBoundsCallback,
    InstanceFactory, EventObserver, Releasable, BarcodeSource, SuccessListener {

    /**
     * Assigned exactly once by the constructor that runs and never replaced; its runtime type is
     * the precondition every overriding method relies on when it casts.
     */
    @JvmField
    val target: Any?

    companion object {
        // Null until the first getInstance call creates the shared holder.
        @JvmField
        var instance: ComponentHolder? = null

        @JvmField
        val lock = Any()

        @JvmStatic
        fun getInstance(): ComponentHolder {
            val holder: ComponentHolder
            // The null check, the creation and the read all happen while holding lock, so two
            // threads making the first call concurrently still create only one thread and one
            // holder.
            synchronized(lock) {
                if (instance == null) {
                    // The second argument is the thread priority given to HandlerThread.
                    val thread = HandlerThread("MLHandler", 9)
                    // The thread must be started before its looper is read, because HandlerThread
                    // only provides a looper once the thread runs.
                    thread.start()
                    val looper = thread.looper
                    // Goes through the Looper constructor, so the shared holder's target is a
                    // LooperHandler bound to the new thread.
                    instance = ComponentHolder(looper)
                }
                // Cannot fail here, because instance was set just above while the same lock was
                // held.
                holder = instance!!
            }
            return holder
        }

        @JvmStatic
        fun submit(callable: Callable<*>): PendingTask {
            // The completer's task is returned right away, before the callable has run; the runner
            // executes the callable on the background executor.
            val completer = TaskCompleter()
            val runner = CallableRunner(callable, 0, completer)
            BackgroundExecutor.INSTANCE.execute(runner)
            return completer.task
        }
    }

    // The kind selects which object this holder wraps.
    constructor(kind: Int) {
        // Only 4, 8, 11 and 28 get dedicated targets; every other value, including 0, yields a
        // node provider picked by SDK level. Kind 28 gives the 10-byte buffer that peekId3Metadata
        // casts target to, matching the 10-byte header that method reads first.
        when (kind) {
            4 -> {
                this.target = AtomicReference<Any?>(null)
            }
            8 -> {
                // The cast admits null, so target can be null when no such quirk is registered.
                this.target = CameraQuirks.get().get(SmallDisplaySizeQuirk::class.java) as SmallDisplaySizeQuirk?
            }
            11 -> {
                this.target = TuningParams(5, 1.0f, false, 0)
            }
            28 -> {
                this.target = ParsableBytes(10)
            }
            else -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Receives this while target is still unassigned, because the provider is
                    // built before the assignment finishes.
                    this.target = NodeProviderApi26(this)
                } else {
                    this.target = NodeProviderBase(this)
                }
            }
        }
    }

    constructor(looper: Looper) {
        // Used by getInstance to wrap the looper of the background thread.
        val handler = LooperHandler(looper, 3, false)
        this.target = handler
    }

    constructor(set: Set<*>) {
        // An empty set leaves the map empty.
        this.target = HashMap<Any?, Any?>()
        for (item in set) {
            // Every element must be a SetBinding, otherwise the cast throws.
            val binding = item as SetBinding
            val map = this.target as HashMap<Any?, Any?>
            // Every binding is written under the same key, so after the loop the map holds only
            // the value of the last element iterated.
            map[MappedType::class.java] = binding.value
        }
    }

    constructor(source: SourceConfig, request: RequestSpec) {
        // The request size must be positive; this is checked before the context is built, so a bad
        // request throws without creating anything.
        Checks.checkArgument(request.size > 0)
        val registry = DefaultsRegistry.get()
        this.target = RequestContext(source, request, registry)
        ContextCallback(29, this)
    }

    constructor(view: View) {
        // On API 30 and later the API 30 controller is used and its view field is also set; older
        // releases get the base controller. The window constructor builds its keyboard controller
        // through this constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = KeyboardControllerApi30(0, view)
            controller.view = view
            this.target = controller
        } else {
            this.target = KeyboardControllerBase(0, view)
        }
    }

    constructor(owner: CreationOwner) {
        // The owner argument is not stored; the state starts as PENDING, which awaitCreation moves
        // to CREATING and markCreated then moves to CREATED.
        this.target = AtomicStates.of(CreationState.PENDING)
    }

    constructor(scope: LookupScope?, lookup: IndexLookup?) {
        // The scope is ignored; indexOf delegates to the lookup stored here.
        this.target = lookup
    }

    constructor(value: Any?) {
        this.target = value
    }

    constructor(window: Window, view: View) {
        // The keyboard controller is a separate holder built from the view, then passed to
        // whichever insets controller is chosen below.
        val keyboardController = ComponentHolder(view)
        val sdk = Build.VERSION.SDK_INT
        // Checks run from the newest SDK down, so the first match wins; for example SDK 33 is
        // below 35 but at least 30, so it gets the API 30 controller.
        if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            this.target = InsetsControllerApi35(window, keyboardController)
        } else if (sdk >= Build.VERSION_CODES.R) {
            this.target = InsetsControllerApi30(window, keyboardController)
        } else if (sdk >= Build.VERSION_CODES.O) {
            this.target = InsetsControllerApi26(window, keyboardController)
        } else {
            this.target = InsetsControllerBase(window, keyboardController)
        }
    }

    override fun getValueType(): Int {
        return (this.target as BarcodeParcel).valueType
    }

    override fun getWifi(): WifiInfo? {
        // A missing wifi part yields null; otherwise its ssid, password and encryption type are
        // copied into a new WifiInfo.
        val wifi = (this.target as BarcodeParcel).wifi
        if (wifi != null) {
            return WifiInfo(wifi.ssid, wifi.password, wifi.encryptionType, 3)
        }
        return null
    }

    /**
     * Every descriptor setter ignores its argument and returns this, so chained calls succeed;
     * build returns target unchanged, so none of these calls affect the built descriptor.
     */
    override fun setOwner(owner: OwnerDescriptor): DescriptorCopyBuilder {
        return this
    }

    override fun setVisibility(visibility: VisibilityValue): DescriptorCopyBuilder {
        return this
    }

    override fun setSignatureChange(): DescriptorCopyBuilder {
        return this
    }

    override fun onContinueLoadingRequested(source: LoadableSource) {
        // The source must be a ChildPeriod or the cast throws; the request is forwarded with the
        // merged period, not the child, so the outer callback only ever sees the merged period.
        source as ChildPeriod
        val period = this.target as MergedPeriod
        period.callback.onContinueLoadingRequested(period)
    }

    /**
     * Class literal arguments are ignored.
     */
    override fun visitClassLiteral(name: IdentifierName?, value: ClassLiteralValue?) {}

    override fun visitArray(name: IdentifierName): AnnotationArrayVisitor? {
        val text = name.asText()
        // Both "data" and "filePartClassNames" get a collector in mode 0, "strings" gets mode 1,
        // and any other name returns null, so that array is not visited.
        if ("data" != text && "filePartClassNames" != text) {
            if ("strings" == text) {
                return MetadataArrayCollector(this, 1)
            }
            return null
        }
        return MetadataArrayCollector(this, 0)
    }

    override fun getParentEnd(): Int {
        val manager = this.target as ListLayoutManager
        // The lowest position children may reach; for example a height of 1000 with bottom padding
        // 24 gives 976.
        return manager.height - manager.getPaddingBottom()
    }

    override fun setSubstitution(substitution: SubstitutionInput?): DescriptorCopyBuilder {
        return this
    }

    override fun getSms(): SmsInfo? {
        // A missing sms part yields null; otherwise the message and phone number are copied.
        val sms = (this.target as BarcodeParcel).sms
        if (sms != null) {
            return SmsInfo(sms.message, sms.phoneNumber)
        }
        return null
    }

    override fun onSuccess(bitmap: Bitmap?) {
        val result = this.target as BlockingResult
        val latch: CountDownLatch = result.latch
        // A nonzero count means no result has been stored yet. The value is stored before
        // countDown, so a thread released by the latch sees it. A second completion, whether
        // through onSuccess or onFailure, fails instead of overwriting.
        if (latch.count != 0L) {
            result.result = bitmap
            latch.countDown()
            return
        }
        Failures.failResult("Result has already been set!")
    }

    override fun visitEnum(name: IdentifierName?, enumClass: ClassIdentifier?, entry: IdentifierName?) {}

    override fun onEventStarted(event: Any?) {
        // Only casts the event and target; a value of the wrong type throws ClassCastException,
        // and nothing else happens.
        event as EventRecord
        this.target as EventSink
    }

    override fun setPreserveSource(): DescriptorCopyBuilder {
        return this
    }

    override fun setReturnType(type: TypeValue): DescriptorCopyBuilder {
        return this
    }

    override fun setHiddenForResolution(): DescriptorCopyBuilder {
        return this
    }

    override fun setModality(modality: ModalityValue): DescriptorCopyBuilder {
        return this
    }

    override fun getContactInfo(): ContactInfo? {
        // Returns null when the barcode has no contact part. Null phone, email or address arrays
        // become empty lists and null elements inside them are skipped; for example phones [p,
        // null, q] yields two PhoneInfo entries. The name stays null when the contact has no name
        // part.
        val contact = (this.target as BarcodeParcel).contactInfo
        var name: PersonName? = null
        if (contact != null) {
            val nameParcel = contact.name
            if (nameParcel != null) {
                val formattedName = nameParcel.formattedName
                val firstName = nameParcel.firstName
                val lastName = nameParcel.lastName
                name = PersonName(formattedName, firstName, lastName)
            }
            val organization = contact.organization
            val title = contact.title
            val phoneParcels = contact.phones
            val phones = ArrayList<PhoneInfo>()
            if (phoneParcels != null) {
                for (index in phoneParcels.indices) {
                    val phoneParcel = phoneParcels[index]
                    if (phoneParcel != null) {
                        val number = phoneParcel.number
                        val type = phoneParcel.type
                        phones.add(PhoneInfo(number, type))
                    }
                }
            }
            val emailParcels = contact.emails
            // This counter is used only by the address loop; the phone and email loops use their
            // own index, so it is still 0 when the address loop starts.
            var i = 0
            val emails = ArrayList<EmailInfo>()
            if (emailParcels != null) {
                for (index in emailParcels.indices) {
                    val emailParcel = emailParcels[index]
                    if (emailParcel != null) {
                        val address = emailParcel.address
                        val subject = emailParcel.subject
                        val body = emailParcel.body
                        emails.add(EmailInfo(address, subject, body))
                    }
                }
            }
            val urlArray = contact.urls
            // Arrays.asList gives a fixed-size list view over the urls array rather than a new
            // list, so adding to it fails.
            val urls: List<String?> = if (urlArray != null) Arrays.asList(*urlArray) else ArrayList()
            val addressParcels = contact.addresses
            val addresses = ArrayList<AddressInfo>()
            if (addressParcels != null) {
                while (i < addressParcels.size) {
                    val addressParcel = addressParcels[i]
                    if (addressParcel != null) {
                        val lines = addressParcel.lines
                        addresses.add(AddressInfo(lines))
                    }
                    i++
                }
            }
            return ContactInfo(name, organization, title, phones, emails, urls, addresses)
        }
        return null
    }

    override fun visitAnnotation(classId: ClassIdentifier?, name: IdentifierName?): AnnotationArgumentVisitor? {
        // Nested annotation arguments are not visited.
        return null
    }

    override fun setName(name: IdentifierName): DescriptorCopyBuilder {
        return this
    }

    override fun getChildAt(index: Int): View? {
        // Delegates to the layout manager, which returns null for an index with no child.
        return (this.target as ListLayoutManager).getChildAt(index)
    }

    override fun getChildEnd(view: View): Int {
        val layoutParams = view.layoutParams as InsetLayoutParams
        // The child's lower edge including its decoration inset and margin; for example bottom
        // 200, inset 8 and margin 4 give 212.
        return view.bottom + layoutParams.decorInsets.bottom + layoutParams.bottomMargin
    }

    override fun setDropOriginal(): DescriptorCopyBuilder {
        return this
    }

    open fun applyOffset(source: PositionSource): PositionSource {
        // Fixed positions are returned unchanged; any other position is wrapped with the negated
        // offset, so an offset of 5 gives OffsetPosition(-5, source).
        if (source is FixedPosition) {
            return source
        }
        return OffsetPosition(-(this.target as OffsetProvider).offset(), source)
    }

    open fun awaitCreation(continuation: StepContinuation): Any? {
        val frame: CreationContinuation
        // The high bit of label marks a frame being resumed; it is cleared and the frame reused,
        // otherwise a fresh frame wraps the caller's continuation.
        if (continuation is CreationContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label = continuation.label - Int.MIN_VALUE
            frame = continuation
        } else {
            frame = CreationContinuation(this, continuation)
        }
        val result = frame.result
        val label = frame.label
        if (label == 0) {
            ResultChecks.throwOnFailure(result)
            throw NullPointerException()
        }
        if (label == 1) {
            ResultChecks.throwOnFailure(result)
            // Requires the state to be PENDING; if creation has already started or finished, the
            // swap fails and an exception is thrown, so creation can begin only once.
            if (!(this.target as AtomicStateRef).compareAndSet(CreationState.PENDING, CreationState.CREATING)) {
                throw NullPointerException()
            }
            return Unit
        }
        // Any label other than 0 or 1 means the frame was resumed out of order.
        Failures.failState("call to 'resume' before 'invoke' with coroutine")
        return null
    }

    open fun createNodeInfo(virtualViewId: Int): NodeInfoWrapper? {
        // The default provider exposes no nodes; subclasses may override this.
        return null
    }

    override fun setValueParameters(parameters: List<*>): DescriptorCopyBuilder {
        return this
    }

    open fun findFocusedNode(focus: Int): NodeInfoWrapper? {
        // The default provider reports no focused node.
        return null
    }

    override fun getPhone(): PhoneInfo? {
        // A missing phone part yields null; otherwise its number and type are copied.
        val phone = (this.target as BarcodeParcel).phone
        if (phone != null) {
            return PhoneInfo(phone.number, phone.type)
        }
        return null
    }

    override fun build(): BuiltDescriptor {
        return this.target as PlaceholderDescriptor
    }

    override fun visitEnd() {}

    open fun onChildPrepared() {
        val period = this.target as MergedPeriod
        // Each prepared child decrements the shared counter; only the call that brings it to zero
        // goes on, so the rest of this method runs once, after the last child.
        if (--period.pendingPrepareCount > 0) {
            return
        }
        val children = period.children
        // The first pass only counts groups so the array can be sized exactly. The second pass
        // copies them in child order; for example children with 2 and 3 groups give an array of 5,
        // the first child's groups at 0 and 1 and the second's at 2 through 4.
        var total = 0
        for (child in children) {
            child.assertPrepared()
            total += child.trackGroups.length
        }
        val groups = arrayOfNulls<TrackGroupItem>(total)
        var groupIndex = 0
        for (child in children) {
            child.assertPrepared()
            val length = child.trackGroups.length
            var j = 0
            while (j < length) {
                child.assertPrepared()
                groups[groupIndex] = child.trackGroups.get(j)
                j++
                groupIndex++
            }
        }
        period.trackGroups = TrackGroupList(groups)
        // The callback is notified only after trackGroups has been set, so it can read the
        // combined list.
        period.callback.onPrepared(period)
    }

    override fun createIntent(context: HostActivity, input: Serializable): Intent? {
        // Input must be a CropInput or the cast throws.
        val cropInput = input as CropInput
        val intent = Intent(context, ExpoCropImageActivity::class.java)
        val outputUri = CropFiles.toUri(cropInput.outputFile, context)
        val sourceUri = Uri.parse(cropInput.sourceUri)
        val sourcePair = Pair("CROP_IMAGE_EXTRA_SOURCE", sourceUri)
        // Options start from defaults and only the fields set below are changed.
        val options = CropOptions(null, null, 0.0f, 0.0f, 0.0f, null, null, false, false, false, false, false, false, 0, 0.0f,
            false, 0, 0, 0.0f, 0, 0.0f, 0.0f, 0.0f, 0, 0, 0.0f, 0, 0, 0, 0, 0, 0, 0, 0, false, false, 0.0f, 0, null,
            -1, -1, 63)
        options.outputCompressFormat = cropInput.compressFormat
        val pickerOptions: ImagePickerOptions = cropInput.options
        // Quality is scaled from the picker's 0 to 1 range and truncated to an int; for example
        // 0.5 gives 50.
        options.outputCompressQuality = (pickerOptions.quality * 100.0).toInt()
        options.customOutputUri = outputUri
        val aspect = pickerOptions.aspect
        if (aspect != null) {
            // Aspect values are truncated to ints. Setting an aspect also fixes the ratio and
            // removes the initial window padding.
            val aspectX = (aspect.first as Number).toInt()
            val aspectY = (aspect.second as Number).toInt()
            options.aspectRatioX = aspectX
            options.aspectRatioY = aspectY
            options.fixAspectRatio = true
            options.initialCropWindowPaddingRatio = 0.0f
        }
        val shape = pickerOptions.shape
        val cropShape: CropShapeKind
        // Only RECTANGLE and OVAL map to a crop shape; any other shape reports no match and no
        // intent is returned.
        when (shape) {
            CropShape.RECTANGLE -> cropShape = CropShapeKind.RECTANGLE
            CropShape.OVAL -> cropShape = CropShapeKind.OVAL
            else -> {
                Unreachable.noMatch()
                return null
            }
        }
        options.cropShape = cropShape
        // The source URI and the options travel together in one bundle under a single extra.
        intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", Bundles.bundleOf(sourcePair, Pair("CROP_IMAGE_EXTRA_OPTIONS", options)))
        return intent
    }

    open fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
        // The default provider handles no actions.
        return false
    }

    override fun onFailure(e: Exception) {
        val result = this.target as BlockingResult
        // The cause is wrapped in ExecutionException before storing. The same once-only latch rule
        // as in onSuccess applies, so a failure after a result, or after another failure, fails
        // instead.
        val error = ExecutionException(e)
        val latch: CountDownLatch = result.latch
        if (latch.count != 0L) {
            result.error = error
            latch.countDown()
            return
        }
        Failures.failResult("Result has already been set!")
    }

    override fun getRawValue(): String? {
        // The raw value is returned unchanged, null included.
        return (this.target as BarcodeParcel).rawValue
    }

    override fun parseResult(input: Serializable, resultCode: Int, intent: Intent?): Any? {
        val cropInput = input as CropInput
        // Every code other than RESULT_OK and RESULT_CANCELED is reported as a failure.
        if (resultCode == Activity.RESULT_CANCELED) {
            return CropCancelled.INSTANCE
        }
        if (resultCode == 204 || resultCode != Activity.RESULT_OK) {
            return CropFailed.INSTANCE
        }
        // The context is needed both for the output URI and for the crop task, so when it is
        // missing the call fails before either runs.
        val context: ReactApplicationContext? = (this.target as PickerModule).appContext.b.f()
        if (context != null) {
            val uri = CropFiles.toUri(cropInput.outputFile, context)
            // The crop task runs to completion on the calling thread before the success result is
            // built.
            BlockingCalls.run(CropTaskBlock(cropInput, context, null, 11))
            val type = MediaType.IMAGE
            // The result always holds one image entry pointing at the crop output file.
            val list = Lists.of(Pair(type, uri))
            return CropSucceeded(list)
        }
        ContextErrors.fail("React Application Context is null")
        return null
    }

    open fun markCreated() {
        // Expects the CREATING state left by awaitCreation; the state is set to CREATED even when
        // the check then throws.
        if ((this.target as AtomicStateRef).getAndSet(CreationState.CREATED) != CreationState.CREATING) {
            throw NullPointerException()
        }
    }

    override fun getFormat(): Int {
        // The format code is returned as stored in the parcel.
        return (this.target as BarcodeParcel).format
    }

    override fun getUrl(): UrlInfo? {
        // A missing url part yields null; otherwise only the link is copied.
        val url = (this.target as BarcodeParcel).url
        if (url != null) {
            return UrlInfo(url.link, 3)
        }
        return null
    }

    override fun getChildStart(view: View): Int {
        val layoutParams = view.layoutParams as InsetLayoutParams
        // Mirrors getChildEnd: the top edge minus the decoration inset and the top margin.
        return view.top - layoutParams.decorInsets.top - layoutParams.topMargin
    }

    // Scans for ID3 tags, sliding one byte at a time up to maxScanBytes when no tag header is found.
    @Throws(IOException::class)
    open fun peekId3Metadata(input: ExtractorSource, framePredicate: FramePredicate?, maxScanBytes: Int): Id3Metadata? {
        // The 10-byte buffer from the kind-28 constructor; it grows to 20 bytes after the first
        // miss.
        val buffer = this.target as ParsableBytes
        var peekedId3Bytes = 0
        var metadata: Id3Metadata? = null
        while (true) {
            var attempt = 0
            while (true) {
                // The window always spans 10 bytes starting at attempt % 10. Each slide peeks one
                // new byte into the window's last slot; for example attempt 3 reads bytes 3 to 12
                // with the new byte at 12. Every tenth slide the 9 bytes at 10 to 18 move down to
                // 0 to 8 and the new byte lands at 9.
                var offset = attempt % 10
                var frameHeaderSize = 10
                val start: Int
                if (offset == 0) {
                    if (attempt != 0) {
                        val data = buffer.data
                        System.arraycopy(data, 10, data, 0, 9)
                    }
                    start = 0
                } else {
                    start = offset
                }
                val readLength: Int
                if (attempt == 0) {
                    // The first read of each header search fills the whole window; later slides
                    // add only one byte.
                    readLength = 10
                } else {
                    readLength = 1
                }
                try {
                    val data = buffer.data
                    offset += 10
                    input.peekFully(data, offset - readLength, readLength)
                } catch (e: EOFException) {
                    // Resetting and then advancing by peekedId3Bytes leaves the peek position just
                    // past the whole tags counted so far, relative to the current read position.
                    // The same restore happens on every exit below.
                    input.resetPeekPosition()
                    input.advancePeekPosition(peekedId3Bytes)
                    return metadata
                }
                buffer.setPosition(start)
                buffer.setLimit(offset)
                // Guards the three-byte read that follows.
                if (buffer.bytesLeft() < 3) {
                    Failures.failArgument(Messages.formatRange(buffer.position, buffer.limit, "position=", ", limit=", StringBuilder()))
                    return null
                }
                val tagId = buffer.readUnsignedInt24()
                // Steps back so the tag header or frame header check below starts at the window
                // start.
                buffer.position -= 3
                // The identifier constant is the same one the header decoder below compares
                // against.
                if (tagId == 4801587) {
                    buffer.skipBytes(3)
                    val majorVersion = buffer.readUnsignedByte()
                    // Any other version is not treated as a tag, so the window keeps sliding.
                    if (majorVersion >= 2 && majorVersion <= 4) {
                        buffer.setPosition(start)
                        val tagStart = buffer.position
                        // Skips to the synch-safe size field, which stores 7 bits per byte; for
                        // example the bytes 00 00 02 01 give 2 * 128 + 1 = 257 frame bytes and a
                        // tagLength of 267.
                        buffer.skipBytes(6)
                        val framesLength = buffer.readSynchSafeInt()
                        val tagLength = framesLength + 10
                        // When the input length is known and the tag would run past its end, the
                        // tag is skipped and scanning stops without reading it.
                        if (input.getLength() != -1L && input.getPeekPosition() + framesLength > input.getLength()) {
                            val inputLength = input.getLength()
                            LogUtil.warn("Id3Peeker",
                                "Skipping ID3 tag with tagLength=$tagLength greater than input length=$inputLength")
                            input.resetPeekPosition()
                            input.advancePeekPosition(peekedId3Bytes)
                            return metadata
                        }
                        // Only the first tag that decodes successfully produces metadata; later
                        // tags are just advanced over, but their bytes are still counted. A tag
                        // that fails to decode leaves metadata null, so the next tag found is
                        // decoded instead.
                        if (metadata == null) {
                            val tagBytes = ByteArray(tagLength)
                            // The 10 header bytes come from the window and the frame bytes are
                            // peeked right after them, so tagBytes holds the whole tag.
                            System.arraycopy(buffer.data, tagStart, tagBytes, 0, 10)
                            input.peekFully(tagBytes, 10, framesLength)
                            val entries = ArrayList<Id3Entry>()
                            val tagData = ParsableBytes(tagLength, tagBytes)
                            val tagHeader: Id3TagHeader? = run decodeHeader@{
                                // Each failing check below logs a warning and gives a null header
                                // instead of throwing.
                                if (tagData.bytesLeft() < 10) {
                                    LogUtil.warn("Id3Decoder", "Data too short to be an ID3 tag")
                                    return@decodeHeader null
                                }
                                val headerId = tagData.readUnsignedInt24()
                                if (headerId == 4801587) {
                                    var version = tagData.readUnsignedByte()
                                    if (version >= 2 && version <= 4) {
                                        tagData.skipBytes(1)
                                        val flags = tagData.readUnsignedByte()
                                        var framesSize = tagData.readSynchSafeInt()
                                        if (version == 2) {
                                            // Version 2 with this flag set is rejected.
                                            if ((flags and 0x40) != 0) {
                                                LogUtil.warn("Id3Decoder",
                                                    "Skipped ID3 tag with majorVersion=2 and undefined compression scheme")
                                                return@decodeHeader null
                                            }
                                        } else if (version == 3) {
                                            if ((flags and 0x40) != 0) {
                                                // Version 3 stores the extended header size without
                                                // counting its own 4-byte size field, so framesSize
                                                // drops by size plus 4; for example 1000 with a size
                                                // of 6 becomes 990.
                                                val extendedHeaderSize = tagData.readInt()
                                                tagData.skipBytes(extendedHeaderSize)
                                                framesSize -= extendedHeaderSize + 4
                                            }
                                        } else if (version == 4) {
                                            if ((flags and 0x40) != 0) {
                                                // Version 4 stores a synch-safe size that includes
                                                // its own 4 bytes, so only size minus 4 bytes are
                                                // skipped and framesSize drops by size.
                                                val extendedHeaderSize = tagData.readSynchSafeInt()
                                                tagData.skipBytes(extendedHeaderSize - 4)
                                                framesSize -= extendedHeaderSize
                                            }
                                            if ((flags and 0x10) != 0) {
                                                // The footer flag removes 10 more bytes from the
                                                // frame area.
                                                framesSize -= 10
                                            }
                                            version = 4
                                        }
                                        // The header-level unsynchronization flag counts only
                                        // below version 4.
                                        val unsynchronized = version < 4 && (flags and 0x80) != 0
                                        Id3TagHeader(version, unsynchronized, framesSize)
                                    } else {
                                        WarnFormat.appendAndWarn(StringBuilder(),
                                            "Skipped ID3 tag with unsupported majorVersion=", version,
                                            "Id3Decoder")
                                        null
                                    }
                                } else {
                                    LogUtil.warn("Id3Decoder",
                                        "Unexpected first three bytes of ID3 tag header: 0x"
                                            .plus(String.format("%06X", headerId)))
                                    null
                                }
                            }
                            if (tagHeader != null) {
                                metadata = run decodeFrames@{
                                    val version = tagHeader.majorVersion
                                    val framesStart = tagData.position
                                    if (version == 2) {
                                        // Version 2 frames have 6-byte headers; the other versions
                                        // keep the 10 set at the top of each attempt.
                                        frameHeaderSize = 6
                                    }
                                    val unsynchronized = tagHeader.isUnsynchronized
                                    var framesSize = tagHeader.framesSize
                                    if (unsynchronized) {
                                        // Undoing unsynchronization can shorten the data, so the
                                        // returned size replaces framesSize.
                                        framesSize = Id3Frames.removeUnsynchronization(framesSize, tagData)
                                    }
                                    // The limit stops frame decoding at the end of the tag body,
                                    // so padding or following data is not read as frames.
                                    tagData.setLimit(framesStart + framesSize)
                                    val useUnsignedFrameSize: Boolean
                                    if (!Id3Frames.validateFrames(tagData, version, frameHeaderSize, false)) {
                                        // Validation first runs with the default frame size
                                        // reading; only version 4 gets a second try with the
                                        // alternative reading, and that choice is then used for
                                        // every frame.
                                        if (version != 4 || !Id3Frames.validateFrames(tagData, 4, frameHeaderSize, true)) {
                                            WarnFormat.appendAndWarn(StringBuilder(),
                                                "Failed to validate ID3 tag with majorVersion=", version, "Id3Decoder")
                                            return@decodeFrames null
                                        }
                                        useUnsignedFrameSize = true
                                    } else {
                                        useUnsignedFrameSize = false
                                    }
                                    // Decoding continues while a full frame header remains; frames
                                    // that decode to null are skipped.
                                    while (tagData.bytesLeft() >= frameHeaderSize) {
                                        val entry = Id3Frames.decodeFrame(version, tagData, useUnsignedFrameSize, framePredicate)
                                        if (entry != null) {
                                            entries.add(entry)
                                        }
                                    }
                                    Id3Metadata(entries)
                                }
                            } else {
                                metadata = null
                            }
                        } else {
                            // Tags after the first decoded one are skipped without being read.
                            input.advancePeekPosition(framesLength)
                        }
                        peekedId3Bytes += tagLength
                        // Leaves the inner loop so the next search restarts at attempt 0 with a
                        // full 10-byte read right after this tag.
                        break
                    }
                } else if (MpegHeaders.frameSize(buffer.readHeaderInt()) != -1) {
                    input.resetPeekPosition()
                    input.advancePeekPosition(peekedId3Bytes)
                    return metadata
                }
                if (attempt == 0) {
                    // Makes room for the sliding window described above.
                    buffer.ensureCapacity(20)
                }
                // attempt counts one-byte slides; once it exceeds maxScanBytes without finding a
                // tag or frame header, scanning stops. With maxScanBytes 0, the first miss ends
                // the scan.
                if (++attempt > maxScanBytes) {
                    input.resetPeekPosition()
                    input.advancePeekPosition(peekedId3Bytes)
                    return metadata
                }
            }
        }
    }

    override fun setKind(kind: Int): DescriptorCopyBuilder {
        // A kind of 0 throws; every other value is accepted and ignored.
        if (kind == 0) {
            throw NullPointerException()
        }
        return this
    }

    override fun getRawBytes(): ByteArray? {
        // The raw bytes are returned as stored, null included.
        return (this.target as BarcodeParcel).rawBytes
    }

    override fun release() {}

    override fun indexOf(item: Any?): Int {
        // The item must be a KeyedItem; the lookup is done on its entry's key, not on the item
        // itself.
        val keyed = item as KeyedItem
        return (this.target as IndexLookup).indexOf(keyed.entry.key())
    }

    override fun getCornerPoints(): Array<Point>? {
        // This holder never reports corner points.
        return null
    }

    override fun visit(name: IdentifierName, value: Any?) {
        val reader = this.target as MetadataHeaderReader
        val text = name.asText()
        if ("version" == text) {
            // A "version" value is kept only when it is an IntArray; any other value leaves the
            // field unchanged.
            if (value is IntArray) {
                reader.version = value
                return
            }
        } else if ("multifileClassName" == text) {
            // A non-string value clears the name to null. Names other than these two are ignored.
            reader.multifileClassName = if (value is String) value else null
        }
    }

    override fun setDispatchReceiver(receiver: ReceiverParameter?): DescriptorCopyBuilder {
        return this
    }

    override fun provide(): Any? {
        // Returns target as it is, whatever constructor set it.
        return this.target
    }

    override fun setCopyOverrides(): DescriptorCopyBuilder {
        return this
    }

    override fun getEmail(): EmailInfo? {
        // A missing email part yields null; otherwise its address, subject and body are copied.
        val email = (this.target as BarcodeParcel).email
        if (email == null) {
            return null
        }
        return EmailInfo(email.address, email.subject, email.body)
    }

    override fun onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun getGeoPoint(): GeoPointInfo? {
        // A missing geo point yields null; otherwise latitude and longitude are copied.
        val geoPoint = (this.target as BarcodeParcel).geoPoint
        if (geoPoint != null) {
            return GeoPointInfo(geoPoint.lat, geoPoint.lng)
        }
        return null
    }

    override fun getDriverLicense(): LicenseInfo? {
        // A missing license part yields null; otherwise every field is copied in the order the
        // constructor takes.
        val license = (this.target as BarcodeParcel).driverLicense
        if (license != null) {
            return LicenseInfo(license.documentType, license.firstName, license.middleName, license.lastName,
                license.gender, license.addressStreet, license.addressCity, license.addressState, license.addressZip)
        }
        return null
    }

    override fun onEventUpdated(event: Any?) {
        event as EventRecord
        this.target as EventSink
    }

    override fun resolveCustomEventName(eventName: String): String? {
        // Delegates name resolution to the UI manager module stored in target.
        return (this.target as UIManagerModule).resolveCustomDirectEventName(eventName)
    }

    override fun onResultReceived(code: Int, data: Any?) {
        val message: String
        // Each known ProfileInstaller result constant is mapped to its own name for the log line.
        when (code) {
            ProfileInstaller.RESULT_INSTALL_SUCCESS -> message = "RESULT_INSTALL_SUCCESS"
            ProfileInstaller.RESULT_ALREADY_INSTALLED -> message = "RESULT_ALREADY_INSTALLED"
            ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> message = "RESULT_UNSUPPORTED_ART_VERSION"
            ProfileInstaller.RESULT_NOT_WRITABLE -> message = "RESULT_NOT_WRITABLE"
            ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> message = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> message = "RESULT_BASELINE_PROFILE_NOT_FOUND"
            ProfileInstaller.RESULT_IO_EXCEPTION -> message = "RESULT_IO_EXCEPTION"
            ProfileInstaller.RESULT_PARSE_EXCEPTION -> message = "RESULT_PARSE_EXCEPTION"
            ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> message = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> message = "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> message = ""
        }
        // A missing profile, an IO error and a parse error are logged as errors with data as the
        // throwable. Unknown codes log an empty message. The code is forwarded to the receiver in
        // every case.
        if (code != ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND && code != ProfileInstaller.RESULT_IO_EXCEPTION
            && code != ProfileInstaller.RESULT_PARSE_EXCEPTION) {
            Log.d("ProfileInstaller", message)
        } else {
            Log.e("ProfileInstaller", message, data as Throwable?)
        }
        (this.target as ProfileInstallReceiver).setResultCode(code)
    }

    override fun getParentStart(): Int {
        // Children may start at the top padding; together with getParentEnd this gives the
        // vertical bounds children are measured against.
        return (this.target as ListLayoutManager).getPaddingTop()
    }

    override fun onEventEnded(event: Any?) {
        event as EventRecord
        this.target as EventSink
    }

    override fun getBoundingBox(): Rect? {
        // This holder never reports a bounding box.
        return null
    }

    override fun setHiddenToOvercomeClash(): DescriptorCopyBuilder {
        return this
    }

    override fun getDisplayValue(): String? {
        // The display value is returned unchanged, null included.
        return (this.target as BarcodeParcel).displayValue
    }

    override fun setOriginal(): DescriptorCopyBuilder {
        return this
    }

    override fun getCalendarEvent(): CalendarEventInfo? {
        val event = (this.target as BarcodeParcel).calendarEvent
        if (event != null) {
            // Only whether start or end is present is used; each present one becomes
            // DateHolder(11), and its own fields are not read.
            return CalendarEventInfo(event.summary, event.description, event.location,
                if (event.start == null) null else DateHolder(11), if (event.end != null) DateHolder(11) else null, 3)
        }
        return null
    }

    override fun create(): Any {
        // target must be an AppContextHolder whose application is an Application; otherwise the
        // cast throws.
        val application = (this.target as AppContextHolder).application as Application
        return AppComponent(application)
    }
}
