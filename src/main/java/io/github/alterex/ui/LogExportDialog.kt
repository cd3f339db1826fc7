/*
 * Builds a diagnostic log archive each time the dialog opens, then lets the user copy it to a
 * document they pick or send it to another app through a share sheet. The archive is kept in
 * composition state keyed on show, so a progress indicator shows until the archive exists, and
 * both actions read that same file. Each step that fails reports a short message through
 * MainViewModel.
 */
package io.github.alterex.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.core.content.FileProvider
import io.github.alterex.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.overlay.OverlayDialog

/** Makes the log archive when shown, then offers to save it to a picked file or to share it. */
@Composable
internal fun SendLogDialog(show: Boolean, vm: MainViewModel, onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // Keyed on show, so every open or close starts with no archive and the next open builds a
    // fresh one.
    var archive by remember(show) { mutableStateOf<File?>(null) }
    // Runs when show changes and does nothing on close. If building the archive throws, the user
    // gets a message and the dialog is dismissed rather than showing progress indefinitely.
    LaunchedEffect(show) {
        if (!show) return@LaunchedEffect
        runCatching { vm.createLogArchive() }
            .onSuccess { archive = it }
            .onFailure {
                vm.message(resources.getString(R.string.unable_to_save_logs))
                onDismissRequest()
            }
    }
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val file = archive
        // A null uri means the picker returned no location, and a null file means no archive
        // exists yet; in either case nothing is written and the dialog stays open.
        if (uri == null || file == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Copies on the IO dispatcher. A null output stream fails checkNotNull and, like any
            // IO error, counts as not saved; the message and the dismissal come after the copy
            // ends.
            val saved = withContext(Dispatchers.IO) {
                runCatching {
                    checkNotNull(context.contentResolver.openOutputStream(uri)).use { out -> file.inputStream().use { it.copyTo(out) } }
                }.isSuccess
            }
            vm.message(resources.getString(if (saved) R.string.logs_saved else R.string.unable_to_save_logs))
            onDismissRequest()
        }
    }
    OverlayDialog(
        show = show,
        title = resources.getString(R.string.log_export),
        summary = resources.getString(if (archive == null) R.string.preparing_logs else R.string.a_diagnostic_archive_is_created_only_when),
        onDismissRequest = onDismissRequest,
    ) {
        val file = archive
        if (file == null) {
            SendLogDialogSlots.circularProgress()
        } else {
            BasicComponent(
                title = resources.getString(R.string.save_logs),
                startAction = SendLogDialogSlots.saveIcon,
                onClick = {
                    runCatching { saveLauncher.launch(file.name) }
                        .onFailure { vm.message(resources.getString(R.string.unable_to_open_save_location)) }
                },
            )
            BasicComponent(
                title = resources.getString(R.string.share_logs),
                startAction = SendLogDialogSlots.shareIcon,
                onClick = {
                    runCatching {
                        // The authority must match the one declared for the FileProvider in the
                        // manifest, and the file must sit under a path that provider exposes;
                        // otherwise this throws and the share-failure message shows.
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                        // The read-grant flag lets the chosen app open the content uri; the dialog
                        // closes only after the chooser has started without throwing.
                        val send = Intent(Intent.ACTION_SEND)
                            .setType("application/zip")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(Intent.createChooser(send, resources.getString(R.string.alterex_logs)))
                        onDismissRequest()
                    }.onFailure { vm.message(resources.getString(R.string.unable_to_share_logs)) }
                },
            )
        }
    }
}
