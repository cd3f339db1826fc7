// Plain stand-in of the Xposed host framework's API (de.robv.android.xposed), not the framework itself.
package de.robv.android.xposed

import java.lang.reflect.Member

abstract class XC_MethodHook {
    open fun beforeHookedMethod(param: MethodHookParam) {}

    open fun afterHookedMethod(param: MethodHookParam) {}

    class MethodHookParam(val method: Member, var thisObject: Any?, val args: Array<Any?>) {
        internal var returnEarly = false

        var result: Any? = null
            set(value) {
                field = value
                throwable = null
                returnEarly = true
            }

        /**
         * Unlike the Xposed setThrowable, this setter keeps result, and a null value turns off the
         * early return.
         */
        var throwable: Throwable? = null
            set(value) {
                field = value
                returnEarly = value != null
            }
    }
}
