/*
 * Each entry sets a display label, an optional vendor, a default egress, default model text and a
 * lowercase runtime key.
 */
package im.moria.app.model

/** AI apps that can be connected as agents, with their defaults. */
enum class AiApp(
    val label: String,
    val vendor: String?,
    val defaultEgress: Egress,
    val defaultModel: String,
    val runtime: String,
) {
    /**
     * Entries with a vendor default to Egress.ThirdParty, but a null vendor does not mean
     * Egress.Local, since Other has none and is ThirdParty.
     */
    ClaudeCode("Claude Code", "Anthropic", Egress.ThirdParty, "Claude", "claude-code"),
    Codex("Codex CLI", "OpenAI", Egress.ThirdParty, "GPT", "codex"),
    GeminiCli("Gemini CLI", "Google", Egress.ThirdParty, "Gemini", "gemini"),
    /**
     * Junie, OpenCode and Goose share one pattern: no vendor, Egress.Local, and "Local model" as
     * the default model.
     */
    Junie("Junie", null, Egress.Local, "Local model", "junie"),
    ClaudeDesktop("Claude Desktop", "Anthropic", Egress.ThirdParty, "Claude", "claude-desktop"),
    Cursor("Cursor", "Cursor", Egress.ThirdParty, "Varies", "cursor"),
    Copilot("GitHub Copilot CLI", "GitHub", Egress.ThirdParty, "GPT", "copilot"),
    OpenCode("OpenCode", null, Egress.Local, "Local model", "opencode"),
    Goose("Goose", null, Egress.Local, "Local model", "goose"),
    Amp("Amp", "Sourcegraph", Egress.ThirdParty, "Configured model", "amp"),
    /** Any other MCP app. */
    Other("Another MCP app", null, Egress.ThirdParty, "Unknown", "other"),
}
