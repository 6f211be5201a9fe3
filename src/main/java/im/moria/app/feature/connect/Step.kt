/*
 * Models each stage of the Connect flow as a sealed set of states, each carrying whatever its
 * screen needs, such as the chosen app, a request id or a paired host.
 */
package im.moria.app.feature.connect

import im.moria.app.model.Agent
import im.moria.app.model.AiApp
import im.moria.app.model.EnrollDetails
import im.moria.app.model.EnrollmentToken
import im.moria.app.model.Host

/**
 * The steps of the Connect-an-agent flow.
 */
internal sealed interface Step {
    /**
     * Also the step that denying an enrollment request returns to.
     */
    data object Choose : Step
    data object PickApp : Step
    data class Details(val app: AiApp) : Step
    /**
     * Carries the app, token and details together into one state.
     */
    data class Instructions(val app: AiApp, val token: EnrollmentToken, val details: EnrollDetails) : Step
    data class Review(val requestId: String) : Step
    data object HostInstall : Step
    data class HostReview(val requestId: String) : Step
    data class HostPaired(val host: Host) : Step
    data object Sdk : Step
    data class Ready(val agent: Agent) : Step
}
