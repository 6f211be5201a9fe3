/*
 * Holds one task; its id, creator, title and creation time are fixed, while status fields change
 * in place.
 */
package im.moria.app.protocol

/** Task create, status, result and cancel messages. */
val ContentTypeTask = ContentTypeId("moria.im", "task", 1, 0)

/**
 * Data-class equality includes the var fields and both lists, so mutating a record changes its
 * hash; each record gets fresh empty lists.
 */
data class TaskRecord(
    val taskId: String,
    val creator: String,
    val parent: String? = null,
    val title: String,
    val spec: String? = null,
    var assignee: String? = null,
    var state: String,
    val risk: String? = null,
    val due: Long? = null,
    var progress: Int? = null,
    var note: String? = null,
    var links: List<Link>? = null,
    var result: TaskResult? = null,
    val createdAt: Long,
    var updatedAt: Long,
    val events: MutableList<Event> = mutableListOf(),
    val ignored: MutableList<Ignored> = mutableListOf(),
)
