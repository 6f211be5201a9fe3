package im.moria.app.feature.chat

import im.moria.app.model.Egress
import im.moria.app.model.PrincipalKind

/** One row offered by the mention picker — a user or an agent, by [kind]. */
data class MentionPick(
    val id: String,
    val handle: String,
    val kind: PrincipalKind,
    val detail: String,
    val egress: Egress? = null,
)
