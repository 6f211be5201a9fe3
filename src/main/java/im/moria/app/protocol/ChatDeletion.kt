/*
 * Turns a conversation snapshot, the caller's id and the everyone flag into an ordered DeletePlan,
 * either a refusal or a list of DeleteSteps. deletePlan reads only the DeleteChat fields and calls
 * agentsLeavingWith to find the caller's own agents, so calls share no state and can be made in
 * any order.
 */
package im.moria.app.protocol

/**
 * Decide what deleting a conversation means for [me].
 *
 * Local cleanup (deny, then forget) always comes last. A DM can only be
 * deleted locally; deleting it for everyone is refused. Deleting a group for
 * everyone is allowed only to a super admin and removes all other members.
 * Otherwise I leave: when only agents remain, an admin removes and
 * unregisters them instead; when humans remain and I am the last super admin
 * present, ownership is handed over first, preferring an admin.
 */
fun deletePlan(c: DeleteChat, me: String, everyone: Boolean): DeletePlan {
    // Every plan that is not refused ends with this pair, Deny before Forget.
    val locally: List<DeleteStep> = listOf(DeleteStep.Deny, DeleteStep.Forget)
    if (c.dm) {
        return if (everyone) DeletePlan.Refused("dm") else DeletePlan.Steps(locally)
    }
    val imSuper = me in c.superAdmins
    val imAdmin = imSuper || me in c.admins
    // Every copy of me is dropped, and member order is kept, which decides who receives a
    // handover.
    val others = c.members.filter { it != me }

    if (everyone) {
        if (!imSuper) return DeletePlan.Refused("not-owner")
        val steps = buildList {
            if (others.isNotEmpty()) add(DeleteStep.Remove(others))
            addAll(locally)
        }
        return DeletePlan.Steps(steps)
    }

    if (others.isEmpty()) return DeletePlan.Steps(locally)
    // A member with no agent entry is a human.
    val humans = others.filter { it !in c.agents }
    if (humans.isEmpty()) {
        // Only agents remain: an admin removes and unregisters them, anyone else just leaves.
        val steps = if (imAdmin) {
            // Here humans is empty, so every other member has an agent entry and the Unregister
            // list equals the Remove list.
            listOf(
                DeleteStep.Remove(others),
                DeleteStep.Unregister(others.filter { it in c.agents }),
            ) + locally
        } else {
            listOf(DeleteStep.Leave) + locally
        }
        return DeletePlan.Steps(steps)
    }

    // Humans remain, so I leave; as an admin I first remove and unregister my own agents.
    val steps = mutableListOf<DeleteStep>()
    val mine = agentsLeavingWith(c, me)
    // A non-admin leaves its own agents in place and gets only Leave and cleanup.
    if (mine.isNotEmpty() && imAdmin) {
        steps += DeleteStep.Remove(mine)
        steps += DeleteStep.Unregister(mine)
    }
    // The last super admin present hands over before leaving, preferring an admin.
    if (imSuper && c.superAdmins.none { it != me && it in c.members }) {
        // humans is non-empty here, so first() cannot throw; with humans [b, c] and admins [c], c
        // is chosen.
        steps += DeleteStep.HandOver(humans.firstOrNull { it in c.admins } ?: humans.first())
    }
    steps += DeleteStep.Leave
    steps += locally
    return DeletePlan.Steps(steps)
}

/** The other members that are agents belonging to [me]. */
fun agentsLeavingWith(c: DeleteChat, me: String): List<String> =
    c.members.filter { it != me && c.agents[it] == me }
