/*
 * Keeps one process-wide map from type to instance. Init fills it from the application context and
 * provide reads it. Provide throws IllegalStateException for any type not stored, which means
 * every type before init.
 */
package unified.vpn.sdk

import android.content.Context
import com.google.gson.Gson

/**
 * Holds the dependencies that the service shares, made from the application context.
 */
class DepsLocator private constructor() {
    private val deps = HashMap<Class<*>, Any>()
    private var context: Context? = null

    @Synchronized
    fun init(context: Context) {
        val appContext = context.applicationContext
        // A second init with the same application context keeps the existing instances; a
        // different context replaces them all.
        if (this.context === appContext) {
            return
        }
        this.context = appContext
        // One observer is stored under three keys, so all three types provide the same instance.
        val connectionObserver = ConnectionObserver(appContext)
        deps[Gson::class.java] = Gson()
        deps[ConnectionObserver::class.java] = connectionObserver
        deps[NetworkTypeSource::class.java] = connectionObserver
        deps[NetworkSource::class.java] = connectionObserver
    }

    @Synchronized
    fun <T> provide(type: Class<T>): T =
        type.cast(deps[type]) ?: throw IllegalStateException("${type.name} is not provided")

    companion object {
        private val instance = DepsLocator()

        @JvmStatic
        fun instance() = instance
    }
}
