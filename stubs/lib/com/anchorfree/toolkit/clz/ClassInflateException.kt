// Stand-in for the maker's toolkit exception, which no registry serves: thrown when a configured
// class cannot be made.
package com.anchorfree.toolkit.clz

class ClassInflateException(cause: Throwable) : Exception(cause)
