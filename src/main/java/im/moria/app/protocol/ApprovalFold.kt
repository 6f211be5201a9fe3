package im.moria.app.protocol

/** The fold result: approval records keyed by ID, plus the events kept as orphans. */
data class ApprovalFold(val approvals: Map<String, ApprovalRecord>, val orphans: List<Ignored>)
