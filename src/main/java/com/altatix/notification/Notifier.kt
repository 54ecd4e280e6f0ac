package com.altatix.notification

/**
 * Where long-running work reports itself to the app. The app hands its own notifier in;
 * [NONE] does nothing.
 */
interface Notifier {
    /** Starts reporting [work]; the handle reports how it ended, once. */
    fun begin(work: Work): Running

    /** One piece of work under way. */
    interface Running {
        fun done(message: String)

        fun cancelled()

        fun failed(reason: FailureReason)
    }

    companion object {
        val NONE: Notifier =
            object : Notifier {
                override fun begin(work: Work): Running =
                    object : Running {
                        override fun done(message: String) = Unit

                        override fun cancelled() = Unit

                        override fun failed(reason: FailureReason) = Unit
                    }
            }
    }
}

/** What is being done: [purpose] names the kind of work, [title] is what a person reads. */
data class Work(val purpose: String, val title: String)

/** Why work failed, as a person reads it. */
data class FailureReason(val message: String) {
    companion object {
        /** The first line of the error's message, or its class name when it has none. */
        fun of(error: Throwable): FailureReason =
            FailureReason(
                error.message?.lineSequence()?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
                    ?: error::class.simpleName.orEmpty(),
            )
    }
}
