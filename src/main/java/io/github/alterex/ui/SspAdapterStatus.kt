/*
 * Names five adapter states as a plain enum with no attached data.
 */
package io.github.alterex.ui

enum class SspAdapterStatus { Waiting, Scanning, Active, Partial, Failed }
