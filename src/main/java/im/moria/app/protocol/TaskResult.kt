/*
 * A task outcome: a required summary, with optional artifacts and diff reference.
 */
package im.moria.app.protocol

data class TaskResult(
    val summary: String,
    val artifacts: List<String>? = null,
    val diffRef: String? = null,
)
