/*
 * Zero-argument callback that forwards each invocation to the view model's requestScopes.
 */
package io.github.alterex.ui

internal class RequestScopesAction(private val vm: MainViewModel) : () -> Unit { override fun invoke() = vm.requestScopes() }
