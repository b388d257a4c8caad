// Test stand-in for the VPN device: a Robolectric shadow of VpnService.Builder (whose own body fails
// under Robolectric). It records what the service sets up and hands back a real descriptor;
// ShadowVpnBuilder.last is the one last established.
package com.example.x2_net

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    lateinit var real: VpnService.Builder
    var session: String? = null
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val disallowed = mutableListOf<String>()

    @Implementation
    fun setSession(session: String): VpnService.Builder = real.also { this.session = session }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.also { dnsServers += address }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = real.also { disallowed += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        last = this
        val tun = File(RuntimeEnvironment.getApplication().cacheDir, "tun")
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        var last: ShadowVpnBuilder? = null
    }
}
