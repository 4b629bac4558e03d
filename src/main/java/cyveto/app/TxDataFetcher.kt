package cyveto.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.util.Log

/**
 * Returns true only when the active network reports internet capability. No connection is
 * attempted.
 */
fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val isConnected: Boolean
    // activeNetwork and NetworkCapabilities need API 23. Older releases fall back to the
    // deprecated NetworkInfo check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val network: Network = connectivityManager.activeNetwork ?: run {
            Log.d("NetworkCheck", "No active network")
            return false
        }
        val capabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(network)
        if (capabilities == null) {
            Log.d("NetworkCheck", "No network capabilities")
            return false
        }
        isConnected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        Log.d("NetworkCheck", "Network available: $isConnected")
        return isConnected
    } else {
        @Suppress("DEPRECATION")
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        isConnected = networkInfo != null && networkInfo.isConnected
        Log.d("NetworkCheck", "Network available (legacy): $isConnected")
        return isConnected
    }
}
