/*
 * Zero-argument callback that forwards each invocation to the view model's dismissActivation.
 */
package io.github.alterex.ui

internal class DismissActivationAction(private val vm: MainViewModel) : () -> Unit { override fun invoke() = vm.dismissActivation() }
