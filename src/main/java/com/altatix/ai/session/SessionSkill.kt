package com.altatix.ai.session

/**
 * Advice the model may read by [id]. [starts] names the tools it leads to, [match] the words that
 * call for it, and [engines] the engine titles it is for (none: every engine).
 */
class SessionSkill(
    val id: String,
    val description: String,
    val content: String,
    val starts: List<String> = emptyList(),
    val match: Regex? = null,
    val engines: Set<String> = emptySet(),
) {
    /** Whether the skill applies to an engine titled one of [engineTitles]. */
    fun fits(engineTitles: Set<String>): Boolean = engines.isEmpty() || engines.any { it in engineTitles }
}
