package im.moria.app.core.net

/** Text response: the status code and the body decoded as UTF-8. */
class HttpResponse(val status: Int, val body: String)
