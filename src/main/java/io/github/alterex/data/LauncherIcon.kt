/*
 * Shows or hides the launcher entry by switching an alias activity component's enabled state
 * through PackageManager; isHidden reads back the state that setHidden writes.
 */
package io.github.alterex.data

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/** Hides/shows the launcher icon by toggling the alias activity component. */
object LauncherIcon {
    private fun component(context: Context) =
        ComponentName(context.packageName, "io.github.alterex.ui.LauncherAlias")

    fun isHidden(context: Context): Boolean {
        // Only an explicit DISABLED counts as hidden, so DEFAULT and ENABLED both report a visible
        // icon.
        return context.packageManager.getComponentEnabledSetting(component(context)) ==
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    }

    fun setHidden(context: Context, hidden: Boolean) {
        context.packageManager.setComponentEnabledSetting(
            component(context),
            if (hidden) PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
            PackageManager.DONT_KILL_APP,
        )
    }
}
