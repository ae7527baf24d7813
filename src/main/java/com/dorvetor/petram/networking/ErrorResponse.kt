/*
 * Turns the body of a failed API response into an ErrorResponse and maps it to user-facing Error
 * values. inflate in the companion object parses the raw body with snake_case field naming. It
 * accepts either a wrapper holding error or errors, or a bare error object, and falls back to a
 * placeholder on null or unparsable input. Callers then pick the *Error method for the call that
 * failed. Most of these branch on error.status, while the onboarding ones match phrases in the
 * text that message() extracts.
 */
package com.dorvetor.petram.networking

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.net.HttpURLConnection

/**
 * Error payload parsed from a failed response; each *Error method below turns it into a
 * user-facing Error for one kind of call. Gson can leave error null despite its non-null type,
 * which is why each method checks it before reading it; a null error maps like an unknown status.
 */
data class ErrorResponse(
    var error: APIError,
    val errors: List<APIError>? = null
) {

    /**
     * Picks the text to match against. The single error's detail wins; otherwise the first list
     * entry's error string is used; otherwise it returns an empty string. The empty string
     * contains none of the phrases the onboarding checks look for, so those checks fall to their
     * generic branch.
     */
    fun message(): String {
        error?.let {
            return it.detail
        }

        errors?.let {
            it.firstOrNull()?.let { e ->
                e.error?.let { err ->
                    return err
                }
            }
        }

        return ""
    }

    /**
     * Only status 404 yields NotFound carrying that status; every other status, or a null error,
     * becomes Unknown with code 500.
     */
    fun applicationError(): Error {
        return if (error?.status == 404) Error(
            ErrorType.NotFound,
            error.status,
            "Failed to locate application"
        ) else Error(ErrorType.Unknown, 500, "Encountered unknown error locating user")
    }

    /**
     * Status 400 gives Unauthorized and 404 gives NotFound, both keeping the server status; any
     * other status or a null error gives Unknown with 500.
     */
    fun pageError(): Error {
        return when (error?.status) {
            HttpURLConnection.HTTP_BAD_REQUEST -> Error(
                ErrorType.Unauthorized,
                error.status,
                "Not authorized to view page"
            )
            HttpURLConnection.HTTP_NOT_FOUND -> Error(
                ErrorType.NotFound,
                error.status,
                "Failed to locate page"
            )
            else -> Error(ErrorType.Unknown, 500, "Encountered unknown error locating page")
        }
    }

    /**
     * Same 404-or-unknown split as applicationError, with user wording.
     */
    fun userError(): Error {
        return if (error?.status == 404) Error(
            ErrorType.NotFound,
            error.status,
            "Failed to locate user"
        ) else Error(ErrorType.Unknown, 500, "Encountered unknown error locating user")
    }

    /**
     * Only 401 is read as a wrong current password; every other outcome becomes a generic retry
     * message with code 500.
     */
    fun changePasswordError(): Error {
        return if (error?.status == 401) Error(
            ErrorType.Unauthorized,
            error.status,
            "Unauthorized. Current password invalid."
        ) else Error(
            ErrorType.Unknown,
            500,
            "Failed to change password, please try again."
        )
    }

    /**
     * Checks run in this order. Status 401 with code MFA_ENABLED and a detail containing Passcode
     * is not valid (a case-sensitive match) gives MFAEnabled asking for a valid code. Status 401
     * with that code but any other detail gives MFAEnabled asking for two-factor login. Status 401
     * with any other code gives Unauthorized, and any other status gives Unknown 500. Every path
     * inside this block returns, so the list fallback below runs only when error is null.
     */
    fun loginError(): Error {
        if (this.error != null) {
            return if (this.error.status == 401) {
                if (this.error.code == "MFA_ENABLED") {
                    if (this.error.detail.contains("Passcode is not valid")) Error(
                        ErrorType.MFAEnabled, this.error.status,
                        "invalid verification code, please try again with a valid code."
                    ) else Error(
                        ErrorType.MFAEnabled, this.error.status,
                        "MFA is enabled, please login with two-factor authentication."
                    )
                } else Error(
                    ErrorType.Unauthorized,
                    this.error.status,
                    "Invalid login credentials. Please try again with valid credentials."
                )
            } else Error(
                ErrorType.Unknown,
                500,
                "Failed to login, please try again with valid credentials."
            )
        }

        // Without a single error, fall back to the first entry of the error list.
        if (this.errors != null) {
            // Takes the status from the first entry and the message from its error string, always
            // as Unauthorized. An empty list or a null error string falls through to the generic
            // failure.
            this.errors.firstOrNull()?.let {
                this.errors.firstOrNull()?.error?.let{e ->
                    return Error(ErrorType.Unauthorized, it.status, e)
                }
            }
        }

        return Error(
            ErrorType.Unknown,
            500,
            "Failed to login, something went wrong. Please try again."
        )
    }

    /**
     * Matches the extracted message ignoring case; for example, a message of Onboarding Already
     * Completed hits the first branch. If both phrases appear, the first branch wins.
     */
    fun onboardingError(): Error {
        val m = message()
        return when {
            m.contains("already completed", true) -> Error(
                ErrorType.BadRequest,
                HttpURLConnection.HTTP_BAD_REQUEST,
                "You have already completed onboarding. Please login."
            )
            m.contains("failed to locate", true) -> Error(
                ErrorType.BadRequest,
                HttpURLConnection.HTTP_BAD_REQUEST,
                "Failed to locate user with the provided information. Please verify your input."
            )
            else -> Error(
                ErrorType.Unknown,
                500,
                "Something went wrong during lookup. Please try again."
            )
        }
    }

    /**
     * Uses the same phrase matching as onboardingError, plus two duplicate-account phrases.
     * message() is recomputed for each branch tried, and the first matching phrase decides, so a
     * message naming both the email and the username reports the email.
     */
    fun completeOnboardingError(): Error {
        return when {
            message().contains("already completed", true) -> Error(
                ErrorType.BadRequest,
                HttpURLConnection.HTTP_BAD_REQUEST,
                "You have already completed onboarding. Please login."
            )
            message().contains("Email address is already in use", true) -> Error(
                ErrorType.BadRequest,
                HttpURLConnection.HTTP_BAD_REQUEST,
                "Email address already registered. Please try again with a different email address or login."
            )
            message().contains("Username is already in use", true) -> Error(
                ErrorType.BadRequest,
                HttpURLConnection.HTTP_BAD_REQUEST,
                "Username is already in use. Please try again with a different username or login."
            )
            message().contains("failed to locate", true) -> Error(
                ErrorType.BadRequest,
                HttpURLConnection.HTTP_BAD_REQUEST,
                "Failed to locate user with the provided information. Please verify your input."
            )
            else -> Error(
                ErrorType.Unknown,
                500,
                "Failed to complete onboarding, please try again."
            )
        }
    }

    /**
     * Only 400 and 401 get specific types. A 500, any other status and a null error all become
     * Unknown 500, differing only in wording.
     */
    fun verifyMFAError(): Error {
        return when (error?.status) {
            HttpURLConnection.HTTP_BAD_REQUEST -> Error(
                ErrorType.BadRequest,
                HttpURLConnection.HTTP_BAD_REQUEST,
                "Invalid two-factor authentication payload."
            )
            HttpURLConnection.HTTP_UNAUTHORIZED -> Error(
                ErrorType.Unauthorized,
                HttpURLConnection.HTTP_UNAUTHORIZED,
                "Incorrect verification code, validation failed."
            )
            500 -> Error(
                ErrorType.Unknown,
                500,
                "Something went wrong verifying two-factor authentication, please try again."
            )
            else -> Error(
                ErrorType.Unknown,
                500,
                "Failed to verify two-factor authentication, please try again."
            )
        }
    }

    /**
     * For a 400, the detail is searched case-insensitively for three phrases in order. The
     * explicit returns leave the function directly from inside the when branch.
     */
    fun triggerMFAError(): Error {
        return when (error?.status) {
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                if (error.detail.contains("already completed", true)) {
                    return Error(
                        ErrorType.BadRequest,
                        HttpURLConnection.HTTP_BAD_REQUEST,
                        "You have already completed onboarding. Please login."
                    )
                } else if (error.detail.contains("Email address is already in use", true)) {
                    return Error(
                        ErrorType.BadRequest,
                        HttpURLConnection.HTTP_BAD_REQUEST,
                        "Email address already registered. Please try again with a different email address or login."
                    )
                } else if (error.detail.contains("Username is already in use", true)) {
                    return Error(
                        ErrorType.BadRequest,
                        HttpURLConnection.HTTP_BAD_REQUEST,
                        "Username is already in use. Please try again with a different username or login."
                    )
                }

                // A 400 whose detail matches none of the three phrases ends up as Unknown with
                // 500.
                return Error(
                    ErrorType.Unknown,
                    500,
                    "Failed to complete onboarding, please try again."
                )
            }
            // A server 500 is reported as BadRequest with code 400, using the same text as the
            // fallback branch.
            500 -> Error(
                ErrorType.BadRequest,
                HttpURLConnection.HTTP_BAD_REQUEST,
                "Failed to resend two-factor code, please try again."
            )
            else -> Error(
                ErrorType.Unknown,
                500,
                "Failed to resend two-factor code, please try again."
            )
        }
    }

    /**
     * Ignores the parsed content and always returns the same Unknown 500; messagingError and
     * ssoTokenError below follow the same pattern.
     */
    fun ingestAnalyticsError(): Error {
        return Error(
            ErrorType.Unknown,
            500,
            "Failed to ingest analytics, please try again."
        )
    }

    fun messagingError(): Error {
        return Error(
            ErrorType.Unknown,
            500,
            "Failed to register/disable token, please try again."
        )
    }

    fun ssoTokenError(): Error {
        return Error(
            ErrorType.Unknown,
            500,
            "Failed perform SSO, please try again."
        )
    }

    /**
     * For a 400, the server's own detail text reaches the user unchanged. A 500 becomes BadRequest
     * with code 400 and fixed wording. Any other status or a null error becomes Unknown 500. The
     * next three methods repeat this shape with their own wording.
     */
    fun performActionError(): Error {
        return when (error?.status) {
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                Error(ErrorType.BadRequest, HttpURLConnection.HTTP_BAD_REQUEST, error.detail)
            }
            500 -> {
                Error(
                    ErrorType.BadRequest,
                    HttpURLConnection.HTTP_BAD_REQUEST,
                    "Encountered error performing action, please try again."
                )
            }
            else -> Error(
                ErrorType.Unknown,
                500,
                "Failed to perform, please try again."
            )
        }
    }

    fun assignmentsError(): Error {
        return when (error?.status) {
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                Error(ErrorType.BadRequest, HttpURLConnection.HTTP_BAD_REQUEST, error.detail)
            }
            500 -> {
                Error(
                    ErrorType.BadRequest,
                    HttpURLConnection.HTTP_BAD_REQUEST,
                    "Encountered error fetching assignments, please try again."
                )
            }
            else -> Error(
                ErrorType.Unknown,
                500,
                "Failed to fetch assignments, please try again."
            )
        }
    }

    fun updateAssignmentError(): Error {
        return when (error?.status) {
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                Error(ErrorType.BadRequest, HttpURLConnection.HTTP_BAD_REQUEST, error.detail)
            }
            500 -> {
                Error(
                    ErrorType.BadRequest,
                    HttpURLConnection.HTTP_BAD_REQUEST,
                    "Encountered error updating assignment, please try again."
                )
            }
            else -> Error(
                ErrorType.Unknown,
                500,
                "Failed to update assignment, please try again."
            )
        }
    }

    fun updateTagsError(): Error {
        return when (error?.status) {
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                Error(ErrorType.BadRequest, HttpURLConnection.HTTP_BAD_REQUEST, error.detail)
            }
            500 -> {
                Error(
                    ErrorType.BadRequest,
                    HttpURLConnection.HTTP_BAD_REQUEST,
                    "Encountered error updating preferences, please try again."
                )
            }
            else -> Error(
                ErrorType.Unknown,
                500,
                "Failed to update preferences, please try again."
            )
        }
    }

    companion object {
        /**
         * Placeholder returned whenever the body cannot supply a usable error. Its error field is
         * whatever APIError.unknown builds, so the *Error methods see a non-null error here.
         */
        private fun unknown(): ErrorResponse {
            return ErrorResponse(error = APIError.unknown())
        }

        /**
         * Never throws: a null body, a parse exception, or a null result from both parse attempts
         * all return the placeholder. Example: a body of {"error":{"status":404,"detail":"x"}}
         * comes back as parsed, and userError then yields NotFound with 404.
         */
        fun inflate(body: String?): ErrorResponse {
            body?.let {
                // Maps snake_case JSON keys onto the camelCase Kotlin properties; a new instance
                // is built on each call.
                val gson = GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create()
                try {
                    val e = gson.fromJson(it, ErrorResponse::class.java)
                    if (e != null) {
                        // The wrapped result is accepted only when at least one of the two keys
                        // was present in the body.
                        if (e.error != null || e.errors != null) {
                            return e
                        }

                        // The body may be a bare error object rather than a wrapped one.
                        val err = gson.fromJson(it, APIError::class.java)
                            ?: return unknown()

                        // The bare error becomes the single error, with errors left null.
                        return ErrorResponse(err)
                    }

                    // Reached when Gson returned null for the whole body; the same bare-object
                    // parse is tried before giving up.
                    val err = gson.fromJson(it, APIError::class.java)
                    return err?.let { res -> ErrorResponse(error = res) } ?: unknown()
                } catch(e: Exception) {
                    // Malformed JSON, or a key whose value does not fit its property type, lands
                    // here instead of reaching the caller.
                    return unknown()
                }
            }
            return unknown()
        }
    }
}
