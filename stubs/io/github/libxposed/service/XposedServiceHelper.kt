// Plain stand-in of the LSPosed service (libxposed): binds a local service instead of the framework's.
package io.github.libxposed.service

object XposedServiceHelper {
    fun interface OnServiceListener {
        fun onServiceBind(service: XposedService)
    }

    /**
     * Created locally on first use, not received from the framework as in libxposed.
     */
    private val service by lazy { XposedService() }

    /** The local service is always available, so the listener is bound at once. */
    fun registerListener(listener: OnServiceListener) {
        listener.onServiceBind(service)
    }
}
