/*
 * Sends each reported error to every registered processor inside a single task on the executor.
 * The reporting thread therefore runs no processor code, and processors see each error in the
 * order they were added.
 */
package unified.vpn.sdk

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * Hands each error that the transport (or a network change) reports to every processor, on the
 * executor.
 */
class TransportErrorCollector(private val executor: Executor) {

    fun interface ErrorProcessor {
        fun process(e: VpnException, callback: CompletableCallback?)
    }

    /**
     * Copy-on-write lets processors be added while a delivery is looping. A loop already running
     * keeps the list it started with.
     */
    private val processors = CopyOnWriteArrayList<ErrorProcessor>()

    fun addProcessor(processor: ErrorProcessor) {
        processors.add(processor)
    }

    fun process(e: VpnException, callback: CompletableCallback?) {
        executor.execute {
            for (processor in processors) {
                processor.process(e, callback)
            }
        }
    }
}
