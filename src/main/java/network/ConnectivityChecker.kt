/*
 * Asks ConnectivityManager afresh on each read whether the active network is connected.
 */
package network

import android.content.Context
import android.net.ConnectivityManager

class ConnectivityChecker(private val context: Context) {
    /** Whether the active network is connected. */
    val isConnected: Boolean
        get() {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network, the null-safe comparison yields false.
            return manager.activeNetworkInfo?.isConnected == true
        }
}
