package com.altatix.ai.session

/** Thrown by a tool that will not do what was asked; its [message] goes back to the model as the result. */
class SessionRefusal(override val message: String) : Exception(message)
