package com.dorvetor.petram

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Assignments
import com.dorvetor.petram.models.AuthenticationProvider
import com.dorvetor.petram.models.Config
import com.dorvetor.petram.models.Diagnostics
import com.dorvetor.petram.models.Integration
import com.dorvetor.petram.models.Token
import com.dorvetor.petram.models.User
import com.dorvetor.petram.networking.APIClient
import com.dorvetor.petram.networking.ApplicationResponse

/**
 * Petram global state management
 *
 * [Petram] responsible for persisting the lifecycle of the application, if there is anything
 * that should do beyond the life of an [Activity] instance, it should be in this class
 */
open class Petram: Application() {

    companion object {

        /**
         * API
         *
         * Responsible for communicating with the Petram API server
         */
        val api = APIClient()

        /**
         * Router
         *
         * Maps application state onto screens
         */
        val router = Router()

        /**
         * Messaging
         *
         * Responsible for supporting push notifications
         */
        val messaging = Messaging()

        val permissions = Permissions()

        /**
         * Persistence
         *
         * Responsible for offline persistence of the token, user, messages and other local state
         */
        val storage = Persistence()

        /**
         * Current application model
         */
        var application: com.dorvetor.petram.models.Application? = null

        /**
         * Analytics
         *
         * Tracks analytic events and observes the process lifecycle
         */
        val analytics = Analytics()

        /**
         * Actions
         */
        val actions = Actions()

        val assignments = Assignments()

        val integrations = hashMapOf<String, Integration>()

        var callbacks = hashMapOf<String, (context: Context, config: Config) -> Unit>()

        /**
         * Specifies the authentication provider available, which is also signed out on [logout]
         */
        var authenticationProvider: AuthenticationProvider? = null

        var diagnostics: Diagnostics? = null

        var clientID = ""

        var host = ""

        /**
         * Push messaging token, loaded from storage and disabled on logout
         */
        var messagingToken: String? = null

        /**
         * true if current [Token] and [User] are both non-null
         */
        val isLoggedIn: Boolean
            get() {
                val hasToken = token != null
                val hasAccount = user != null
                return hasToken && hasAccount
            }

        /**
         * Current [Config]; its MFA prompt count is reset on logout
         */
        var config: Config? = null

        /**
         * Signs the current [User] out of the application, clears the cached session data and reloads
         * the router
         */
        fun logout(activity: Activity?) {
            // The activity must be non-null: it is dereferenced here before anything else runs, so
            // a null argument throws before any sign-out work happens.
            analytics.track(AnalyticEvent.loggedOut(activity!!.applicationContext))
            authenticationProvider?.logout(activity)
            // Checked after the provider sign-out. The MFA prompt reset and the messaging token
            // disable only happen for a full session; every branch still ends in cleanup and a
            // router reload.
            if (isLoggedIn) {
                config?.mfa?.resetPromptCount(activity.applicationContext)
                messagingToken?.let { token ->
                    api.disableToken(token).observe(ProcessLifecycleOwner.get()) {
                        cleanup(activity.applicationContext)
                        router.reload(activity)
                    }
                } ?: run {
                    cleanup(activity.applicationContext)
                    router.reload(activity)
                }
            } else {
                cleanup(activity.applicationContext)
                router.reload(activity)
            }

        }

        /**
         * Token and user are cleared last, so isLoggedIn stays true until the stored state and
         * integrations have been cleared.
         */
        private fun cleanup(context: Context) {
            messaging.logout(context)
            storage.clearToken(context)
            storage.clearUser(context)
            storage.clearMessages(context)
            storage.clearApplicationVersion(context)
            storage.clearLocaleCode(context)
            integrations.forEach { (_, integration) ->
                integration.logout()
            }
            token = null
            user = null
        }

        fun register(integration: Integration) {
            // Keyed by id, so registering a second integration with the same id replaces the
            // first.
            integrations[integration.id] = integration
        }

        var token: Token? = null
        var user: User? = null

        /**
         * Context passed to [load]
         */
        var context: Context? = null

        /**
         * Loads the persisted session state and requests the application from the API
         *
         * @param context Android [Context], used for persistence
         */
        fun load(context: Context?, clientID: String? = null, apiHost: String? = null, reload: Boolean = false): MutableLiveData<ApplicationResponse> {
            diagnostics?.log("Petram.load called")
            // A null context throws here.
            this.context = context!!
            // An explicit argument wins over the manifest meta-data. If both are missing, the
            // value is an empty string, not null.
            this.clientID = clientID ?: getClientId(context)
            this.host = apiHost ?: getAPIHost(context)
            // Migration runs before the token, user and messaging token loads below, so they read
            // already-migrated storage, and after the host, which its user refresh calls.
            storage.migrate(context)
            createNotificationChannel(context)
            token = storage.loadToken(context)
            user = storage.loadUser(context)
            messagingToken = storage.loadMessagingToken(context)
            // A reload skips the launch event and the user refresh, so repeated loads don't
            // double-count launches.
            if (!reload) {
                analytics.track(AnalyticEvent.appLaunched(context))
                user?.let {
                    // The stored user is used right away. It is replaced in storage and memory
                    // only when the response carries a user.
                    api.currentUser(context, it.id).observe(ProcessLifecycleOwner.get()) { response ->
                        response.user?.let { account ->
                            storage.saveUser(context, account)
                            Petram.user = account
                        }
                    }
                }
            }
            return api.getApplication(context)
        }

        private fun getClientId(context: Context): String {
            val ai: ApplicationInfo? = context.packageManager?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            return (ai?.metaData)?.getString("petram_client_id") ?: ""
        }

        private fun getAPIHost(context: Context): String {
            val ai: ApplicationInfo? = context.packageManager?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            return (ai?.metaData)?.getString("petram_host") ?: ""
        }

        private fun createNotificationChannel(context: Context) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = context.getString(R.string.notification_channel_name)
                val descriptionText = context.getString(R.string.notification_channel_desc)
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                // Created on every load. Android keeps the existing "messaging" channel and leaves
                // its importance unchanged, so repeat calls don't reset user choices.
                val channel = NotificationChannel("messaging", name, importance).apply {
                    description = descriptionText
                }
                // Register the channel with the system
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }

    }

    override fun onCreate() {
        super.onCreate()
        // Registered once per process, so analytics sees foreground and background transitions for
        // the whole app, not per activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(analytics)
    }

}
