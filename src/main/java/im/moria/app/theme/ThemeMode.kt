/*
 * Lists the three theme choices, each with a fixed display label.
 */
package im.moria.app.theme

enum class ThemeMode(val label: String) {
    System("System"),
    Light("Light"),
    Dark("Dark"),
}
