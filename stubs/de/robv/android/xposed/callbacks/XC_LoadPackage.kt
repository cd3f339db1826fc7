// Plain stand-in of the Xposed host framework's API (de.robv.android.xposed), not the framework itself.
package de.robv.android.xposed.callbacks

abstract class XC_LoadPackage {
    /**
     * Holds only packageName and classLoader, while the Xposed class also has processName, appInfo
     * and isFirstApplication.
     */
    class LoadPackageParam(val packageName: String, val classLoader: ClassLoader)
}
