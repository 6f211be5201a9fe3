/*
 * Holds one event's id, kind, sender and send time as a value.
 */
package im.moria.app.protocol

data class Event(
    val id: String,
    val kind: String,
    val sender: String,
    val sentAt: Long,
)
