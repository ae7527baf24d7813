/*
 * Adapts Retrofit callbacks to LiveData. APICallback turns each finished call into one value of
 * the screen's response type by setting data.value. Each subclass supplies a result builder, which
 * usually ignores or unwraps the body, and an error mapper, usually taken from ErrorResponse.
 * Setting value directly requires the main thread, which Retrofit's default Android callback
 * executor provides for enqueued calls.
 */
package com.dorvetor.petram.networking

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.dorvetor.petram.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sets data once, on the main thread: result(body, null) on a 2xx, else result(null, error) with
 * the error body mapped by error. A call that fails outright maps an empty error body the same way.
 */
open class APICallback<T, D>(
    private val data: MutableLiveData<D>,
    private val result: (T?, Error?) -> D,
    private val error: (ErrorResponse) -> Error
) : Callback<T> {
    /**
     * body() can be null even on success, for example with a 204 reply, so result must accept a
     * null body.
     */
    override fun onResponse(call: Call<T>, response: Response<T>) {
        // isSuccessful means a code from 200 to 299. For example, a 404 goes to the else branch,
        // and its error body text is read once and passed to inflate.
        data.value = if (response.isSuccessful)
            result(response.body(), null)
        else
            result(null, error(ErrorResponse.inflate(response.errorBody()?.string())))
    }

    /**
     * Network and conversion failures carry no server message, so the mapper always receives an
     * ErrorResponse built from no body.
     */
    override fun onFailure(call: Call<T>, t: Throwable) {
        data.value = result(null, error(ErrorResponse.inflate(null)))
    }
}

/**
 * Verification replies have no body, so only the error reaches VerifyMFAResponse.
 */
class VerifyAuthenticatedMFACallback(data: MutableLiveData<VerifyMFAResponse>) : APICallback<Unit, VerifyMFAResponse>(
    data, { _, e -> VerifyMFAResponse(e) }, ErrorResponse::verifyMFAError)

/**
 * An unknown username or e-mail (404) reads as "failed to locate user".
 */
class ForgotCallback(data: MutableLiveData<ForgotResponse>, context: Context) : APICallback<Unit, ForgotResponse>(
    data, { _, e -> ForgotResponse(e) }, {
        // When no error with a status was parsed, it.error?.status is null and the code falls to
        // Error.unknown(). Any status other than 404, such as 500, also becomes unknown.
        if (it.error?.status == 404) Error.notFound(context.resources.getString(R.string.error_failLocateUser))
        else Error.unknown()
    })

/**
 * The onboarding-code and app onboarding routes share one error mapper and the same response type.
 */
class CompleteOnboardingCallback(data: MutableLiveData<CompleteOnboardingResponse>) : APICallback<Unit, CompleteOnboardingResponse>(
    data, { _, e -> CompleteOnboardingResponse(e) }, ErrorResponse::completeOnboardingError)

class CompleteAppOnboardingCallback(data: MutableLiveData<CompleteOnboardingResponse>) : APICallback<Unit, CompleteOnboardingResponse>(
    data, { _, e -> CompleteOnboardingResponse(e) }, ErrorResponse::completeOnboardingError)

class IngestAnalyticsCallback(data: MutableLiveData<IngestResponse>) : APICallback<Unit, IngestResponse>(
    data, { _, e -> IngestResponse(e) }, ErrorResponse::ingestAnalyticsError)

/**
 * Register and disable share the messaging error mapper.
 */
class RegisterTokenCallback(data: MutableLiveData<MessagingResponse>) : APICallback<Unit, MessagingResponse>(
    data, { _, e -> MessagingResponse(e) }, ErrorResponse::messagingError)

class DisableTokenCallback(data: MutableLiveData<MessagingResponse>) : APICallback<Unit, MessagingResponse>(
    data, { _, e -> MessagingResponse(e) }, ErrorResponse::messagingError)

class SSOTokenCallback(data: MutableLiveData<SSOTokenResponse>) : APICallback<SSOTokenAPIResponse, SSOTokenResponse>(
    data, { b, e -> SSOTokenResponse(b?.token, e) }, ErrorResponse::ssoTokenError)

/**
 * SSO perform reuses the SSO token error mapper.
 */
class SSOPerformCallback(data: MutableLiveData<SSOPerformResponse>) : APICallback<SSOPerformAPIResponse, SSOPerformResponse>(
    data, { b, e -> SSOPerformResponse(b?.url, e) }, ErrorResponse::ssoTokenError)

class PerformActionCallback(data: MutableLiveData<ActionResponse>) : APICallback<ActionAPIResponse, ActionResponse>(
    data, { b, e -> ActionResponse(b?.completion, e) }, ErrorResponse::performActionError)

/**
 * Every failure here becomes Error.unknown(), whatever the server's error body says.
 */
class GetActionTagsCallback(data: MutableLiveData<ActionTagsResponse>) : APICallback<UserTagsAPIResponse, ActionTagsResponse>(
    data, { b, e -> ActionTagsResponse(b?.userTags, e) }, { Error.unknown() })

class GetDynamicTagsCallback(data: MutableLiveData<UserTagsResponse>) : APICallback<UserTagsAPIResponse, UserTagsResponse>(
    data, { b, e -> UserTagsResponse(b?.userTags, e) }, { Error.unknown() })

class UpdateDynamicTagsCallback(data: MutableLiveData<UpdateTagsResponse>) : APICallback<Unit, UpdateTagsResponse>(
    data, { _, e -> UpdateTagsResponse(e) }, ErrorResponse::updateTagsError)

/**
 * A missing assignments key gives a null list alongside a null error.
 */
class FetchAssignmentsCallback(data: MutableLiveData<AssignmentsResponse>) : APICallback<AssignmentsAPIResponse, AssignmentsResponse>(
    data, { b, e -> AssignmentsResponse(b?.assignments, e) }, ErrorResponse::assignmentsError)

class UpdateAssignmentCallback(data: MutableLiveData<AssignmentResponse>) : APICallback<AssignmentAPIResponse, AssignmentResponse>(
    data, { b, e -> AssignmentResponse(b?.assignment, e) }, ErrorResponse::updateAssignmentError)
