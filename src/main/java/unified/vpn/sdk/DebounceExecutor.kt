/*
 * Keeps a pending batch under the instance lock and runs the latest given action on the executor
 * once the latest given delay has passed. For example, a at 0 ms and b at 50 ms with a 100 ms
 * delay give one batch, merge(merge(null, a), b), run at 150 ms.
 */
package unified.vpn.sdk

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Values that arrive within the delay are merged into one batch, and each new value restarts the
 * delay. The action gets the batch and a completion; the next batch waits for that completion.
 */
class DebounceExecutor<T>(
    private val executor: ScheduledExecutorService,
    private val merge: (T?, T) -> T
) {
    private var pending: T? = null
    private var scheduled: ScheduledFuture<*>? = null
    private var running = false
    private var delayMs = 0L
    private var action: ((T?, () -> Unit) -> Unit)? = null

    @Synchronized
    fun debounce(value: T, delayMs: Long, action: (batch: T?, onCompleted: () -> Unit) -> Unit) {
        pending = merge(pending, value)
        this.delayMs = delayMs
        this.action = action
        // Cancelling with false lets a batch that has already begun run on. While a batch runs,
        // new values only pile up in pending.
        scheduled?.cancel(false)
        if (!running) {
            schedule()
        }
    }

    private fun schedule() {
        scheduled = executor.schedule(::runBatch, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun runBatch() {
        val batch: T?
        val batchAction: (T?, () -> Unit) -> Unit
        synchronized(this) {
            running = true
            batch = pending
            pending = null
            batchAction = action!!
        }
        // The action runs outside the lock so debounce can add values meanwhile. No later batch is
        // scheduled until the action calls onCompleted.
        batchAction(batch) {
            synchronized(this) {
                running = false
                if (pending != null) {
                    schedule()
                }
            }
        }
    }
}
