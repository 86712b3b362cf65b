// Stand-in for the Epson ePOS2 SDK's discovery (com.epson.epos2.discovery): reports each host of the
// "printerDiscoveryHosts" setting (default 127.0.0.1) where something listens on the printer port 9100.
package com.epson.epos2.discovery

import android.content.Context
import com.epson.epos2.Epos2Exception
import rawtcp.RawTcp

class FilterOption

class DeviceInfo(val target: String)

interface DiscoveryListener {
    fun onDiscovery(deviceInfo: DeviceInfo)
}

object Discovery {
    @Volatile private var running: Thread? = null

    @JvmStatic
    fun start(context: Context, filter: FilterOption, listener: DiscoveryListener) {
        if (running != null) throw Epos2Exception(Epos2Exception.ERR_PROCESSING)
        running = Thread {
            for (target in RawTcp.discover(context)) if (running === Thread.currentThread()) listener.onDiscovery(DeviceInfo(target))
        }.also { it.start() }
    }

    @JvmStatic
    fun stop() { running = null }
}
