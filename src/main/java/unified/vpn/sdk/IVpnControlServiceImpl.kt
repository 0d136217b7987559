/*
 * Exposes the VPN service to other processes as a binder stub, forwarding incoming calls to
 * UnifiedVpn, VpnRouter or UnifiedVpnListener. Most calls are handed to the shared executor.
 * Queries and listener changes block the binder thread on the returned Future through
 * waitForResult. Start, restart, stop and updateConfig return at once and report the outcome
 * through the client's remote callback. Incoming bundles are unwrapped by largeBundleHandler
 * before vpnCredentialsSerializer decodes them, and the outgoing credentials bundle takes the
 * reverse path. Operation calls, loadState, the performance test, crash and reconnection calls run
 * directly on the binder thread.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.RemoteException

import com.anchorfree.toolkit.utils.ObjectHelper

import java.util.Arrays
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

class IVpnControlServiceImpl(
    private val vpnService: UnifiedVpn,
    private val vpnRouter: VpnRouter,
    private val vpnListener: UnifiedVpnListener,
    private val executor: ExecutorService,
    private val logger: Logger,
    private val largeBundleHandler: LargeBundleHandler,
    private val vpnCredentialsSerializer: VpnCredentialsSerializer
) : IVpnControlService.Stub() {

    override fun loadState(initial: Boolean) {
        vpnService.loadState(initial)
    }

    override fun update(connectingNotification: NotificationData) {
        waitForResult(executor.submit {
            vpnService.update(connectingNotification)
        })
    }

    override fun performStartVpnAlwaysOn() {
        waitForResult(executor.submit(vpnService::performStartVpnAlwaysOn))
    }

    override fun restart(extra: Bundle, remoteCallback: IRemoteCompletableCallback) {
        // Adapts the remote callback for vpnService. A RemoteException from a client that has gone
        // away is logged here, so it does not reach the VPN code that reports completion.
        val callback: CompletableCallback = object : CompletableCallback {
            override fun complete() {
                try {
                    remoteCallback.onComplete()
                } catch (e: RemoteException) {
                    logger.error(e)
                }
            }

            override fun error(e: VpnException) {
                try {
                    remoteCallback.onError(ExceptionContainer(e))
                } catch (e1: RemoteException) {
                    logger.error(e1)
                }
            }
        }
        // The large bundle is unwrapped on the binder thread, and only the decoding and restart
        // run on the executor.
        val bundle = largeBundleHandler.receiveLargeBundle(extra)
        executor.execute {
            try {
                // A null bundle or a null decoded session throws a NullPointerException. The catch
                // below turns it into a VpnException and sends it to the client through onError.
                val params = vpnCredentialsSerializer.sessionFromBundle(bundle!!)
                vpnService.restart(params!!, callback)
            } catch (t: Throwable) {
                // Logging and reporting share an inner try, so a client whose onError fails has
                // the failure logged instead of letting it escape the executor task.
                try {
                    logger.error(t)
                    remoteCallback.onError(ExceptionContainer(VpnException.cast(t)))
                } catch (e: RemoteException) {
                    logger.error(e)
                }
            }
        }
    }

    override fun start(extra: Bundle, remoteCallback: IRemoteCompletableCallback) {
        val callback: CompletableCallback = object : CompletableCallback {
            override fun complete() {
                try {
                    remoteCallback.onComplete()
                } catch (e: RemoteException) {
                    logger.error(e)
                }
            }

            override fun error(e: VpnException) {
                try {
                    remoteCallback.onError(ExceptionContainer(e))
                } catch (e1: RemoteException) {
                    logger.error(e1)
                }
            }
        }
        val bundle = largeBundleHandler.receiveLargeBundle(extra)
        executor.execute {
            try {
                val params = vpnCredentialsSerializer.sessionFromBundle(bundle!!)
                vpnService.start(params!!, false, callback)
            } catch (t: Throwable) {
                try {
                    logger.error(t)
                    remoteCallback.onError(ExceptionContainer(VpnException.cast(t)))
                } catch (e: RemoteException) {
                    logger.error(e)
                }
            }
        }
    }

    override fun stop(@TrackingConstants.GprReason reason: String, remoteCallback: IRemoteCompletableCallback?) {
        // Without a remote callback, CompletableCallback.EMPTY is used, so stopVpn always gets a
        // non-null callback. The safe call in the catch below then skips error reporting.
        val callback: CompletableCallback = remoteCallback?.let {
            object : CompletableCallback {
                override fun complete() {
                    try {
                        it.onComplete()
                    } catch (e: RemoteException) {
                        logger.error(e)
                    }
                }

                override fun error(e: VpnException) {
                    try {
                        it.onError(ExceptionContainer(e))
                    } catch (e1: RemoteException) {
                        logger.error(e1)
                    }
                }
            }
        } ?: CompletableCallback.EMPTY
        executor.execute {
            try {
                vpnService.stopVpn(reason, callback, null)
            } catch (t: Throwable) {
                try {
                    logger.error(t)
                    remoteCallback?.onError(ExceptionContainer(VpnException.cast(t)))
                } catch (e: RemoteException) {
                    logger.error(e)
                }
            }
        }
    }

    override fun listenVpnState(stateListener: IRemoteVpnStateListener) {
        // Blocks until the registration task has run. The call returns only once the listener has
        // been handed over, and any failure is rethrown to the caller.
        waitForResult(executor.submit {
            vpnListener.listenVpnState(stateListener)
        })
    }

    override fun listenTraffic(trafficListener: IRemoteTrafficListener) {
        waitForResult(executor.submit {
            vpnListener.listenTraffic(trafficListener)
        })
    }

    override fun listenMessages(messageListener: IRemoteServerMessageListener) {
        waitForResult(executor.submit {
            vpnListener.listenMessages(messageListener)
        })
    }

    override fun listenVpnCallback(vpnCallback: IRemoteVpnDataCallback) {
        waitForResult(executor.submit {
            vpnListener.listenVpnCallback(vpnCallback)
        })
    }

    override fun removeVpnStateListener(stateListener: IRemoteVpnStateListener) {
        waitForResult(executor.submit {
            vpnListener.removeVpnStateListener(stateListener)
        })
    }

    override fun removeTrafficListener(trafficListener: IRemoteTrafficListener) {
        waitForResult(executor.submit {
            vpnListener.removeTrafficListener(trafficListener)
        })
    }

    override fun removeMessageListener(messageListener: IRemoteServerMessageListener) {
        waitForResult(executor.submit {
            vpnListener.removeMessageListener(messageListener)
        })
    }

    override fun removeVpnCallback(vpnCallback: IRemoteVpnDataCallback) {
        waitForResult(executor.submit {
            vpnListener.removeVpnCallback(vpnCallback)
        })
    }

    override fun requestVpnPermission(callback: IRemoteCompletableCallback) {
        waitForResult(executor.submit {
            // The remote callback is passed through unwrapped, so vpnService talks to the client
            // directly.
            vpnService.requestVpnPermission(callback)
        })
    }

    override fun updateConfig(extra: Bundle, callback: IRemoteCompletableCallback) {
        // Unlike start and restart, the raw remote callback goes to vpnService, and decoding
        // failures are reported on that same callback.
        val bundle = largeBundleHandler.receiveLargeBundle(extra)
        executor.execute {
            try {
                val params = vpnCredentialsSerializer.sessionFromBundle(bundle!!)
                vpnService.updateConfig(params!!, callback)
            } catch (t: Throwable) {
                try {
                    logger.error(t)
                    callback.onError(ExceptionContainer(VpnException.cast(t)))
                } catch (e: RemoteException) {
                    logger.error(e)
                }
            }
        }
    }

    override fun resetScannedConnectionsCount() {
        waitForResult(executor.submit(vpnService::resetScannedConnectionsCount))
    }

    /**
     * The getters below require a non-null result through ObjectHelper.requireNonNull after
     * waiting on the executor.
     */
    override fun getState(): VpnState = waitForNotNullResult(executor.submit(
        Callable(vpnService::state)
    ))

    override fun getStartVpnTimestamp(): Long = waitForNotNullResult(executor.submit(
        Callable(vpnService::startVpnTimestamp)
    ))

    override fun getTrafficStats(): TrafficStats = waitForNotNullResult(executor.submit(
        Callable(vpnService::trafficStats)
    ))

    override fun getConnectionStatus(): ConnectionStatus = waitForNotNullResult(executor.submit(
        Callable(vpnService::connectionStatus)
    ))

    override fun getScannedConnectionsCount(fileName: String): Int = waitForNotNullResult(
        executor.submit(Callable { vpnService.getScannedConnectionsCount(fileName) })
    )

    override fun getSessionScannedConnectionsCount(): Int = waitForNotNullResult(
        executor.submit(Callable(vpnService::sessionScannedConnectionsCount))
    )

    override fun getLogDump(): String? = waitForNotNullResult(executor.submit(
        Callable(vpnService::logDump)
    ))

    /**
     * Any failure is reduced to a null return, including a RemoteException raised by
     * waitForResult.
     */
    override fun getLastStartCredentials(): Bundle? {
        return try {
            val future = executor.submit(
                Callable<Bundle> {
                    // Serializes the last start credentials and then passes them through
                    // sendLargeBundle, which mirrors the receiveLargeBundle step used for incoming
                    // bundles.
                    val bundle = vpnCredentialsSerializer.responseToBundle(
                        vpnService.lastStartCredentials
                    )
                    largeBundleHandler.sendLargeBundle(bundle)
                }
            )
            waitForResult(future)
        } catch (e: Throwable) {
            null
        }
    }

    @Throws(RemoteException::class)
    override fun onTransact(
        code: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int
    ): Boolean {
        // Dedicated transaction code that signals a revoke of the VPN
        if (code == IBinder.LAST_CALL_TRANSACTION) {
            // Returns true without writing to the reply parcel, and the generated stub dispatch is
            // skipped for this code.
            vpnService.onRevoke()
            return true
        }
        // All other codes go through the generated stub, which dispatches to the overrides above.
        return super.onTransact(code, data, reply, flags)
    }

    /**
     * Blocks the calling binder thread with no timeout until the executor task finishes.
     */
    private fun <T> waitForResult(submit: Future<T>): T {
        return try {
            submit.get()
        } catch (e: ExecutionException) {
            val cause = e.cause
            if (cause != null) {
                // The underlying cause is logged before it is rethrown or wrapped, so it is
                // recorded on the service side either way.
                logger.error(cause)
            }
            if (cause is RuntimeException) {
                // Runtime exceptions are rethrown unchanged for the binder to handle.
                throw cause
            } else {
                // Checked causes are wrapped in a RemoteException. Its message is built from the
                // ExecutionException's class name, message and stack trace, not from the cause's.
                throw RemoteException(
                    """
                    ${e::class.java.name}[${e.message}]
                    StackTrace:
                    ${Arrays.toString(e.stackTrace)}
                    """.trimIndent()
                )
            }
        } catch (e: InterruptedException) {
            throw RemoteException("Execution was interrupted on the server side")
        }
    }

    /**
     * This call and the ones below run on the binder thread, not on the executor.
     */
    override fun callVoidOperation(opType: Int, params: Bundle) {
        vpnService.callVoidOperation(opType, params)
    }

    override fun callBundleOperation(opType: Int, params: Bundle): Bundle {
        return vpnService.callBundleOperation(opType, params)
    }

    override fun startPerformanceTest(ip: String, config: String) {
        vpnService.startPerformanceTest(ip, config)
    }

    override fun abortPerformanceTest() {
        vpnService.abortPerformanceTest()
    }

    override fun crashVpn() {
        vpnService.crashVpn()
    }

    override fun performReconnection() {
        vpnService.performReconnection()
    }

    override fun bypassSocket(fileDescriptor: ParcelFileDescriptor): Boolean {
        // Reads the raw descriptor number, asks the router to bypass that socket, and then closes
        // this process's ParcelFileDescriptor before returning the router's answer.
        val future = executor.submit(Callable {
            val fd: Int = fileDescriptor.fd
            val protect: Boolean = vpnRouter.bypassSocket(fd)
            fileDescriptor.close()
            protect
        })
        return waitForNotNullResult(future)
    }

    private fun <T> waitForNotNullResult(submit: Future<T>): T {
        return ObjectHelper.requireNonNull(waitForResult(submit))
    }
}
