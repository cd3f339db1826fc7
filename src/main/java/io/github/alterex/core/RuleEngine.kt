package io.github.alterex.core

/**
 * Nothing is filtered while [enabled] is off, for an allowlisted author, or, with [repliesOnly],
 * for a post that is not a reply. With [matchNames] the display name and username are checked too.
 */
class RuleEngine(
    private val rules: List<Rule> = emptyList(),
    private val allowlist: Set<String> = emptySet(),
    private val enabled: Boolean = true,
    private val repliesOnly: Boolean = false,
    private val matchNames: Boolean = false,
) {
    fun match(tweet: Tweet): RuleHit? {
        if (!enabled || RuleParser.handle(tweet.handle) in allowlist) return null
        if (repliesOnly && !tweet.isReply) return null
        for (rule in rules) {
            if (rule.matches(tweet.text)) return RuleHit(rule.category, rule.text)
            if (matchNames && (rule.matches(tweet.displayName) || rule.matches(tweet.handle))) {
                return RuleHit("username", rule.text)
            }
        }
        return null
    }
}
