/*
 * Checks ComponentHolder's two static entry points for work off the main thread. getInstance
 * returns one shared instance wrapping a LooperHandler on its own thread. submit runs a callable
 * and yields a task whose await gives either the finished result or the exception.
 */
package unnamed

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    @Test
    fun getInstanceGivesOneHandlerOnItsOwnThread() {
        val holder = ComponentHolder.getInstance()
        var other: ComponentHolder? = null
        // A call from another thread gets the same instance.
        Thread { other = ComponentHolder.getInstance() }.apply { start() }.join()
        assertSame(holder, other)

        val handler = holder.target as LooperHandler
        assertNotSame(Looper.getMainLooper(), handler.looper)
        var threadName: String? = null
        val ran = CountDownLatch(1)
        // The posted block records the running thread's name and releases the latch.
        handler.post {
            threadName = Thread.currentThread().name
            ran.countDown()
        }
        // Waits at most 5 seconds; on timeout, threadName stays null and the assert fails.
        ran.await(5, TimeUnit.SECONDS)
        assertEquals("MLHandler", threadName)
    }

    @Test
    fun submitRunsTheCallableInTheBackground() {
        val task = ComponentHolder.submit { 6 * 7 }.await()
        assertEquals(42, task.result)
        assertNull(task.exception)
    }

    @Test
    fun submitKeepsTheExceptionThrown() {
        val error = IllegalStateException("no")
        // The thrown exception is captured in the task rather than rethrown by await, and the
        // result stays null.
        val task = ComponentHolder.submit { throw error }.await()
        assertSame(error, task.exception)
        assertNull(task.result)
    }
}
