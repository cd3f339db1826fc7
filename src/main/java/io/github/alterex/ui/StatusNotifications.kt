/*
 * Posts or cancels two ongoing, low-importance notifications, one per switch, each with its own
 * channel and id. Both show the repository's blocked total as their text. Every update builds a
 * fresh Repository and reads the switch from it, so callers must store the switch before asking
 * for an update.
 */
package io.github.alterex.ui

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.github.alterex.R
import io.github.alterex.data.Repository
import io.github.alterex.i18n.AppLanguage

/**
 * The live status notification (fluid cloud switch) and the separate focus notification: while
 * their switch is on they show the blocked count, otherwise they are removed.
 */
internal object StatusNotifications {
    /**
     * The ids also serve as PendingIntent request codes, so each notification keeps its own
     * intent.
     */
    private const val LIVE_ID = 1
    private const val FOCUS_ID = 2

    /** Called whenever the blocked count may have changed; failures only skip the update. */
    fun refresh(context: Context) {
        // Separate runCatching calls mean a failure in the live notification does not stop the
        // focus notification from updating.
        runCatching { updateLive(context) }
        runCatching { updateFocus(context) }
    }

    fun updateLive(context: Context) {
        val repository = Repository(context)
        post(context, LIVE_ID, "live_status", R.string.live_status, R.string.live_description, repository.fluidCloud(), repository)
    }

    fun updateFocus(context: Context) {
        val repository = Repository(context)
        post(context, FOCUS_ID, "focus", R.string.focus_notification_conversion, R.string.focus_description, repository.focusNotification(), repository)
    }

    private fun post(context: Context, id: Int, channel: String, name: Int, description: Int, on: Boolean, repository: Repository) {
        val manager = NotificationManagerCompat.from(context)
        // When the switch is off, the notification is cancelled by id and the function returns
        // before any channel is created.
        if (!on) return manager.cancel(id)
        // Channel and notification texts are resolved through AppLanguage.context(context) rather
        // than through context itself.
        val text = AppLanguage.context(context)
        // Creating a channel that already exists is allowed and updates its name and description,
        // so this runs on every post.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(channel, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(text.getString(name))
                .setDescription(text.getString(description))
                .build(),
        )
        val open = PendingIntent.getActivity(
            context, id, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        // Reusing the id replaces the previous notification, and setOnlyAlertOnce keeps later
        // count changes silent.
        manager.notify(
            id,
            NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(text.getString(R.string.app_name))
                .setContentText(text.getString(R.string.blocked_total) + " · " + repository.blockedTotal())
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build(),
        )
    }
}
