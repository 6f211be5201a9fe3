package im.moria.app

/** A recent photo for the picker tray: a token to pull it + a small thumbnail. */
class RecentPhoto(val id: String, val thumb: ByteArray)
