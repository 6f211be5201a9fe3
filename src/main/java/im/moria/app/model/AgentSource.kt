/*
 * Three kinds of agent source, each carrying a user-facing label.
 */
package im.moria.app.model

enum class AgentSource(val label: String) {
    Hosted("Runs on your computer"),

    AiApp("Connected AI app"),

    Sdk("Custom agent"),
}
