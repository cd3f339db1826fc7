package io.github.alterex.core

data class Tweet(
    val rowId: String,
    val text: String,
    val displayName: String,
    val handle: String,
    val isReply: Boolean,
)
