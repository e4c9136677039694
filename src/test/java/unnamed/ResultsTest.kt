/*
 * Checks two pieces driven through ComponentHolder: a BlockingResult that holds exactly one
 * outcome, and a CreationContinuation that moves a shared AtomicStateRef between CreationState
 * values. BlockingResult is filled once by onSuccess or onFailure, a second fill throws, and get
 * blocks until the result is filled. The creation tests drive the continuation by hand, choosing
 * its label and calling resumeWith, then read the state through holder.target.
 */
package unnamed

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class ResultsTest {
    private val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)

    @Test
    fun aWaitingCallerGetsTheFirstBitmap() {
        val result = BlockingResult()
        val holder = ComponentHolder(result)
        var got: Bitmap? = null
        // get blocks on this thread until the main thread calls onSuccess.
        val waiter = Thread { got = result.get() }.apply { start() }
        holder.onSuccess(bitmap)
        // The 5-second timeout keeps a missed wake-up from hanging the run; got would then stay
        // null and the assert would fail.
        waiter.join(5000)
        assertSame(bitmap, got)

        // A second outcome is refused with this message, and get still returns the first bitmap.
        val error = assertThrows(IllegalStateException::class.java) { holder.onFailure(Exception()) }
        assertEquals("Result has already been set!", error.message)
        assertSame(bitmap, result.get())
    }

    @Test
    fun aFailureIsThrownWrappedAndStaysFirst() {
        val result = BlockingResult()
        val holder = ComponentHolder(result)
        val cause = Exception("lost")
        holder.onFailure(cause)
        assertThrows(IllegalStateException::class.java) { holder.onSuccess(bitmap) }
        // A stored failure surfaces from get as an ExecutionException whose cause is the original
        // exception.
        assertSame(cause, assertThrows(ExecutionException::class.java) { result.get() }.cause)
    }

    /**
     * Resumes a fresh continuation frame at a chosen label; StepContinuation { it } returns
     * whatever it is given.
     */
    private fun resume(holder: ComponentHolder, label: Int, result: Any?): Any? {
        val frame = CreationContinuation(holder, StepContinuation { it })
        frame.label = label
        return frame.resumeWith(result)
    }

    @Test
    fun creationMovesFromPendingToCreatingOnce() {
        val holder = ComponentHolder(CreationOwner())
        // Label 1 with Unit moves the state from PENDING to CREATING and returns Unit.
        assertEquals(Unit, resume(holder, 1, Unit))
        assertEquals(CreationState.CREATING, (holder.target as AtomicStateRef).get())
        // A second run from label 1 finds the state no longer PENDING and throws.
        assertThrows(NullPointerException::class.java) { resume(holder, 1, Unit) }
    }

    @Test
    fun creationErrorPaths() {
        val holder = ComponentHolder(CreationOwner())
        val failure = IllegalArgumentException()
        // A Throwable passed as the resume value is rethrown unchanged.
        assertSame(failure, assertThrows(IllegalArgumentException::class.java) { resume(holder, 1, failure) })
        assertThrows(NullPointerException::class.java) { resume(holder, 0, Unit) }
        // Label 2 is refused with the standard coroutine message.
        val error = assertThrows(IllegalStateException::class.java) { resume(holder, 2, Unit) }
        assertEquals("call to 'resume' before 'invoke' with coroutine", error.message)
        assertThrows(NullPointerException::class.java) {
            holder.awaitCreation(StepContinuation { it })
        }
        // None of the failed paths moved the state away from PENDING.
        assertEquals(CreationState.PENDING, (holder.target as AtomicStateRef).get())
    }

    @Test
    fun markCreatedSetsCreatedAndThrowsUnlessCreating() {
        val creating = ComponentHolder(CreationOwner())
        resume(creating, 1, Unit)
        creating.markCreated()
        assertEquals(CreationState.CREATED, (creating.target as AtomicStateRef).get())

        val pending = ComponentHolder(CreationOwner())
        // The state is still written as CREATED even though the call from PENDING throws.
        assertThrows(NullPointerException::class.java) { pending.markCreated() }
        assertEquals(CreationState.CREATED, (pending.target as AtomicStateRef).get())
    }
}
