// Stand-in for the maker's toolkit helper, which no registry serves: only the member the SDK calls.
package com.anchorfree.toolkit.utils

object ObjectHelper {
    @JvmStatic
    fun <T> requireNonNull(value: T?): T = value ?: throw NullPointerException()
}
