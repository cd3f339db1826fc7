/*
 * Gives a closed set of two device kinds, phone and pad, to pick between.
 */
package io.github.alterex.ui.component.miuix.effect

enum class DeviceType {
    PHONE,
    PAD
}
