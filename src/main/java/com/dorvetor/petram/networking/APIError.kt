package com.dorvetor.petram.networking

/**
 * One error as the server sends it, e.g. {"status": 401, "code": "MFA_ENABLED", "detail": "..."}.
 */
class APIError(val status: Int, val detail: String, val code: String? = null, val error: String? = null) {
    companion object {
        fun unknown(): APIError {
            return APIError(500, "An unknown error occurred. Please try again.")
        }
    }
}
