// Plain stand-in of the LSPosed service (libxposed): holds the module's scope list and approves every request.
package io.github.libxposed.service

class XposedService internal constructor() {
    fun interface OnScopeEventListener {
        fun onScopeRequestApproved(packages: List<String>)
    }

    private val scope = mutableListOf<String>()

    fun getScope(): List<String> = synchronized(scope) { scope.toList() }

    /**
     * Adds the packages and approves at once, unlike LSPosed, which asks the user first.
     */
    fun requestScope(packages: List<String>, callback: OnScopeEventListener) {
        synchronized(scope) { packages.filterNot(scope::contains).forEach(scope::add) }
        callback.onScopeRequestApproved(packages)
    }
}
