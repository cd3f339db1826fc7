package io.github.alterex.core

/** reason is a key that LocalizedText turns into text (the rule's category, or "username"); rule is the line as written. */
data class RuleHit(val reason: String, val rule: String)
