package com.dorvetor.petram.networking

import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.AppUser
import com.dorvetor.petram.models.NewUser

/**
 * Request bodies, written by Gson with snake_case keys, e.g. ForgotPayload is
 * {"username_or_email": "..."}. Null fields are left out.
 */
class AzureLoginPayload(val token: String)

class OktaLoginPayload(val token: String, val userData: Map<String, Any>, val provider: String)

/**
 * {"otp": {"passcode": "123456"}}, or {} when no code is sent.
 */
class MFAPayload(val otp: OTPPayload?)

class OTPPayload(val passcode: String)

class ChangePasswordPayload(val oldPassword: String, val newPassword: String)

class UpdateUserMFAPayload(val preference: MFAPreferencePayload)

/**
 * type is "email", "sms" or "totp".
 */
class MFAPreferencePayload(val type: String, val phone: String? = null, val email: String? = null)

class ForgotPayload(val usernameOrEmail: String)

class OnboardingPayload(val newUser: NewUser)

class OnboardingAppPayload(val appUser: AppUser)

/**
 * Each event is written as its payload alone (AnalyticEventAdapter).
 */
class IngestPayload(val events: ArrayList<AnalyticEvent>)

class MessagingPayload(val messagingToken: MessagingToken)

class MessagingToken(
    val platform: String,
    val token: String,
    val locale: String? = null,
    val packageName: String? = null,
    val deviceId: String? = null
)

class SSOCredentials(val username: String, val password: String)

/**
 * {"action": {"confirm": {}}} for a confirm action.
 */
class PerformActionPayload(val action: ActionPerformPayload)

class ActionPerformPayload(val confirm: ConfirmActionPayload)

class ConfirmActionPayload

/**
 * Tag id to subscribed.
 */
class DynamicTagsPayload(val tags: HashMap<String, Boolean>)
