package app.dns

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

/**
 * Keeps this process's own (control-plane) traffic on a physical network: install binds the
 * process to a non-VPN network with internet as soon as one is available, and unbinds it when that
 * network is lost.
 */
object NetworkRouteGuard {
    private const val TAG = "DaltaRex-Route"

    fun install(context: Context) {
        val connectivity = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        try {
            connectivity.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    if (!connectivity.bindProcessToNetwork(network)) {
                        Log.w(TAG, "Unable to bind process to physical network")
                    }
                }

                override fun onLost(network: Network) {
                    if (connectivity.boundNetworkForProcess == network) {
                        connectivity.bindProcessToNetwork(null)
                    }
                }
            })
        } catch (error: Exception) {
            Log.w(TAG, "Physical route guard unavailable", error)
        }
    }

    /**
     * True only when this process is bound to a network that is not a VPN and has internet.
     */
    fun hasExclusivePhysicalControlRoute(context: Context): Boolean {
        val connectivity = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.boundNetworkForProcess ?: return false
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }
}
