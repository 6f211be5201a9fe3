/*
 * Formats the instructions counter and summary text and resolves editor ids to display names.
 */
package im.moria.app.feature.chat

import im.moria.app.model.GroupInstructionsView
import im.moria.app.model.WorkspaceState
import im.moria.app.protocol.MAX_INSTRUCTIONS_CHARS

private const val DIGIT_GROUP = 3

/** Character counter: "`<thousands current>` / 2,000". */
fun instructionsCounter(length: Int): String = "${thousands(length)} / ${thousands(MAX_INSTRUCTIONS_CHARS)}"

/**
 * Groups digits from the right by reversing, chunking by three and reversing back: 1234 → "4321" →
 * "432","1" → "432,1" → "1,234".
 */
fun thousands(n: Int): String = n.toString().reversed().chunked(DIGIT_GROUP).joinToString(",").reversed()

/**
 * The summary row: "None yet", "None · cleared in v{n} by {name}", or
 * "v{n} · edited by {name}".
 */
fun instructionsSummary(
    v: GroupInstructionsView?,
    editorName: String,
): String =
    when {
        v == null -> "None yet"
        // A cleared version still reports its number, so the row names the version that removed
        // the instructions.
        v.cleared -> "None · cleared in v${v.version} by $editorName"
        else -> "v${v.version} · edited by $editorName"
    }

/** Resolves an id to a display name through the workspace: `"you"` for self,
 *  then the person's or agent's name, `"someone"` when unknown. */
fun WorkspaceState.instructionsEditor(id: String): String =
    when (id) {
        // Checked first, so self wins even if the id also names a person.
        me?.id -> "you"
        else -> person(id)?.name ?: agent(id)?.name ?: "someone"
    }
