/*
 * Wraps the app's Retrofit services so that each request returns a LiveData the caller observes
 * for a single response object. Each public method builds a Call from a service factory and
 * creates a fresh MutableLiveData. It enqueues a callback and returns the holder at once, before
 * any result exists. The callback fills the holder from one of three paths: a parsed success body,
 * the server's errorBody turned into an Error through ErrorResponse, or a failure message from
 * resources. A few responses also update shared state on Petram: storage, actions, assignments and
 * application. Locale-aware endpoints get their language tag from localeCode, which reads
 * Petram.storage.
 */
package com.dorvetor.petram.networking

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import androidx.lifecycle.MutableLiveData
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.AppUser
import com.dorvetor.petram.models.NewUser
import com.dorvetor.petram.models.Token
import com.dorvetor.petram.models.UserTag
import com.dorvetor.petram.models.actions.Action
import com.prof.rssparser.Parser
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Has no fields of its own, and each call makes its own LiveData, so concurrent requests never
 * share a result holder.
 */
class APIClient {

    init {
        // Uses Kotlin print, which writes to standard output without a newline, not to
        // Petram.diagnostics.
        print("Initializing API client")
    }

    fun localeCode(context: Context): String {
        // A stored locale always wins, and the device default is used only when storage returns
        // null. For example, with nothing stored on a device set to US English, toLanguageTag
        // gives "en-US".
        return Petram.storage.currentLocaleCode(context) ?: Locale.getDefault().toLanguageTag()
    }

    fun getApplication(context: Context): MutableLiveData<ApplicationResponse> {
        Petram.storage.applicationVersion(context)
        val localeCode = localeCode(context)
        val call = applicationService().getApplication(localeCode, null)
        val data = MutableLiveData<ApplicationResponse>()
        // Retrofit on Android delivers these callbacks on the main thread, which is the only
        // thread where LiveData accepts a direct value assignment.
        call.enqueue(object: Callback<APIResponse> {
            override fun onResponse(call: Call<APIResponse>, response: Response<APIResponse>) {
                val body = response.body()
                if (body != null) {
                    // Only the first client config and the first application are used. The body's
                    // currentLocale is copied onto that config so callers get both from one
                    // object.
                    val config = body.publicClientConfigs?.firstOrNull()
                    config?.currentLocale = body.currentLocale
                    val application = body.userApplications?.firstOrNull()
                    // SSO entries are attached to the application as an array. If the response has
                    // no application, they are dropped.
                    body.publicSsos?.let {
                        application?.ssos = it.toTypedArray()
                    }
                    // If the server sends completed IDs, they replace the stored set. If it sends
                    // none while Petram.user is set, the set is cleared to empty. If it sends none
                    // and there is no user, the stored set is left alone.
                    body.completedActionIds.let {
                        if (it != null)
                            Petram.actions.setCompleted(context, it.toMutableSet())
                        else if (Petram.user != null)
                            Petram.actions.setCompleted(context, mutableSetOf())
                    }
                    // Assignments are replaced only when the application carries them, so a
                    // response without them keeps the previous list.
                    application?.assignments?.let {
                        Petram.assignments.setAssignments(it)
                    }
                    body.applicationVersion.let {
                        // return@let leaves the block when the version is null, so a missing
                        // version never overwrites the stored one.
                        Petram.storage.setApplicationVersion(context, it ?: return@let )
                    }
                    Petram.diagnostics?.log("Petram.config fetched from API")
                    // A 2xx body can still yield a null config or application with no error. For
                    // example, an empty userApplications list gives ApplicationResponse(config,
                    // null, null).
                    data.value = ApplicationResponse(config, application, null)
                }
                else {
                // On a non-2xx status Retrofit leaves body() null and puts the server payload in
                // errorBody. That stream can be read only once.
                val error = ErrorResponse.inflate(response.errorBody()?.string())
                data.value = ApplicationResponse(null, null, error.applicationError())
                }
            }

            override fun onFailure(call: Call<APIResponse>, t: Throwable) {
                // onFailure covers transport and conversion failures where no HTTP response was
                // parsed.
                data.value = ApplicationResponse(null, null, Error.unknown(context.resources.getString(R.string.error_failedLoadApp)))
            }
        })
        return data
    }

