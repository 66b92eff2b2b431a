// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which no registry serves. It tunnels nothing.
package de.blinkt.openvpn

import android.content.Context
import de.blinkt.openvpn.core.OpenVPNService

object OpenVpnApi {

    /** Takes the .ovpn config and reports the tunnel as CONNECTED. */
    @JvmStatic
    fun startVpn(context: Context?, config: String, country: String?, userName: String?, password: String?) {
        OpenVPNService.record("CONNECTED", context)
    }
}
