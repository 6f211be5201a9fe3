/*
 * A closed set of four file kinds, so exhaustive when expressions must cover each one.
 */
package im.moria.app.model

enum class FileKind { Photo, Video, Voice, File }
