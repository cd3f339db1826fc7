/*
 * Defines the update channels, each paired with a string resource label.
 */
package io.github.alterex.data

import androidx.annotation.StringRes
import io.github.alterex.R

enum class UpdateChannel(@StringRes val label: Int) {
    STABLE(R.string.stable),
    PRERELEASE(R.string.pre_release),
}
