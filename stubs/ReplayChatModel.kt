// A stand-in for the model host, which cannot be had here: it answers with the turns its caller
// wrote, in order, and decides nothing itself.
package com.altatix.stubs

import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.util.concurrent.CopyOnWriteArrayList

/** Answers each chat request with the next of [turns]; throws when they run out. */
class ReplayChatModel(turns: List<Turn>) : ChatModel {
    private val left = ArrayDeque(turns)

    /** Every request received, in order. */
    val requests = CopyOnWriteArrayList<ChatRequest>()

    override fun doChat(chatRequest: ChatRequest): ChatResponse {
        requests += chatRequest
        val turn = synchronized(left) { left.removeFirstOrNull() }
            ?: throw IllegalStateException("No turn left to answer request ${requests.size}.")
        val message = if (turn.text != null) {
            AiMessage.from(turn.text)
        } else {
            AiMessage.from(
                turn.calls.mapIndexed { index, (name, arguments) ->
                    ToolExecutionRequest.builder()
                        .id("call-${requests.size}-${index + 1}")
                        .name(name)
                        .arguments(arguments)
                        .build()
                },
            )
        }
        return ChatResponse.builder().aiMessage(message).build()
    }

    /** One reply: tool calls (name and JSON arguments) or text. */
    class Turn private constructor(val text: String?, val calls: List<Pair<String, String>>) {
        companion object {
            fun call(name: String, arguments: String) = Turn(null, listOf(name to arguments))

            fun calls(vararg calls: Pair<String, String>) = Turn(null, calls.toList())

            fun text(text: String) = Turn(text, emptyList())
        }
    }
}
