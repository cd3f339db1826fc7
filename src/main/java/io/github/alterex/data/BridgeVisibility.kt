package io.github.alterex.data

import android.content.Context
import android.content.Intent

/** Grants X read access to the bridge; grants are lost when the app is replaced, so this runs again then. */
object BridgeVisibility {
    fun grant(context: Context) {
        runCatching {
            context.grantUriPermission("com.twitter.android", BridgeProvider.SETTINGS, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
