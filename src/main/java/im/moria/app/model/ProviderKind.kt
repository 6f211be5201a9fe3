/*
 * Lists model providers with a display label, vendor and egress kind.
 */
package im.moria.app.model

enum class ProviderKind(val label: String, val vendor: String?, val egress: Egress) {
    Claude("Claude", "Anthropic", Egress.ThirdParty),
    OpenAI("OpenAI", "OpenAI", Egress.ThirdParty),
    Gemini("Gemini", "Google", Egress.ThirdParty),
    /**
     * Only Local has a null vendor.
     */
    Local("Local model", null, Egress.Local),
}
