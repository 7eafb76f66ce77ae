/*
 * Builds a DeviceInfo from Build constants, the default locale's language tag and the active
 * network's transport type. snapshot calls detectNetworkType, which looks up the
 * ConnectivityManager through the given Context.
 */
package com.ixtarex.checker.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.ixtarex.checker.model.DeviceInfo
import java.util.Locale

/**
 * Collects device metadata for the diagnostic payload.
 * No IMEI, no IP, no serial number.
 */
object DeviceContext {
    /**
     * appVersion is a fixed literal, not read from the installed package, so it changes only when
     * this string is edited.
     */
    fun snapshot(ctx: Context): DeviceInfo = DeviceInfo(
        model = "${Build.MANUFACTURER} ${Build.MODEL}",
        androidVersion = Build.VERSION.RELEASE,
        apiLevel = Build.VERSION.SDK_INT,
        appVersion = "1.0.20",
        networkType = detectNetworkType(ctx),
        language = Locale.getDefault().toLanguageTag()
    )

    private fun detectNetworkType(ctx: Context): String {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network or missing capabilities yields "unknown" instead of failing.
        val network = cm.activeNetwork ?: return "unknown"
        val caps = cm.getNetworkCapabilities(network) ?: return "unknown"
        // Checks run in order, so a network with both Wi-Fi and cellular transports reports
        // "wifi"; any other transport reports "unknown".
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "unknown"
        }
    }
}
