package io.github.alterex

object BuildConfig {
    const val DEBUG = false
}
