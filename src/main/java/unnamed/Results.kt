/*
 * Supplies blocking and continuation helpers for results. BlockingResult holds callers on a
 * one-count latch, then throws the stored error or returns the stored bitmap. CreationContinuation
 * feeds each result it receives back into ComponentHolder.awaitCreation.
 * ResultChecks.throwOnFailure throws a result that is a Throwable.
 */
package unnamed

import android.graphics.Bitmap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicReference

// Holds the first bitmap or error that arrives; get blocks until one has.
class BlockingResult {
    @JvmField
    val latch = CountDownLatch(1)

    @JvmField
    var result: Bitmap? = null

    @JvmField
    var error: ExecutionException? = null

    /**
     * Blocks until the latch is counted down. When both an error and a bitmap are stored, the
     * error is thrown.
     */
    @Throws(ExecutionException::class, InterruptedException::class)
    fun get(): Bitmap? {
        latch.await()
        error?.let { throw it }
        return result
    }
}

object Failures {
    @JvmStatic
    fun failResult(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun failState(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun failArgument(message: String): Nothing = throw IllegalArgumentException(message)
}

class CreationOwner

enum class CreationState { PENDING, CREATING, CREATED }

class AtomicStateRef(value: Any?) : AtomicReference<Any?>(value)

object AtomicStates {
    @JvmStatic
    fun of(value: Any?) = AtomicStateRef(value)
}

fun interface StepContinuation {
    fun resumeWith(result: Any?): Any?
}

// The frame of ComponentHolder.awaitCreation: resuming it stores the result, marks the frame as
// resumed with the high bit of label and runs the step again.
class CreationContinuation(@JvmField val holder: ComponentHolder, @JvmField val completion: StepContinuation) : StepContinuation {
    @JvmField
    var label = 0

    @JvmField
    var result: Any? = null

    override fun resumeWith(result: Any?): Any? {
        this.result = result
        // Sets the sign bit and keeps the lower bits, so label 2 becomes 0x80000002.
        label = label or Int.MIN_VALUE
        return holder.awaitCreation(this)
    }
}

object ResultChecks {
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        // Any Throwable is thrown as it is; every other value, null included, passes silently.
        if (result is Throwable) {
            throw result
        }
    }
}
