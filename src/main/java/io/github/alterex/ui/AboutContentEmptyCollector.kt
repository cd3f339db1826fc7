/*
 * Ignores every Int emitted to it, so collecting into it only drives the upstream flow.
 */
package io.github.alterex.ui

import kotlinx.coroutines.flow.FlowCollector

private object AboutContentEmptyCollector : FlowCollector<Int> {
    override suspend fun emit(value: Int) = Unit
}