    fun getPage(context: Context, pageID: String): MutableLiveData<PageResponse> {
        val localeCode = localeCode(context)
        val call = applicationService().getPage(pageID, localeCode)
        val data = MutableLiveData<PageResponse>()
        call.enqueue(object: Callback<APIResponse> {
            override fun onResponse(call: Call<APIResponse>, response: Response<APIResponse>) {
                val body = response.body()
                if (body != null) {
                    val page = body.userPages?.firstOrNull()
                    // The fetched page is merged into the shared application, so other holders of
                    // Petram.application see the new content, not only this caller.
                    page?.let { Petram.application?.updatePage(it) } // update the page held by the application
                    // A 2xx body with no pages is reported as a locate failure rather than left as
                    // an empty success.
                    val error = if (page != null)
                        null
                    else
                        Error.unknown(context.resources.getString(R.string.error_failedLocatePage))
                    data.value = PageResponse(page, error)
                }
                else {
                    try { // the error body may fail to read or parse
                        val json = response.errorBody()?.string()
                        val error = ErrorResponse.inflate(json)
                        data.value = PageResponse(null, error.pageError())
                    } catch (e: Exception) {
                        // The fallback here uses the locate-page message, while onFailure below
                        // uses the load-page message. That lets callers tell an unreadable error
                        // body from a failed transport.
                        data.value = PageResponse(null, Error.unknown(context.resources.getString(R.string.error_failedLocatePage)))
                    }
                }
            }

            override fun onFailure(call: Call<APIResponse>, t: Throwable) {
                data.value = PageResponse(null, Error.unknown(context.resources.getString(R.string.error_failedLoadPage)))
            }
        })
        return data
    }

    fun getPresignedAsset(context: Context, assetID: String): MutableLiveData<PresignedAssetResponse> {
        val call = applicationService().getPresignedAsset(assetID)
        val data = MutableLiveData<PresignedAssetResponse>()
        call.enqueue(object: Callback<APIResponse> {
            override fun onResponse(call: Call<APIResponse>, response: Response<APIResponse>) {
                val body = response.body()
                if (body != null) {
                    // Only the first presigned asset is used. An empty list becomes a locate-asset
                    // error.
                    val asset = body.presignedAssets?.firstOrNull()
                    val error = if (asset != null)
                        null
                    else
                        Error.unknown(context.resources.getString(R.string.error_failedLocateAsset))
                    data.value = PresignedAssetResponse(asset, error)
                }
                else {
                    val json = response.errorBody()?.string()
                    val error = ErrorResponse.inflate(json)
                    // Asset errors go through the same pageError conversion that getPage uses.
                    data.value = PresignedAssetResponse(null, error.pageError())
                }
            }

            override fun onFailure(call: Call<APIResponse>, t: Throwable) {
                data.value = PresignedAssetResponse(null, Error.unknown(context.resources.getString(R.string.error_failedLoadAsset)))
            }
        })
        return data
    }

    fun azureLogin(context: Context, token: String): MutableLiveData<LoginResponse> {
        // The identity-provider token is sent in the request body as AzureLoginPayload.
        val call = authenticationService().azureLogin(AzureLoginPayload(token))
        val data = MutableLiveData<LoginResponse>()
        call.enqueue(object: Callback<LoginAPIResponse> {
            override fun onResponse(call: Call<LoginAPIResponse>, response: Response<LoginAPIResponse>) {
                val body = response.body()
                if (body != null) {
                    // Azure, Okta and password login all build the same four-field Token, so
                    // downstream code cannot tell which route produced it.
                    val loginToken = Token(body.accessToken, body.clientId, body.userId, body.setupMfa)
                    data.value = LoginResponse(loginToken,null)
                }
                else {
                    val json = response.errorBody()?.string()
                    val error = ErrorResponse.inflate(json)
                    data.value = LoginResponse(null, error.loginError())
                }
            }

            override fun onFailure(call: Call<LoginAPIResponse>, t: Throwable) {
                data.value = LoginResponse(null, Error.unknown(context.resources.getString(R.string.error_failCompleteLogin)))
            }
        })
        return data
    }

