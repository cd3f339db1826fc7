package io.github.alterex

object BuildConfig {
    const val DEBUG = false
    const val VERSION_CODE = 24
    const val VERSION_NAME = "0.3.5"
}
