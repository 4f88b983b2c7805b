/*
 * Reports whether the device is connected, and whether that is over mobile or Wi-Fi, using the
 * platform ConnectivityManager. The active network info is captured once in init, so isConnected
 * and the pre-23 branches reflect the state at construction. The API 23+ branches instead query
 * all current networks on every read. A failure during setup is logged and leaves the fields null,
 * in which case the checks return false.
 */
package app.imageutil

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.util.Log

class NetworkChecker(context: Context) {

    private var connectivityManager: ConnectivityManager? = null
    private var activeNetworkInfo: NetworkInfo? = null

    init {
        try {
            this.connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // This snapshot is taken only here; to see a later state, create a new instance.
            this.activeNetworkInfo = this.connectivityManager?.activeNetworkInfo
        } catch (e: Exception) {
            println("CheckConnectivity Exception: " + e.message)
            Log.v("connectivity", e.toString())
        }

    }


    val isConnected: Boolean
        get() = activeNetworkInfo?.isConnected == true


    val isMobileConnected: Boolean
        get() {
            if (null != connectivityManager) {

                // Below API 23 only the active network's type is checked; a null active network
                // drops through to the final false.
                if (android.os.Build.VERSION.SDK_INT < 23) {
                    val networkInfo = activeNetworkInfo

                    if (null != networkInfo) {
                        return networkInfo.type == ConnectivityManager.TYPE_MOBILE
                    }
                } else {
                    val networks = this.connectivityManager?.allNetworks
                    var result = false

                    if (null != networks) {
                        // Any network with cellular transport makes the result true, even if
                        // another network is the active one; there is no early exit, so every
                        // network is scanned.
                        for (network in networks) {
                            val capabilities = connectivityManager
                                ?.getNetworkCapabilities(network)

                            if (null != capabilities) {
                                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                    result = true
                                }
                            }
                        }
                    }

                    return result
                }
            }
            return false
        }

    val isWifiConnected: Boolean
        get() {
            if (null != connectivityManager) {

                if (android.os.Build.VERSION.SDK_INT < 23) {
                    val networkInfo = activeNetworkInfo

                    if (null != networkInfo) {
                        return networkInfo.type == ConnectivityManager.TYPE_WIFI
                    }
                } else {
                    val networks = this.connectivityManager?.allNetworks
                    var result = false

                    if (null != networks) {
                        for (network in networks) {
                            val capabilities = connectivityManager
                                ?.getNetworkCapabilities(network)

                            if (null != capabilities) {
                                // Same scan as the mobile check, matching Wi-Fi transport instead;
                                // with no networks the result stays false.
                                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                    result = true
                                }
                            }
                        }
                    }

                    return result
                }
            }
            return false
        }

}
