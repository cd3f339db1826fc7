/*
 * Builds a settings row with a trailing Switch, where tapping either the row or the switch reports
 * the new value through the same callback and enabled governs both.
 */
package io.github.alterex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.Role
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.Switch

@Composable
fun SuperSwitch(
    title: String,
    summary: String? = null,
    checked: Boolean,
    enabled: Boolean = true,
    startAction: (@Composable () -> Unit)? = null,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Keyed on checked and the callback, so a row click always sends the opposite of the current
    // value, e.g. checked false sends true.
    val toggle = remember(checked, onCheckedChange) { { onCheckedChange(!checked) } }
    BasicComponent(
        title = title,
        summary = summary,
        startAction = startAction,
        endActions = {
            Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
        },
        onClick = toggle,
        role = Role.Switch,
        enabled = enabled,
    )
}
