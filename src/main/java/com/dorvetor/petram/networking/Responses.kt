/*
 * Holds the result wrappers that the networking requests deliver, one class per kind of request.
 * Every class has a nullable error field, and all but the error-only ones add a nullable result
 * field or list beside it. Nothing in the classes forces exactly one of the two to be set, so
 * readers check both. RSSResponse is the one whose filling is shown: parseFeed posts it with the
 * channel and a null error, or with a null channel and an unknown error.
 */
package com.dorvetor.petram.networking

import com.dorvetor.petram.models.Application
import com.dorvetor.petram.models.Asset
import com.dorvetor.petram.models.Assignment
import com.dorvetor.petram.models.Config
import com.dorvetor.petram.models.MFA
import com.dorvetor.petram.models.OnboardingUser
import com.dorvetor.petram.models.Page
import com.dorvetor.petram.models.Token
import com.dorvetor.petram.models.User
import com.dorvetor.petram.models.UserTag
import com.prof.rssparser.Channel

/**
 * What APIClient hands to its LiveData: a result, or the error that replaced it.
 */
class ApplicationResponse(val config: Config?, val app: Application?, val error: Error?)

class PageResponse(val page: Page?, val error: Error?)

class PresignedAssetResponse(val asset: Asset?, val error: Error?)

class LoginResponse(val token: Token?, val error: Error?)

class LoginTriggerMFAResponse(val mfaResponse: MFA?, val error: Error?)

class UserResponse(val user: User?, val error: Error?)

/**
 * Carries only an error, so a null error is all it can say about how the request went.
 */
class ChangePasswordResponse(val error: Error?)

/**
 * Carries both the updated user and the MFA data, and each may be null on its own.
 */
class UpdateMFAResponse(val user: User?, val mfaResponse: MFA?, val error: Error?)

class VerifyMFAResponse(val error: Error?)

class TriggerMFAResponse(val mfaResponse: MFA?, val error: Error?)

class ForgotResponse(val error: Error?)

class LookupResponse(val preliminaryUser: OnboardingUser?, val error: Error?)

class CompleteOnboardingResponse(val error: Error?)

class IngestResponse(val error: Error?)

class MessagingResponse(val error: Error?)

class SSOTokenResponse(val token: String?, val error: Error?)

class SSOPerformResponse(val url: String?, val error: Error?)

class ActionResponse(val completion: ActionCompletion?, val error: Error?)

class ActionTagsResponse(val userTags: List<UserTag>?, val error: Error?)

class UserTagsResponse(val userTags: List<UserTag>?, val error: Error?)

class UpdateTagsResponse(val error: Error?)

class AssignmentsResponse(val assignments: List<Assignment>?, val error: Error?)

class AssignmentResponse(val assignment: Assignment?, val error: Error?)

class RSSResponse(val channel: Channel?, val error: Error?)
