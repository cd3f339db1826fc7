/*
 * Holds one composable lambda per settings row, each drawing its image through SettingsIcon and so
 * sharing its tint and spacing. Because they are fields of an object, every row that gets one as
 * startAction receives the same instance on each recomposition.
 */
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
internal object SettingsIcons {

    /**
     * Update is the only icon here taken from the Filled set. The others use Rounded, so this one
     * is drawn in a different style.
     */
    internal val checkForUpdates: @Composable () -> Unit = {
        SettingsIcon(Icons.Filled.Update)
    }

    internal val updateChannel: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.RocketLaunch)
    }

    internal val language: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Language)
    }

    internal val appearance: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Palette)
    }

    internal val hideLauncherIcon: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Cottage)
    }

    internal val repliesOnly: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.ChatBubble)
    }

    /**
     * Block appears in three separate lambdas. Changing the icon in one of them leaves the other
     * two rows unchanged.
     */
    internal val enableFiltering: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Block)
    }

    internal val matchNames: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Badge)
    }

    /**
     * The settings page puts this row and enableFiltering in the same card, so both show an
     * identical Block image there.
     */
    internal val blockPromoted: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Block)
    }

    internal val block: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Block)
    }

    /**
     * ContactPage is also shown by the lambda further down. Each of the two has to be changed on
     * its own.
     */
    internal val contactPage: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.ContactPage)
    }

    /**
     * NotificationsActive also appears in the last lambda. Each is a separate instance, so they
     * must be kept in line by hand.
     */
    internal val fluidCloud: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.NotificationsActive)
    }

    /**
     * Plain Notifications, unlike the NotificationsActive image used by fluidCloud, so the two
     * notification switches in one card look different.
     */
    internal val focusNotification: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Notifications)
    }

    internal val security: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Security)
    }

    internal val troubleshoot: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.Troubleshoot)
    }

    /**
     * The settings page passes this to the log export row, which sits in the same card as the
     * about row.
     */
    internal val logExport: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.BugReport)
    }

    /**
     * The settings page's about row uses this lambda, not contactPage.
     */
    internal val about: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.ContactPage)
    }

    internal val notificationsActive: @Composable () -> Unit = {
        SettingsIcon(Icons.Rounded.NotificationsActive)
    }
}
