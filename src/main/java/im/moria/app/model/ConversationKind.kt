package im.moria.app.model

/** A group room vs. a 1:1 DM. */
enum class ConversationKind { Group, Dm }
