package com.dorvetor.petram.models

/**
 * mfaPreference is "" with no MFA set up, else "email", "sms" or "totp"; it contains "pending"
 * while a chosen method is not yet verified.
 */
class User(
    val id: String,
    val username: String?,
    val firstName: String?,
    val lastName: String?,
    val preferredEmailAddress: String?,
    val preferredMobilePhoneNumber: String?,
    val mfaConfigured: Boolean,
    val mfaPreference: String
) {
    fun mfaSetupInProgress(): Boolean = mfaPreference.contains("pending")
}
