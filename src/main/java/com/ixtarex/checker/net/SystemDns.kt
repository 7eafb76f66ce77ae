/*
 * Lists the active network's DNS server addresses as strings, returning an empty list when the
 * connectivity service, active network or its link properties are unavailable.
 */
package com.ixtarex.checker.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import com.ixtarex.checker.App

/** 读取当前活动网络的 DNS 服务器地址。 */
object SystemDns {
    fun currentDnsServers(): List<String> {
        val cm = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return emptyList()
        val network = cm.activeNetwork ?: return emptyList()
        val props: LinkProperties = cm.getLinkProperties(network) ?: return emptyList()
        return props.dnsServers.mapNotNull { it.hostAddress }
    }
}
