/*
 * Runs work off the caller's thread and hands back its outcome. CallableRunner calls a Callable
 * and passes its value or exception to a TaskCompleter. The completer completes its PendingTask
 * once, and a thread can block on PendingTask.await before reading result or exception.
 * BackgroundExecutor supplies daemon threads for such runnables, and LooperHandler posts onto a
 * given Looper.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors

// A Handler on the given looper; async makes the messages it sends asynchronous.
class LooperHandler(looper: Looper, @JvmField val kind: Int, async: Boolean) : Handler(looper, null, async)

// Completes once, with a value or an exception; await blocks until then.
class PendingTask {
    private val done = CountDownLatch(1)

    /**
     * Volatile, so a thread that reads it after await sees the value complete stored.
     */
    @Volatile
    var result: Any? = null
        private set

    @Volatile
    var exception: Exception? = null
        private set

    @Synchronized
    internal fun complete(value: Any?, error: Exception?) {
        // Only the first completion counts; later ones return here. The method is synchronized, so
        // two threads can't both pass this check.
        if (done.count == 0L) {
            return
        }
        result = value
        exception = error
        // Counted down last, so a thread released by await finds result and exception already set.
        done.countDown()
    }

    /**
     * Blocks forever if the task is never completed; returns the task so a read can follow in the
     * same expression.
     */
    fun await(): PendingTask {
        done.await()
        return this
    }
}

class TaskCompleter {
    @JvmField
    val task = PendingTask()

    fun setResult(value: Any?) = task.complete(value, null)

    fun setException(error: Exception) = task.complete(null, error)
}

// Completes the task with what the callable gives, or with the exception it throws.
class CallableRunner(private val callable: Callable<*>, @JvmField val kind: Int, private val completer: TaskCompleter) : Runnable {
    override fun run() {
        try {
            // Only Exception subclasses become the task's exception; an Error thrown by the
            // callable escapes run, and the task stays pending.
            completer.setResult(callable.call())
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}

enum class BackgroundExecutor : Executor {
    INSTANCE;

    /**
     * Daemon threads don't keep the process alive. The cached pool reuses idle threads and starts
     * new ones as needed, all named "background".
     */
    private val pool = Executors.newCachedThreadPool { runnable -> Thread(runnable, "background").apply { isDaemon = true } }

    override fun execute(command: Runnable) = pool.execute(command)
}
