package io.github.alterex.ui

internal enum class HistoryFilter {
    All,
    Rules,
    Promoted,
    VideoAds,
    Reposts,
}
