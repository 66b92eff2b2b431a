/*
 * Reports whether the device's active network is connected; a null context or a missing
 * ConnectivityManager counts as offline.
 */
package com.app.pro

import android.content.Context
import android.net.ConnectivityManager

class CheckInternetConnection {

    /*** True when the active network is connected. */
    fun netCheck(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
