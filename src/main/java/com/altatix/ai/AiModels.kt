package com.altatix.ai

import dev.langchain4j.model.chat.ChatModel

/** The chat model the app hands in, or none when no model is set up. */
class AiModels(internal val model: ChatModel? = null) {
    /** What the app's AI settings amount to here. */
    val settings = Settings(model != null)

    /** [available] says whether there is a model to call. */
    class Settings(val available: Boolean)
}

/** The model to call; an [AiFailure] "AI_OFF" when there is none. */
fun AiModels.configured(): ChatModel =
    model ?: throw AiFailure("AI_OFF", "No AI model is set up: choose one in Settings → AI.")
