/*
 * Wraps a scheduled executor so that execute catches and logs any Throwable from its task and the
 * worker goes on. Schedule, submit and every other method go straight to the wrapped executor.
 */
package unified.vpn.sdk

import java.util.concurrent.ScheduledExecutorService

/**
 * The executor as it is, but a task given to execute that fails is logged instead of being lost.
 */
class DelegatedScheduledExecutorService(
    private val executor: ScheduledExecutorService,
    private val logger: Logger
) : ScheduledExecutorService by executor {

    override fun execute(command: Runnable) {
        executor.execute {
            try {
                command.run()
            } catch (t: Throwable) {
                logger.error(t)
            }
        }
    }
}
