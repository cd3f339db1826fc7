package io.github.alterex

import android.app.Application
import androidx.work.Configuration

/**
 * Initialises WorkManager on first use (library manifests are not merged into this app's), so the
 * cloud rules, update activation and media download work can be queued from any component.
 */
class AlteRexApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
