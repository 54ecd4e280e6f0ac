/*
 * Loads each listed skill from a classpath Markdown file, reads its header lines and builds a
 * `SessionSkill`. A missing file or description line fails the whole load through `error`.
 */
package com.altatix.ai.session

/**
 * Skills kept as classpath resources `folder/ID.md`: a `description:` line, an optional `engines:`
 * line (engine titles, comma-separated), then the content.
 */
object SkillFiles {
    fun load(folder: String, ids: List<String>, loader: ClassLoader): List<SessionSkill> = ids.map { id ->
        val path = "$folder/$id.md"
        val text = loader.getResourceAsStream(path)?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: error("No skill file $path on the classpath.")
        val lines = text.lines()
        val description = lines.first().takeIf { it.startsWith("description:") }
            ?.substringAfter(':')?.trim()
            ?: error("$path must start with a description: line.")
        // "engines: PostgreSQL, " on the second line gives {PostgreSQL}; any other second line
        // leaves engines null, so it stays content.
        val engines = lines.getOrNull(1)?.takeIf { it.startsWith("engines:") }
            ?.substringAfter(':')?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet()
        val content = lines.drop(if (engines == null) 1 else 2).joinToString("\n").trim()
        // Without an engines line the set is empty, and the skill fits every engine.
        SessionSkill(id = id, description = description, content = content, engines = engines.orEmpty())
    }
}
