// Stand-in for androidx.core's Consumer (androidx.core is not on Maven Central).
package androidx.core.util

fun interface Consumer<T> {
    fun accept(t: T)
}
