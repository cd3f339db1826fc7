/*
 * Hosts the Compose UI: AppLanguage wraps the base context before creation, then onCreate reads
 * the stored color mode, sets the status-bar icon contrast from that mode and the system night
 * flag, and passes the same mode to AlteRexApp.
 */
package io.github.alterex.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import io.github.alterex.data.Repository
import io.github.alterex.i18n.AppLanguage

class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.context(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // If building Repository or reading colorMode throws, the mode falls back to 0 and startup
        // continues.
        val repository = runCatching { Repository(this) }
        val initialColorMode = runCatching { repository.getOrNull()?.colorMode() ?: 0 }
            .getOrDefault(0)
        val systemDark = resources
            .configuration
            .uiMode
            .and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // Dark status-bar icons are requested only when isDarkMode reports false for this mode and
        // night flag.
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = !initialColorMode.isDarkMode(systemDark)
        setContent {
            AlteRexApp(initialColorMode)
        }
    }
}