    fun oktaLogin(context: Context, token: String, userData: Map<String, Any>): MutableLiveData<LoginResponse> {
        // The provider label in the payload is always "google", whatever userData holds.
        val call = authenticationService().oktaLogin(OktaLoginPayload(token, userData, "google"))
        val data = MutableLiveData<LoginResponse>()
        call.enqueue(object: Callback<LoginAPIResponse> {
            override fun onResponse(call: Call<LoginAPIResponse>, response: Response<LoginAPIResponse>) {
                val body = response.body()
                if (body != null) {
                    val loginToken = Token(body.accessToken, body.clientId, body.userId, body.setupMfa)
                    data.value = LoginResponse(loginToken,null)
                }
                else {
                    val json = response.errorBody()?.string()
                    val error = ErrorResponse.inflate(json)
                    data.value = LoginResponse(null, error.loginError())
                }
            }

            override fun onFailure(call: Call<LoginAPIResponse>, t: Throwable) {
                data.value = LoginResponse(null, Error.unknown(context.resources.getString(R.string.error_failCompleteLogin)))
            }
        })
        return data
    }

    fun login(context: Context, username: String, password: String, otp: MFAPayload?=null): MutableLiveData<LoginResponse> {
        // Credentials go to the loginService factory, not to the body. Without an otp the body is
        // MFAPayload(null), so a first attempt sends no code and a retry passes the code the user
        // entered.
        val call = loginService(username, password).login(otp ?: MFAPayload(null))
        val data = MutableLiveData<LoginResponse>()
        call.enqueue(object: Callback<LoginAPIResponse> {
            override fun onResponse(call: Call<LoginAPIResponse>, response: Response<LoginAPIResponse>) {
                val body = response.body()
                if (body != null) {
                    val loginToken = Token(body.accessToken, body.clientId,
                                       body.userId, body.setupMfa)
                    data.value = LoginResponse(loginToken,null)
                }
                else {
                    val json = response.errorBody()?.string()
                    val error = ErrorResponse.inflate(json)
                    data.value = LoginResponse(null, error.loginError())
                }
            }

            override fun onFailure(call: Call<LoginAPIResponse>, t: Throwable) {
                // Password login shows a credential-specific failure message; the SSO logins show
                // the generic completion message.
                data.value = LoginResponse(null, Error.unknown(context.resources.getString(R.string.error_failLoginValCred)))
            }
        })
        return data
    }

    fun triggerLoginMFA(context: Context, username: String, password: String): MutableLiveData<LoginTriggerMFAResponse> {
        val call = loginService(username, password).triggerMFA()
        val data = MutableLiveData<LoginTriggerMFAResponse>()
        call.enqueue(object: Callback<LoginTriggerMFAAPIResponse> {
            override fun onResponse(call: Call<LoginTriggerMFAAPIResponse>, response: Response<LoginTriggerMFAAPIResponse>) {
                val body = response.body()
                if (body != null) {
                    // first() needs mfaResponse to hold at least one entry. An empty list throws
                    // NoSuchElementException inside this callback, and no value is set.
                    data.value = LoginTriggerMFAResponse(body.mfaResponse.first(), null)
                }
                else {
                    val json = response.errorBody()?.string()
                    val error = ErrorResponse.inflate(json)
                    data.value = LoginTriggerMFAResponse(null, error.loginError())
                }
            }

            override fun onFailure(call: Call<LoginTriggerMFAAPIResponse>, t: Throwable) {
                data.value = LoginTriggerMFAResponse(null, Error.unknown(context.resources.getString(R.string.error_failMFATrigger)))
            }
        })
        return data
    }

    fun currentUser(context: Context, userID: String): MutableLiveData<UserResponse> {
        val call = userService().user(userID)
        val data = MutableLiveData<UserResponse>()
        call.enqueue(object: Callback<UserAPIResponse> {
            override fun onResponse(call: Call<UserAPIResponse>, response: Response<UserAPIResponse>) {
                val body = response.body()
                if (body != null) {
                    // A 2xx body with no users is mapped to notFound, not unknown, so callers can
                    // tell a missing account from a transport problem.
                    val user = body.clientUsers.firstOrNull()
                    if (user != null)
                        data.value = UserResponse(user, null)
                    else {
                        data.value = UserResponse(null, Error.notFound(context.resources.getString(R.string.error_failLocateUser)))
                    }
                }
                else {
                    val json = response.errorBody()?.string()
                    val error = ErrorResponse.inflate(json)
                    data.value = UserResponse(null, error.userError())
                }
            }

            override fun onFailure(call: Call<UserAPIResponse>, t: Throwable) {
                // Error.unknown is called without a message here, unlike most failure paths in
                // this class.
                data.value = UserResponse(null, Error.unknown())
            }
        })
        return data
    }

