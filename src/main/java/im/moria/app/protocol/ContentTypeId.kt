package im.moria.app.protocol

/** Content type identifier: authority, type and major/minor version. */
data class ContentTypeId(
    val authorityId: String,
    val typeId: String,
    val versionMajor: Int,
    val versionMinor: Int,
)
