/*
 * Defines the closed set of payloads a message can hold, so a `when` over MessageBody can cover
 * every case without an else branch. Each variant is a data class, so equality and copy come from
 * its fields.
 */
package im.moria.app.model

// What a chat message carries: plain text, a reference to a task or an approval, a notice, a file, or a call.
sealed interface MessageBody {
    data class Text(val text: String) : MessageBody
    /**
     * Holds only the task's id; the task itself has to be looked up by that id.
     */
    data class TaskRef(val taskId: String) : MessageBody
    data class ApprovalRef(val approvalId: String) : MessageBody
    data class Notice(val text: String) : MessageBody
    // One shape for every file kind; [kind] says which of the optional fields apply.
    data class File(
        val kind: FileKind,
        val name: String,
        val mime: String,
        val size: Long,
        val durationMs: Long? = null, // voice notes
        val transcript: String? = null, // voice notes
        val caption: String? = null,
        val width: Int? = null, // pictures
        val height: Int? = null, // pictures
        val thumbnail: String? = null, // pictures
    ) : MessageBody
    // A call in the transcript; [video] marks a video call.
    data class Call(val text: String, val video: Boolean = false) : MessageBody
}
