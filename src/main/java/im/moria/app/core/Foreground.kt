package im.moria.app.core

/**
 * Which chat the user is looking at.
 */
object Foreground {
    /** Conversation whose chat view is on screen, or null. */
    @Volatile var conversationId: String? = null

    /**
     * Whether a window is focused. [conversationId] only names a chat; it is only being looked at
     * while this is true.
     */
    @Volatile var focused: Boolean = true

    /**
     * The chat on screen, but only while a window is focused ([focused]).
     */
    val looking: String?
        get() = conversationId.takeIf { focused }
}
