/*
 * Zero-argument callback that forwards each invocation to the view model's dismissScopePrompt.
 */
package io.github.alterex.ui

internal class DismissScopePrompt(private val vm: MainViewModel) : () -> Unit { override fun invoke() = vm.dismissScopePrompt() }
