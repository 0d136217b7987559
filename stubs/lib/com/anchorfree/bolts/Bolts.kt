// The maker's names for the Bolts task library, handed on to com.parse.bolts:bolts-tasks.
package com.anchorfree.bolts

typealias Task<T> = bolts.Task<T>
typealias Continuation<T, R> = bolts.Continuation<T, R>
typealias CancellationToken = bolts.CancellationToken
typealias CancellationTokenSource = bolts.CancellationTokenSource
typealias TaskCompletionSource<T> = bolts.TaskCompletionSource<T>
