package com.altatix.ai.agent

/** A tool an agent offers its model, known by [name]. */
interface AgentTool {
    val name: String
}
