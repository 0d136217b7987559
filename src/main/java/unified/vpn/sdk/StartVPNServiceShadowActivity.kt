/*
 * Lets a caller with no activity of its own ask for VPN consent and get the outcome as a task.
 * start returns a finished task when consent already exists. Otherwise it parks a completion
 * source in a static slot and launches this activity, which answers the slot from the system
 * screen's result and then finishes. Only one request waits at a time.
 */
package unified.vpn.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import com.anchorfree.bolts.CancellationToken
import com.anchorfree.bolts.Task
import com.anchorfree.bolts.TaskCompletionSource
import java.util.concurrent.atomic.AtomicReference

/**
 * Invisible activity that shows the system's VPN consent screen and completes the task that
 * start returned: given consent completes it, refused consent faults it.
 */
class StartVPNServiceShadowActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val consentIntent = VpnService.prepare(this)
        if (consentIntent == null) {
            // Consent already exists, so the waiting task completes without any screen being
            // shown.
            finishWith(true)
        } else {
            startActivityForResult(consentIntent, REQUEST_CONSENT)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        finishWith(resultCode == RESULT_OK)
    }

    private fun finishWith(granted: Boolean) {
        // Taking and clearing the slot in one atomic step means each source is completed at most
        // once. A later call finds null and only finishes the activity.
        val source = pending.getAndSet(null)
        if (granted) {
            source?.trySetResult(null)
        } else {
            source?.trySetError(VpnPermissionDeniedException())
        }
        finish()
    }

    companion object {
        private const val REQUEST_CONSENT = 1
        private val pending = AtomicReference<TaskCompletionSource<Void?>?>()

        fun start(context: Context, token: CancellationToken): Task<Void?> {
            if (VpnService.prepare(context) == null) {
                return Task.forResult(null)
            }
            val source = TaskCompletionSource<Void?>()
            // A newer request takes the slot, and the request it replaces ends cancelled.
            pending.getAndSet(source)?.trySetCancelled()
            // Cancelling through the token ends the task but leaves the activity open. Using the
            // try variants means the activity's later answer does not throw.
            token.register { source.trySetCancelled() }
            // The context may be a service or an application, and Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from those.
            context.startActivity(
                Intent(context, StartVPNServiceShadowActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return source.task
        }
    }
}
