/*
 * Holds one theme's color roles as a single immutable value and maps an egress to its color. The
 * egress function is a when expression over Local, OwnerServer and ThirdParty, so each case
 * returns its matching field, and a new Egress value would need a branch here before this
 * compiles.
 */
package im.moria.app.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import im.moria.app.model.Egress

/**
 * The app's color roles: identity colors, egress tints, surfaces and ink, and the
 * sending state.
 */
@Immutable
data class MoriaColors(
    // ── Identity ──
    val human: Color,
    val humanTint: Color,
    val agent: Color,
    val agentTint: Color,
    val agentMark: Color,

    // ── Egress ──
    val local: Color,
    val ownerServer: Color,
    val thirdParty: Color,
    val thirdPartyTint: Color,
    val line: Color,
    val inkSoft: Color,

    // ── Surfaces & ink ──
    val card: Color,
    val ink: Color,
    val onInk: Color,
    val border: Color,
    val bubbleOther: Color,
    val bubbleAgent: Color,
    val bubbleAgentBorder: Color,
    val bubbleAgentText: Color,
    val needs: Color,
    val needsTint: Color,
    val needsBorder: Color,
    val strip: Color,
    val stripInk: Color,
    val code: Color,

    // ── Sending ──
    val send: Color,
    val onSend: Color,
) {
    /** The colour of links and calls to action: the people colour, as in the Material primary. */
    val accent: Color get() = human

    /** The tint for the given egress. */
    fun egress(e: Egress): Color = when (e) {
        Egress.Local -> local
        Egress.OwnerServer -> ownerServer
        // Third-party egress returns the solid thirdParty color; this mapping never selects
        // thirdPartyTint.
        Egress.ThirdParty -> thirdParty
    }
}
