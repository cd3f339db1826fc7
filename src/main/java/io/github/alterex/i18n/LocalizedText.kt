package io.github.alterex.i18n

import android.content.Context
import io.github.alterex.R

/** Turns a stored reason or category key into text; unknown keys are shown as they are. */
object LocalizedText {
    private val keys = mapOf(
        "custom" to R.string.category_custom,
        "general" to R.string.category_general,
        "hate" to R.string.category_hate,
        "username" to R.string.category_username,
        "视频广告" to R.string.category_video_ads,
        "推广" to R.string.category_promoted,
        "推广广告" to R.string.reason_promoted,
        "转帖" to R.string.category_reposts,
        "时间线转帖" to R.string.reason_repost,
    )

    fun resolve(context: Context, key: String): String = keys[key]?.let(context::getString) ?: key
}
