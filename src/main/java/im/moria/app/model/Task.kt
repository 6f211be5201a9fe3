/*
 * Holds one task as an immutable record, so changes go through copy(). Equality compares every
 * field, including the links list; only the first six fields must be given.
 */
package im.moria.app.model

import im.moria.app.protocol.Link

data class Task(
    val id: String,
    val conversationId: String,
    val title: String,
    val assigneeId: String?,
    val state: TaskState,
    val note: String,
    val progress: Int? = null,
    val startedAt: Long? = null,
    val updatedAt: Long? = null,
    /** Id of the parent task, or null. */
    val parentId: String? = null,
    /** Attached links. */
    val links: List<Link> = emptyList(),
    val creatorId: String? = null,
)
