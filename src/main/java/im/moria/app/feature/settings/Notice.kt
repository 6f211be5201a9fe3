package im.moria.app.feature.settings

/** A third-party notice: component name, licence and copyright holder. */
internal data class Notice(
    val name: String,
    val license: String,
    val holder: String,
)
