/*
 * Zero-argument callback calling dismissScopePrompt on the view model, exactly as
 * DismissScopePrompt does.
 */
package io.github.alterex.ui

internal class DismissScopePromptFromDialog(private val vm: MainViewModel) : () -> Unit { override fun invoke() = vm.dismissScopePrompt() }
