/*
 * Keeps a replaceable reference to a DampedDragAnimation, unset at first.
 */
package io.github.alterex.ui.component

import io.github.alterex.ui.component.miuix.animation.DampedDragAnimation

class DampedDragAnimationHolder {
    var instance: DampedDragAnimation? = null
}
