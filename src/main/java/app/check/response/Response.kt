package app.check.response

/**
 * A server response; ok tells whether the server accepted the request.
 */
abstract class Response {
    /**
     * Starts false, so a response counts as refused until this is set.
     */
    var ok: Boolean = false
}
