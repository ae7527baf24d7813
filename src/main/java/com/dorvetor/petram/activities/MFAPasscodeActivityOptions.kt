package com.dorvetor.petram.activities

/**
 * What MFAPasscodeActivity is opened with, passed as JSON in its "options" extra. type is "login"
 * (username and password complete that login) or "authenticated" (MFA setup of a signed-in user).
 */
data class MFAPasscodeActivityOptions(
    val type: String,
    val username: String?,
    val password: String?,
    val title: String?,
    val showResendButton: Boolean,
    val message: String? = null
)
