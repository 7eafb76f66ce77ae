/*
 * Sealed hierarchy of upload failures that callers can match exhaustively with when; Retryable
 * wraps another throwable and reuses its message.
 */
package com.ixtarex.checker.upload

sealed class UploadException(message: String? = null, cause: Throwable? = null) :
    Exception(message, cause) {
    class Retryable(cause: Throwable) : UploadException(cause.message, cause)

    class ServerError(val httpCode: Int) : UploadException("server_error: $httpCode")
    object InvalidSignature : UploadException("invalid_signature")
    object StaleTimestamp : UploadException("stale_timestamp")
    object PayloadTooLarge : UploadException("payload_too_large")
    /**
     * Only error goes into the exception message; errorMessage is kept solely as a property.
     */
    class BadRequest(val error: String, val errorMessage: String) :
        UploadException("bad_request: $error")

    class MalformedResponse(cause: Throwable? = null) :
        UploadException("malformed_response", cause)
}
