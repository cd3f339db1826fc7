package io.github.alterex.core

import android.content.res.Resources
import androidx.annotation.StringRes
import io.github.alterex.R
import java.util.Locale

/**
 * Rule text holds one keyword or /regex/flags (i, m, s) per line; blank lines are skipped and a
 * line like [general] sets the category of the lines after it (custom until then).
 */
object RuleParser {
    const val MAX_TEXT = 64_000
    const val MAX_RULE = 500

    private val section = Regex("""\[([a-z_]+)]""")
    private val flags = mapOf('i' to RegexOption.IGNORE_CASE, 'm' to RegexOption.MULTILINE, 's' to RegexOption.DOT_MATCHES_ALL)

    /** A refused rule text; [resId] with [args] is the message to show. */
    class InvalidRules(message: String, @StringRes val resId: Int, vararg val args: Any) : IllegalArgumentException(message)

    fun handle(raw: String): String = raw.trim().removePrefix("@").lowercase(Locale.ROOT)

    fun parse(text: String): List<Rule> {
        if (text.length > MAX_TEXT) throw InvalidRules("rules exceed $MAX_TEXT characters", R.string.rules_too_large)
        var category = "custom"
        return text.lines().mapIndexedNotNull { index, raw ->
            val line = raw.trim()
            val header = section.matchEntire(line)
            when {
                line.isEmpty() -> null
                header != null -> { category = header.groupValues[1]; null }
                line.length > MAX_RULE ->
                    throw InvalidRules("line ${index + 1} is too long", R.string.rule_too_long, line.take(40) + "…")
                line.length > 2 && line.startsWith("/") && line.lastIndexOf('/') > 0 -> {
                    val end = line.lastIndexOf('/')
                    val options = line.substring(end + 1).map { flags[it] ?: throw invalid(index, line, "unknown flag $it") }
                    val regex = try {
                        Regex(line.substring(1, end), options.toSet())
                    } catch (error: IllegalArgumentException) {
                        throw invalid(index, line, error.message.orEmpty().lineSequence().first())
                    }
                    Rule(line, category, regex)
                }
                else -> Rule(line, category)
            }
        }
    }

    /** The localized message for a refused text, or null when [text] parses. */
    fun validate(text: String, resources: Resources): String? = try {
        parse(text)
        null
    } catch (error: InvalidRules) {
        resources.getString(error.resId, *error.args)
    }

    private fun invalid(index: Int, line: String, detail: String) =
        InvalidRules("line ${index + 1}: $detail", R.string.invalid_regex, line)
}
