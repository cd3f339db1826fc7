/*
 * Zero-argument callback that forwards each invocation to the view model's dismissUpdate.
 */
package io.github.alterex.ui

internal class DismissUpdateAction(private val vm: MainViewModel) : () -> Unit { override fun invoke() = vm.dismissUpdate() }
