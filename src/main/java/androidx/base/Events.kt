package androidx.base

/** Posted on EventBus; type 1: the watch history changed. */
class RefreshEvent(@JvmField val type: Int, @JvmField val obj: Any?)

/** Posted on EventBus by the remote control; type 2: search the word in obj. */
class ServerEvent(@JvmField val type: Int, @JvmField val obj: Any?)

/** What a source that answers with an error throws. */
class SourceException(message: String) : Exception(message)
