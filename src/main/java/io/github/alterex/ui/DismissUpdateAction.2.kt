package io.github.alterex.ui

/**
 * Callback object that only forwards to dismissUpdate on the view model.
 */
private class DismissUpdateAction(
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.dismissUpdate()
    }
}