    fun changePassword(context: Context, oldPassword: String, newPassword: String): MutableLiveData<ChangePasswordResponse> {
        val call = userService().changePassword(ChangePasswordPayload(oldPassword, newPassword))
        val data = MutableLiveData<ChangePasswordResponse>()
        call.enqueue(object: Callback<ChangePasswordAPIResponse> {
            override fun onResponse(call: Call<ChangePasswordAPIResponse>, response: Response<ChangePasswordAPIResponse>) {
                val body = response.body()
                if (body != null) {
                    // A 2xx body that carries an error field is still treated as a failure. The
                    // server's detail is replaced by a fixed unauthorized message.
                    if (body.error != null) {
                        val error = Error.unauthorizedError(context.resources.getString(R.string.error_unableChangePass))
                        data.value = ChangePasswordResponse(error)
                    } else
                        data.value = ChangePasswordResponse(null)
                }
                else {
                    val json = response.errorBody()?.string()
                    val error = ErrorResponse.inflate(json)
                    data.value = ChangePasswordResponse(error.changePasswordError())
                }
            }

            override fun onFailure(call: Call<ChangePasswordAPIResponse>, t: Throwable) {
                data.value = ChangePasswordResponse(Error.unknown())
            }
        })
        return data
    }

    fun updateMFAPreference(context: Context, payload: UpdateUserMFAPayload): MutableLiveData<UpdateMFAResponse> {
        // Petram.token must be set before this call. When it is null, the !! throws
        // NullPointerException here and no request is sent.
        val call = userService().updateMFAPreference(Petram.token!!.userId, payload)
        val data = MutableLiveData<UpdateMFAResponse>()
        call.enqueue(object: Callback<UpdateMFAAPIResponse> {
            override fun onResponse(call: Call<UpdateMFAAPIResponse>, response: Response<UpdateMFAAPIResponse>) {
                val body = response.body()
                if (body != null) {
                    // Both a user and an MFA entry are required, and the user is checked first.
                    // For example, a body with one user and an empty mfaResponse yields the
                    // locate-MFA notFound error.
                    val user = body.clientUsers.firstOrNull()
                    if (user != null) {
                        val mfaResponse = body.mfaResponse.firstOrNull()
                        if (mfaResponse != null) {
                            data.value = UpdateMFAResponse(user, mfaResponse, null)
                        }
                        else
                            data.value = UpdateMFAResponse(null, null, Error.notFound(context.resources.getString(R.string.error_failLocateMFA)))
                    }
                    else {
                        data.value = UpdateMFAResponse(null, null, Error.notFound(context.resources.getString(R.string.error_failLocateUser)))
                    }
                }
                else {
                    val json = response.errorBody()?.string()
                    val error = ErrorResponse.inflate(json)
                    // Error bodies from this endpoint are mapped with changePasswordError.
                    data.value = UpdateMFAResponse(null, null, error.changePasswordError())
                }
            }

            override fun onFailure(call: Call<UpdateMFAAPIResponse>, t: Throwable) {
                data.value = UpdateMFAResponse(null, null, Error.unknown())
            }
        })
        return data
    }

    fun verifyAuthenticatedMFA(payload: MFAPayload): MutableLiveData<VerifyMFAResponse> {
        val call = mfaService().verifyAuthenticated(payload)
        val data = MutableLiveData<VerifyMFAResponse>()
        // The response is handled by VerifyAuthenticatedMFACallback, which receives this same
        // holder to fill.
        call.enqueue(VerifyAuthenticatedMFACallback(data))
        return data
    }

    fun triggerAuthenticatedMFA(): MutableLiveData<TriggerMFAResponse> {
        val call = mfaService().triggerAuthenticated()
        val data = MutableLiveData<TriggerMFAResponse>()
        call.enqueue(object: Callback<TriggerMFAAPIResponse> {
            override fun onResponse(call: Call<TriggerMFAAPIResponse>, response: Response<TriggerMFAAPIResponse>) {
                val body = response.body()
                if (body != null) {
                    val mfa = body.mfaResponse.firstOrNull()
                    if (mfa != null) {
                        data.value = TriggerMFAResponse(mfa, null)
                    } else {
                        val json = response.errorBody()?.string()
                        val error = ErrorResponse.inflate(json)
                        data.value = TriggerMFAResponse(null, error.triggerMFAError())
                    }
                } else {
                    val json = response.errorBody()?.string()
                    val error = ErrorResponse.inflate(json)
                    data.value = TriggerMFAResponse(null, error.triggerMFAError())
                }
            }

            override fun onFailure(call: Call<TriggerMFAAPIResponse>, t: Throwable) {
                val error = ErrorResponse.inflate("")
                data.value = TriggerMFAResponse(null, error.triggerMFAError())
            }
        })
        return data
    }

