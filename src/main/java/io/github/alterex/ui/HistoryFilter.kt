/*
 * Lists five history filter choices in declaration order, with All first.
 */
package io.github.alterex.ui

enum class HistoryFilter {
    All,
    Rules,
    Promoted,
    VideoAds,
    Reposts,
}
