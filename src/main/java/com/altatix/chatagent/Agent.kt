package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.session.SessionSkill

/**
 * An agent of the chat host: its tools, skills and instructions. The chat host itself is the
 * app's; it runs the agent's turns.
 */
interface Agent {
    val id: String
    val tools: ToolRegistry
    val skills: List<SessionSkill>
    val instructions: String

    /** Skills active when a turn starts. */
    val startsWith: Set<String>

    /** Model rounds a turn may take. */
    val rounds: Int

    /** How the chat shows a call of [tool]. */
    fun kind(tool: AgentTool): String = getKind(tool)
}

/** The kind a tool's call shows as when its agent says nothing else. */
fun getKind(tool: AgentTool): String = "read"

/** The tools an agent offers, by name. */
class ToolRegistry(val tools: List<AiTool>) {
    operator fun get(name: String): AiTool? = tools.firstOrNull { it.name == name }
}
