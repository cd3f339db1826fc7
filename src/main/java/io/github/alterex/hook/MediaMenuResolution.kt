package io.github.alterex.hook

import org.json.JSONObject

/**
 * 扫描结果载体：[targets] 为解析到的目标（未解析到为 null）；
 * [report] 为扫描的诊断报告。
 */
internal data class MediaMenuResolution(
    val targets: MediaMenuTargets?,
    val report: JSONObject
)
