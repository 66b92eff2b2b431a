// Stand-in for the OpenVPN engine's service, thread and log (de.blinkt.openvpn.core), which no registry
// serves. It tunnels nothing: it records the state and sends it as a "connectionState" local broadcast.
package de.blinkt.openvpn.core

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File

object OpenVPNService {
    private var state: String? = null
    private var context: Context? = null

    @JvmStatic
    fun getStatus() = state

    @JvmStatic
    fun setDefaultStatus() {
        state = null
    }

    internal fun record(newState: String, context: Context? = null) {
        state = newState
        context?.let { this.context = it.applicationContext }
        this.context?.let {
            LocalBroadcastManager.getInstance(it).sendBroadcast(Intent("connectionState").putExtra("state", newState))
        }
    }
}

object OpenVPNThread {
    @JvmStatic
    fun stop() = OpenVPNService.record("DISCONNECTED")
}

object VpnStatus {
    /** The stand-in keeps no log. */
    @JvmStatic
    fun initLogCache(cacheDir: File?) {}
}
