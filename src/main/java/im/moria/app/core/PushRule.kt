/*
 * Decides whether each message type raises an OS notification, reading only the kind, reason or
 * state field of the payload; unlisted types always notify.
 */
package im.moria.app.core

/**
 * The field lookup takes the first quoted string value under that key anywhere in the text; a
 * missing or non-string field gives null, which matches no case, so the message stays silent.
 */
object PushRule {
    /** Should a message of this type raise an OS notification? */
    fun shouldPush(typeId: String, json: String): Boolean = when (typeId) {
        "presence", "reaction", "group-instructions", "profile", "host-control" -> false
        "call" -> field(json, "kind") == "invite" ||
            (field(json, "kind") == "end" && field(json, "reason") == "missed")
        "task" -> when (field(json, "kind")) {
            "create", "result", "cancel" -> true
            "status" -> field(json, "state") in setOf("blocked", "failed", "awaiting_approval")
            else -> false
        }
        "approval" -> field(json, "kind") == "request"
        else -> true
    }

    /** Pull a scalar string field out of a JSON text. */
    private fun field(json: String, name: String): String? =
        Regex("\"$name\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)
}
