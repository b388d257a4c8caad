// Stand-in for the V2Ray core (a Go library with no package on a registry): it takes the JSON
// config and the VPN interface's descriptor, refuses a config that is not JSON with "inbounds" and
// "outbounds" arrays, and keeps its running state and config; it proxies nothing.
package libv2ray

import org.json.JSONObject
import java.io.FileDescriptor

object Libv2ray {
    var config: String? = null
        private set
    val isRunning get() = config != null

    fun start(config: String, tun: FileDescriptor): Boolean {
        val ok = runCatching { JSONObject(config).run { getJSONArray("inbounds"); getJSONArray("outbounds") } }.isSuccess
        if (ok) this.config = config
        return ok
    }

    fun stop() {
        config = null
    }
}
