/*
 * Zero-argument callback that forwards each invocation to the view model's retryActivation.
 */
package io.github.alterex.ui

internal class RetryActivationAction(private val vm: MainViewModel) : () -> Unit { override fun invoke() = vm.retryActivation() }
