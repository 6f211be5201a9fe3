/*
 * Holds folded TaskRecords by key plus the unmatched Ignored entries.
 */
package im.moria.app.protocol

data class TaskFold(val tasks: Map<String, TaskRecord>, val orphans: List<Ignored>)