    fun forgot(context: Context, usernameOrEmail: String): MutableLiveData<ForgotResponse> {
        val call = forgotService().forgot(ForgotPayload(usernameOrEmail))
        val data = MutableLiveData<ForgotResponse>()
        // ForgotCallback gets the context as well as the holder, unlike the other callback classes
        // used here.
        call.enqueue(ForgotCallback(data, context))
        return data
    }

    fun onboardingLookup(context: Context, lastName: String, dateOfBirth: String, secret: String): MutableLiveData<LookupResponse> {
        // All three identity fields are sent together in one lookup request.
        val call = onboardingService().lookup(lastName, dateOfBirth, secret)
        val data = MutableLiveData<LookupResponse>()
        call.enqueue(object: Callback<LookupAPIResponse> {
            override fun onResponse(call: Call<LookupAPIResponse>, response: Response<LookupAPIResponse>) {
                val body = response.body()
                if (body != null) {
                    // A user found means success. Otherwise a server error field sends the flow to
                    // error-body parsing, and anything else becomes the wrong-lookup message.
                    val user = body.onboardingUsers.firstOrNull()
                    if (user != null) {
                        data.value = LookupResponse(user, null)
                    } else if (body.error != null) {
                        val json = response.errorBody()?.string()
                        val error = ErrorResponse.inflate(json)
                        data.value = LookupResponse(null, error.onboardingError())
                    } else {
                        data.value = LookupResponse(null, Error.unknown(context.resources.getString(
                            R.string.error_wrongLookup
                        )))
                    }
                }
                else {
                    val json = response.errorBody()?.string()
                    val error = ErrorResponse.inflate(json)
                    data.value = LookupResponse(null, error.onboardingError())
                }
            }

            override fun onFailure(call: Call<LookupAPIResponse>, t: Throwable) {
                data.value = LookupResponse(null, Error.unknown(context.resources.getString(R.string.error_wrongLookup)))
            }
        })
        return data
    }

    fun completeOnboarding(newUser: NewUser): MutableLiveData<CompleteOnboardingResponse> {
        // The onboarding code from the looked-up user addresses the request, and the whole NewUser
        // goes in the payload.
        val call = onboardingService().complete(newUser.onboardingUser.onboardingCode, OnboardingPayload(newUser))
        val data = MutableLiveData<CompleteOnboardingResponse>()
        call.enqueue(CompleteOnboardingCallback(data))
        return data
    }

    /**
     * App onboarding sends only the AppUser payload, with no onboarding code in the request.
     */
    fun completeAppOnboarding(newUser: AppUser): MutableLiveData<CompleteOnboardingResponse> {
        val call = onboardingService().completeApp(OnboardingAppPayload(newUser))
        val data = MutableLiveData<CompleteOnboardingResponse>()
        call.enqueue(CompleteAppOnboardingCallback(data))
        return data
    }

    fun ingestAnalytics(events: ArrayList<AnalyticEvent>): MutableLiveData<IngestResponse> {
        // The whole list goes out as one batch in a single request, however many events it holds.
        val call = analyticsService().ingest(IngestPayload(events))
        val data = MutableLiveData<IngestResponse>()
        call.enqueue(IngestAnalyticsCallback(data))
        return data
    }

