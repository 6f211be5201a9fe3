package im.moria.app.core.net

/** Binary response. No text decode (unlike [HttpResponse]) - the body is raw bytes. */
class BytesResponse(val status: Int, val body: ByteArray)
