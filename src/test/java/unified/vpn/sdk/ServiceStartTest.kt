/*
 * Checks how the service starts: a fresh binding answers IDLE, and creating the service without a
 * saved config fails with the IOException from the config read.
 */
package unified.vpn.sdk

import android.content.Intent
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ServiceStartTest : ServiceTestBase() {

    @Test
    fun bindingGivesTheControlBinderAndLoadStateAnswersIdle() {
        binder.loadState(false)
        // the listener gets the state when it registers, and again from the non-initial load
        assertEquals(listOf(VpnState.IDLE to null), states.await(VpnState.IDLE))
        assertEquals(listOf(VpnState.IDLE to null), states.await(VpnState.IDLE))
        assertEquals(VpnState.IDLE, binder.state)
    }

    @Test
    fun serviceWithoutSavedConfigFails() {
        // Clearing this preferences file removes what setUp saved, so the read finds nothing. The
        // failure comes out wrapped in a RuntimeException.
        app.getSharedPreferences("unified.vpn.sdk.config", 0).edit().clear().commit()
        val failure = assertThrows(RuntimeException::class.java) {
            Robolectric.buildService(AFVpnService::class.java).create().get().onBind(Intent())
        }
        assertTrue(failure.cause is IOException)
    }
}