    /**
     * Reading Settings.Secure.ANDROID_ID triggers the HardwareIds lint. On Android 8 and later
     * that value is scoped to the app's signing key and the device user.
     */
    @SuppressLint("HardwareIds")
    fun registerToken(context: Context, token: String): MutableLiveData<MessagingResponse> {
        // Registration sends the platform, push token, locale tag, package name and device ID.
        val call = messagingService().register(MessagingPayload(MessagingToken("android",
            token, localeCode(context), context.packageName, Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))))
        val data = MutableLiveData<MessagingResponse>()
        call.enqueue(RegisterTokenCallback(data))
        return data
    }

    fun disableToken(token: String): MutableLiveData<MessagingResponse> {
        // Disabling sends only the platform and the token, with none of the locale, package or
        // device fields used at registration.
        val call = messagingService().disable(MessagingPayload(MessagingToken("android", token)))
        val data = MutableLiveData<MessagingResponse>()
        call.enqueue(DisableTokenCallback(data))
        return data
    }

    fun ssoToken(ssoID: String, credentials: SSOCredentials?=null): MutableLiveData<SSOTokenResponse> {
        // Credentials are optional and go to the service factory. ssoPerform below always passes
        // null.
        val call = ssoService(credentials).token(ssoID)
        val data = MutableLiveData<SSOTokenResponse>()
        call.enqueue(SSOTokenCallback(data))
        return data
    }

    fun ssoPerform(ssoID: String, url: String, token: String): MutableLiveData<SSOPerformResponse> {
        // The service takes the token before the URL, the reverse of this method's parameter
        // order.
        val call = ssoService(null).perform(ssoID, token, url)
        val data = MutableLiveData<SSOPerformResponse>()
        call.enqueue(SSOPerformCallback(data))
        return data
    }

    fun performAction(action: Action, payload: PerformActionPayload): MutableLiveData<ActionResponse> {
        val call = actionService().perform(action.id, payload)
        val data = MutableLiveData<ActionResponse>()
        call.enqueue(PerformActionCallback(data))
        return data
    }

    fun getActionTags(action: Action, context: Context): MutableLiveData<ActionTagsResponse> {
        // Tag lookups pass the locale so tag labels come back in the user's language.
        val call = actionService().getActionTags(action.id, localeCode(context))
        val data = MutableLiveData<ActionTagsResponse>()
        call.enqueue(GetActionTagsCallback(data))
        return data
    }

    fun getDynamicTags(context: Context): MutableLiveData<UserTagsResponse> {
        val call = applicationService().getDynamicTags(localeCode(context))
        val data = MutableLiveData<UserTagsResponse>()
        call.enqueue(GetDynamicTagsCallback(data))
        return data
    }

    fun updateDynamicTags(context: Context, tags: List<UserTag>): MutableLiveData<UpdateTagsResponse> {
        // Tags are keyed by id, so a later duplicate overwrites an earlier one. For example, tags
        // ("a", true) then ("a", false) send only a to false.
        val map = HashMap<String, Boolean>()
        for (tag in tags) {
            map[tag.id] = tag.subscribed
        }
        val call = applicationService().updateDynamicTags(DynamicTagsPayload(map))
        val data = MutableLiveData<UpdateTagsResponse>()
        call.enqueue(UpdateDynamicTagsCallback(data))
        return data
    }

    fun fetchAssignments(): MutableLiveData<AssignmentsResponse> {
        val call = assignmentService().assignments()
        val data = MutableLiveData<AssignmentsResponse>()
        call.enqueue(FetchAssignmentsCallback(data))
        return data
    }

    fun updateAssignment(payload: AssignmentPayload): MutableLiveData<AssignmentResponse> {
        // The assignment id addresses the request, and payload.data() supplies the body.
        val call = assignmentService().updateAssignment(payload.assignmentId, payload.data())
        val data = MutableLiveData<AssignmentResponse>()
        call.enqueue(UpdateAssignmentCallback(data))
        return data
    }

    fun rssFeed(url: String): MutableLiveData<RSSResponse> {
        // A service is built for each feed URL, and perform() returns the raw response body as a
        // String of XML.
        val service = rssService(url)
        val call = service.perform()
        val data = MutableLiveData<RSSResponse>()
        call.enqueue(object: Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                val rssXML = response.body()
                if (rssXML != null) {
                    // GlobalScope.launch runs parseFeed on Dispatchers.Default, off the main
                    // thread and outside any lifecycle. Parsing continues even if no observer
                    // remains, and parseFeed receives data to publish its result.
                    val parser = Parser.Builder().build()
                    GlobalScope.launch {
                        parseFeed(parser, rssXML, data)
                    }
                } else {
                    // A null body covers non-2xx statuses. These messages are fixed English text,
                    // not resource strings.
                    data.value = RSSResponse(null, Error.unknown("Failed to fetch RSS feed"))
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                data.value = RSSResponse(null, Error.unknown("Failed to load RSS feed"))
            }
        })
        return data
    }

}
