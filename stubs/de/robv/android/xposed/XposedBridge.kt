// Plain stand-in of the Xposed host framework's API (de.robv.android.xposed), not the framework itself.
package de.robv.android.xposed

import android.util.Log
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object XposedBridge {
    private val hooks = ConcurrentHashMap<Member, CopyOnWriteArrayList<XC_MethodHook>>()

    /**
     * Unlike Xposed, which returns an unhook handle and rejects members that are not methods or
     * constructors, this version returns nothing and records any member. Its hooks only run
     * through invokeHooked.
     */
    @JvmStatic
    fun hookMethod(hookMethod: Member, callback: XC_MethodHook) {
        hooks.getOrPut(hookMethod) { CopyOnWriteArrayList() } += callback
    }

    @JvmStatic
    fun log(text: String) {
        Log.i("Xposed", text)
    }

    /**
     * Plays the host calling [member]: before hooks, the original unless a hook set a result or a
     * throwable, then after hooks. A constructor answers the new instance.
     */
    @JvmStatic
    fun invokeHooked(member: Member, thisObject: Any?, vararg args: Any?): Any? {
        val callbacks = hooks[member].orEmpty()
        val param = XC_MethodHook.MethodHookParam(member, thisObject, arrayOf(*args))
        callbacks.forEach { it.beforeHookedMethod(param) }
        if (!param.returnEarly) {
            try {
                param.result = when (member) {
                    is Method -> member.apply { isAccessible = true }.invoke(thisObject, *param.args)
                    is Constructor<*> -> member.apply { isAccessible = true }.newInstance(*param.args).also { param.thisObject = it }
                    else -> error("Not a method or constructor: $member")
                }
            } catch (e: InvocationTargetException) {
                param.throwable = e.targetException
            }
        }
        callbacks.asReversed().forEach { it.afterHookedMethod(param) }
        param.throwable?.let { throw it }
        return param.result
    }
}
