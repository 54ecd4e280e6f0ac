package com.altatix.ai

/** A failure of the AI side, with a stable [code] and a message for the person. */
class AiFailure(val code: String, override val message: String) : RuntimeException(message)
