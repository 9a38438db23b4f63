/*
 * Stand-in for the push (WMS) client's connection state: the WmsConnector stand-in sets it.
 */
package wms

object WmsConnectionManager {
    enum class Status {
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    }

    @Volatile
    internal var current = Status.DISCONNECTED

    @JvmStatic
    fun getStatus(): Status = current
}
