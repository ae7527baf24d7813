/*
 * Models an API failure as a type, an HTTP-style status and a detail message, with factories for
 * unknown (500), not-found (404) and unauthorized (401) errors that fall back to a fixed message
 * when none is given.
 */
package com.dorvetor.petram.networking

/**
 * Inside this package the name Error refers to this class rather than kotlin.Error.
 */
data class Error(val type: ErrorType, val status: Int, val detail: String) {
    companion object {
        fun unknown(message: String? = null): Error {
            if (message == null) {
                return Error(ErrorType.Unknown, 500, "An unknown error occurred. Please try again.")
            }

            return Error(ErrorType.Unknown, 500, message)
        }

        fun notFound(message: String? = null): Error {
            if (message == null) {
                return Error(ErrorType.NotFound, 404, "Resource not found")
            }

            return Error(ErrorType.NotFound, 404, message)
        }

        fun unauthorizedError(message: String? = null): Error {
            if (message == null) {
                return Error(ErrorType.Unauthorized, 401, "Unauthorized")
            }

            return Error(ErrorType.Unauthorized, 401, message)
        }
    }
}
