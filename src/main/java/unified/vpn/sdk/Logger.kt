/*
 * Formats a message, prints it under the logger's tag and appends it to one buffer shared by every
 * logger; getLogDump writes that buffer out. The buffer is guarded by its own lock and holds at
 * most 1000 lines, dropping the oldest first.
 */
package unified.vpn.sdk

import android.util.Log
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Logs through android.util.Log and keeps the latest lines of every logger for getLogDump.
 */
class Logger private constructor(private val tag: String) {

    fun verbose(format: String, vararg args: Any?) = log(Log.VERBOSE, format, args)

    fun debug(format: String, vararg args: Any?) = log(Log.DEBUG, format, args)

    fun info(format: String, vararg args: Any?) = log(Log.INFO, format, args)

    fun warning(format: String, vararg args: Any?) = log(Log.WARN, format, args)

    fun error(format: String, vararg args: Any?) = log(Log.ERROR, format, args)

    /**
     * The stack trace goes in as an argument, not as the format, so a percent sign in it is
     * printed as is.
     */
    fun error(t: Throwable) = log(Log.ERROR, "%s", arrayOf(Log.getStackTraceString(t)))

    private fun log(priority: Int, format: String, args: Array<out Any?>) {
        // Without arguments the format is not parsed, so a message with a bare percent sign does
        // not throw.
        val message = if (args.isEmpty()) format else String.format(Locale.US, format, *args)
        Log.println(priority, tag, message)
        synchronized(recentLines) {
            recentLines.addLast("$tag: $message")
            if (recentLines.size > MAX_LINES) {
                recentLines.removeFirst()
            }
        }
    }

    /**
     * Writes the kept lines to a file in dir; null when the file cannot be written.
     */
    fun getLogDump(dir: File): File? = try {
        // Every call writes the same file name in dir, replacing the previous dump. Any logger's
        // dump holds the lines of all loggers.
        File(dir, "vpn_log_dump.txt").apply {
            writeText(synchronized(recentLines) { recentLines.joinToString("\n") })
        }
    } catch (e: IOException) {
        null
    }

    companion object {
        private const val MAX_LINES = 1000
        private val recentLines = ArrayDeque<String>()

        @JvmStatic
        fun create(tag: String) = Logger(tag)
    }
}
