/*
 * Response bodies read by Gson. One shared APIResponse serves the application, page and asset
 * calls, and each other endpoint has its own small class. Gson fills fields by reflection and
 * skips Kotlin's null checks, so even non-null fields can hold null when a key is missing.
 */
package com.dorvetor.petram.networking

import com.dorvetor.petram.models.Application
import com.dorvetor.petram.models.Asset
import com.dorvetor.petram.models.Assignment
import com.dorvetor.petram.models.Config
import com.dorvetor.petram.models.Locale
import com.dorvetor.petram.models.MFA
import com.dorvetor.petram.models.OnboardingUser
import com.dorvetor.petram.models.Page
import com.dorvetor.petram.models.SSO
import com.dorvetor.petram.models.User
import com.dorvetor.petram.models.UserTag
import com.dorvetor.petram.models.actions.ConfirmActionCompletion

/**
 * Response bodies as Gson reads them with snake_case keys, e.g. publicClientConfigs is
 * "public_client_configs". Each call fills only the fields it needs.
 */
class APIResponse(
    val publicClientConfigs: List<Config>?,
    val currentLocale: Locale?,
    val userApplications: List<Application>?,
    val publicSsos: List<SSO>?,
    val completedActionIds: List<String>?,
    val applicationVersion: String?,
    val userPages: List<Page>?,
    val presignedAssets: List<Asset>?
)

/**
 * The login reply; it has the same four fields as Token.
 */
class LoginAPIResponse(val accessToken: String, val clientId: String, val userId: String, val setupMfa: Boolean)

/**
 * The login-time MFA trigger reply, with the same shape as TriggerMFAAPIResponse.
 */
class LoginTriggerMFAAPIResponse(val mfaResponse: List<MFA>)

class TriggerMFAAPIResponse(val mfaResponse: List<MFA>)

/**
 * Users arrive as a list under the key "client_users".
 */
class UserAPIResponse(val clientUsers: List<User>)

class UpdateMFAAPIResponse(val clientUsers: List<User>, val mfaResponse: List<MFA>)

/**
 * error is typed Any? so that whatever JSON the server sends under "error" is accepted.
 */
class ChangePasswordAPIResponse(val error: Any?)

/**
 * Matches come back as a list under "onboarding_users".
 */
class LookupAPIResponse(val onboardingUsers: List<OnboardingUser>, val error: Any?)

class AssignmentsAPIResponse(val assignments: List<Assignment>?)

class AssignmentAPIResponse(val assignment: Assignment?)

/**
 * A null token or url is passed on unchanged by the SSO callbacks.
 */
class SSOTokenAPIResponse(val token: String?)

class SSOPerformAPIResponse(val url: String?)

/**
 * Shared by the action-tags and dynamic-tags calls.
 */
class UserTagsAPIResponse(val userTags: List<UserTag>?)

/**
 * A null completion is handed to ActionResponse as it is by PerformActionCallback.
 */
class ActionAPIResponse(val completion: ActionCompletion?)

/**
 * What performing an action completed; confirm is set for a confirm action.
 */
class ActionCompletion(val actionId: String, val confirm: ConfirmActionCompletion?)
