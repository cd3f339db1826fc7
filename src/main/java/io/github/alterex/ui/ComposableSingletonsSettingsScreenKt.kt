package io.github.alterex.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Update
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.ContactPage
import androidx.compose.material.icons.rounded.Cottage
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Troubleshoot
import androidx.compose.runtime.Composable

// Shared icon lambdas for the rows of the settings screen.
internal object `ComposableSingletons$SettingsScreenKt` {

    /**
     * Update is the only icon here taken from the Filled set. The others use Rounded, so this one
     * is drawn in a different style.
     */
    internal val `lambda$-1838791234`: @Composable () -> Unit = {
        SettingsIcon(Icons.Filled.Update)
    }

    internal val `lambda$-685545164`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.RocketLaunch)
    }

    internal val `lambda$1257201451`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Language)
    }

    internal val `lambda$-1342809818`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Palette)
    }

    internal val `lambda$1089290549`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Cottage)
    }

    internal val `lambda$-606732810`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.ChatBubble)
    }

    /**
     * Block appears in three separate lambdas. Changing the icon in one of them leaves the other
     * two rows unchanged.
     */
    internal val `lambda$-83256595`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Block)
    }

    internal val `lambda$-1830274386`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Badge)
    }

    internal val `lambda$717675119`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Block)
    }

    internal val `lambda$-1029342672`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Block)
    }

    /**
     * ContactPage is also shown by the lambda further down. Each of the two has to be changed on
     * its own.
     */
    internal val `lambda$1518606833`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.ContactPage)
    }

    /**
     * NotificationsActive also appears in the last lambda. Each is a separate instance, so they
     * must be kept in line by hand.
     */
    internal val `lambda$1992211127`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.NotificationsActive)
    }

    internal val `lambda$-1779279954`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Notifications)
    }

    internal val `lambda$-439889240`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Security)
    }

    internal val `lambda$-2135912599`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Troubleshoot)
    }

    internal val `lambda$33420320`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.BugReport)
    }

    internal val `lambda$-1713597471`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.ContactPage)
    }

    internal val `lambda$834352034`: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.NotificationsActive)
    }
}
