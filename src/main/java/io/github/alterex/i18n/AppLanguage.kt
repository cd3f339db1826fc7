package io.github.alterex.i18n

import android.content.Context
import android.content.res.Configuration
import io.github.alterex.data.Repository
import java.util.Locale

/** Applies the stored app language ("system", "en" or "zh") to a context's resources. */
object AppLanguage {
    fun context(base: Context): Context {
        val tag = runCatching { Repository(base).language() }.getOrDefault("system")
        if (tag == "system") return base
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(tag))
        return base.createConfigurationContext(configuration)
    }
}
