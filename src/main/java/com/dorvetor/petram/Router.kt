/*
 * Router turns navigation requests into started activities, custom tabs or dialogs. Most methods
 * build an Intent for a target activity, attach extras (objects as Gson JSON, ids and flags as
 * plain values) and start it from the caller; some log an analytics event first. The login and
 * onboarding methods show MaterialDialogs whose text comes from optional config strings, with
 * string resources as fallback, and whose buttons lead into other Router methods such as
 * onboardEmployee, standardOnboardingPrompt and onboardNewUser. All routing decisions read global
 * state on Petram: config, application, authenticationProvider, analytics and assignments. A null
 * activity makes some methods do nothing, while methods that use !! throw NullPointerException.
 */
package com.dorvetor.petram

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.browser.customtabs.CustomTabsIntent
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dorvetor.petram.activities.AssignmentDetailActivity
import com.dorvetor.petram.activities.AssignmentsActivity
import com.dorvetor.petram.activities.CardDetailActivity
import com.dorvetor.petram.activities.DynamicTagActivity
import com.dorvetor.petram.activities.InboxActivity
import com.dorvetor.petram.activities.LoginActivity
import com.dorvetor.petram.activities.MFAOTPSetupActivity
import com.dorvetor.petram.activities.MFAPasscodeActivity
import com.dorvetor.petram.activities.MFAPasscodeActivityOptions
import com.dorvetor.petram.activities.MFAPromptActivity
import com.dorvetor.petram.activities.MFASetupActivity
import com.dorvetor.petram.activities.NewUserActivity
import com.dorvetor.petram.activities.OnboardingActivity
import com.dorvetor.petram.activities.PageActivity
import com.dorvetor.petram.activities.RSSFeedActivity
import com.dorvetor.petram.activities.RemotePageActivity
import com.dorvetor.petram.activities.SettingsActivity
import com.dorvetor.petram.activities.SplashActivity
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.AuthenticationProvider
import com.dorvetor.petram.models.Card
import com.dorvetor.petram.models.Config
import com.dorvetor.petram.models.Menu
import com.dorvetor.petram.models.ProvisionalUser
import com.dorvetor.petram.models.actions.Action
import com.dorvetor.petram.util.DateDeserializer
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.LibsBuilder
import java.util.Date

class Router {

    // page flows

    fun home(activity: Activity?, message: SnackMessage? = null) {
        // Opens the application's home page, logs a page view and finishes the caller.
        // Petram.application and activity must be non-null, or the !! calls throw.
        val intent = Intent(activity, PageActivity::class.java)

        message?.let {
            // The optional snack message is passed as a JSON string, so PageActivity has to parse
            // it with a matching Gson model.
            intent.putExtra("message", Gson().toJson(message))
        }

        intent.putExtra("page_id", Petram.application!!.home().id)
        Petram.analytics.track(AnalyticEvent.pageViewed(activity!!.applicationContext, Petram.application!!.home(), Attribution()))
        // The caller is finished before the new screen starts, so home replaces it rather than
        // stacking on top of it in the back stack.
        activity.finish()
        activity.startActivity(intent)
    }

    fun inbox(activity: Activity?, messageID: String? = null) {
        val intent = Intent(activity, InboxActivity::class.java)

        messageID?.let {
            intent.putExtra("message_id", it)
        }

        activity?.startActivity(intent)
    }

    fun settings(activity: Activity?) {
        val intent = Intent(activity, SettingsActivity::class.java)

        activity?.startActivity(intent)
    }

    fun legal(activity: Activity?) {
        LibsBuilder()
            .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
            .withActivityTitle(activity!!.getString(R.string.activity_title_acknowledgements))
            .start(activity)
    }

    fun login(activity: Activity?) {
        // With a live provider the user gets a yes/no choice dialog. A provider that is not live,
        // or no provider at all, goes straight to LoginActivity.
        Petram.authenticationProvider?.let {

            if (it.live) {
                loginChoices(activity, it)
                return
            }

            val intent = Intent(activity, LoginActivity::class.java)

            activity?.startActivity(intent)

            return
        }

        val intent = Intent(activity, LoginActivity::class.java)

        activity?.startActivity(intent)
    }

    /**
     * Builds the choice dialog. Positive hands off to provider.present and negative goes to
     * onboardNewUser. activity and Petram.config must be non-null.
     */
    fun loginChoices(activity: Activity?, provider: AuthenticationProvider) {
        val dialog = MaterialDialog(activity!!).apply {
            setOnShowListener {
                // The buttons are recolored only when the primary color string is exactly
                // "#ffffff". This is a case-sensitive string comparison, so "#FFFFFF" is left
                // alone. The listener runs at show time, when the action buttons exist.
                if (Petram.config!!.theme.primaryColor == "#ffffff") {
                    getActionButton(WhichButton.NEGATIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
                    getActionButton(WhichButton.POSITIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
                }
            }
        }
        // Each of the three texts uses the config string when it is not blank, otherwise a string
        // resource. For example, a blank loginPromptText with onboardingPromptText "Are you
        // staff?" gives that title.
        loginTitleText()?.let { dialog.title(text = it) } ?: dialog.title(res = R.string.message_employeeCheck)
        loginYesText()?.let { dialog.positiveButton(text = it) { provider.present(activity) } } ?: dialog.positiveButton(res= R.string.button_title_yes) {
            provider.present(activity)
        }
        loginNoText()?.let { dialog.negativeButton(text = it) { onboardNewUser(activity) } } ?: dialog.negativeButton(res= R.string.button_title_no) {
            onboardNewUser(activity)
        }

        dialog.show()
    }

    private fun loginTitleText(): String? {
        return when {
            // Login prompt text wins. Onboarding prompt text is the fallback, and blank values
            // count as missing.
            !Petram.config?.onboarding?.loginPromptText.isNullOrBlank() -> Petram.config?.onboarding?.loginPromptText
            !Petram.config?.onboarding?.onboardingPromptText.isNullOrBlank() -> Petram.config?.onboarding?.onboardingPromptText
            else -> null
        }
    }

    private fun loginYesText(): String? {
        return when {
            !Petram.config?.onboarding?.loginPromptYesText.isNullOrBlank() -> Petram.config?.onboarding?.loginPromptYesText
            else -> null
        }
    }

    private fun loginNoText(): String? {
        return when {
            !Petram.config?.onboarding?.loginPromptNoText.isNullOrBlank() -> Petram.config?.onboarding?.loginPromptNoText
            else -> null
        }
    }

    /**
     * Builds the onboarding dialog with up to three buttons. Unlike loginChoices, it recolors
     * every button with the secondary color, and Color.parseColor throws if that string is not a
     * valid color.
     */
    fun onboarding(activity: Activity?) {
        val dialog = MaterialDialog(activity!!).apply {
            setOnShowListener {
                getActionButton(WhichButton.NEUTRAL).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
                getActionButton(WhichButton.NEGATIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
                getActionButton(WhichButton.POSITIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
            }
        }
        // These config texts are only null-checked, not blank-checked, so an empty string is used
        // as the title or label as it is.
        Petram.config?.onboarding?.onboardingPromptText?.let { dialog.title(text = it) } ?: dialog.title(res = R.string.message_employeeCheck)
        Petram.config?.onboarding?.onboardingEmployeeButtonText?.let { dialog.positiveButton(text = it) { onboardEmployee(activity) } } ?: dialog.positiveButton(res= R.string.button_title_yes) {
            onboardEmployee(activity)
        }

        // add additional options for standard onboarding
        Petram.authenticationProvider?.let {
            // The neutral standard-onboarding button appears only when standard onboarding is
            // enabled, the provider is live, no separate standard prompt is configured, and the
            // auth type is not Standard. For example, with type Standard the employee button
            // already leads to standard onboarding, so no neutral button is added.
            if (!Petram.config!!.authentication.standardOnboardingDisabled && it.live && !Petram.config!!.authentication.standardOnboardingPrompt && Petram.config!!.authentication.type != Config.Authentication.AuthenticationType.Standard) {
                Petram.config?.authentication?.standardOnboardingButtonText?.let { text ->
                    dialog.neutralButton(text = text) {
                        onboardEmployee(activity, true)
                    }
                } ?: dialog.neutralButton(res = R.string.title_standardOnboarding) {
                    onboardEmployee(activity, true)
                }
            }
        }

        // The two flags are read once while the dialog is built. The negative button lambdas then
        // act on these captured values, not on config as it is at click time.
        val standardOnboardingDisabled = Petram.config!!.authentication.standardOnboardingDisabled
        val shouldPromptStandardOnboarding = Petram.config!!.authentication.standardOnboardingPrompt

        Petram.config?.onboarding?.onboardingAppUserButtonText?.let {
            dialog.negativeButton(text = it) {
                // With standardOnboardingPrompt set and onboarding not disabled, "no" leads to a
                // second yes/no dialog. Otherwise it goes straight to new-user onboarding.
                if (shouldPromptStandardOnboarding && !standardOnboardingDisabled) {
                    standardOnboardingPrompt(activity)
                } else {
                    onboardNewUser(activity)
                }
            }
        } ?: dialog.negativeButton(res= R.string.button_title_no) {
            if (shouldPromptStandardOnboarding && !standardOnboardingDisabled) {
                standardOnboardingPrompt(activity)
            } else {
                onboardNewUser(activity)
            }
        }

        dialog.show()
    }

    fun standardOnboardingPrompt(activity: Activity?) {
        val dialog = MaterialDialog(activity!!).apply {
            setOnShowListener {
                getActionButton(WhichButton.NEGATIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
                getActionButton(WhichButton.POSITIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
            }
        }
        // standardOnboardingButtonText serves as this dialog's title, with the employee-check
        // string as fallback.
        Petram.config?.authentication?.standardOnboardingButtonText?.let { dialog.title(text = it) } ?: dialog.title(res = R.string.message_employeeCheck)
        Petram.config?.authentication?.standardOnboardingPromptYesText?.let { dialog.positiveButton(text = it) { onboardEmployee(activity, true) } } ?: dialog.positiveButton(res= R.string.button_title_yes) {
            onboardEmployee(activity, true)
        }

        Petram.config?.authentication?.standardOnboardingPromptNoText?.let { dialog.negativeButton(text = it) { onboardNewUser(activity) } } ?: dialog.negativeButton(res= R.string.button_title_no) {
            onboardNewUser(activity)
        }

        dialog.show()
    }

    /**
     * The provisional user is always written as a JSON extra. With no argument, Gson serializes
     * null as the text "null".
     */
    fun onboardNewUser(activity: Activity?, provisional: ProvisionalUser? = null) {
        val intent = Intent(activity, NewUserActivity::class.java)

        intent.putExtra("provisional_user", Gson().toJson(provisional))
        activity?.startActivity(intent)
    }

    /**
     * Goes to OnboardingActivity when standard is requested, when no provider exists, when the
     * provider is not live, or when the configured type is Standard. Only a live provider with a
     * non-Standard type runs provider.present.
     */
    fun onboardEmployee(activity: Activity?, standard: Boolean = false) {
        if (standard) {
            standardOnboarding(activity)
            return
        }

        Petram.authenticationProvider?.let {
            if (!it.live) {
                standardOnboarding(activity)
                return
            }

            if (Petram.config!!.authentication.type == Config.Authentication.AuthenticationType.Standard) {
                standardOnboarding(activity)
                return
            }

            it.present(activity!!)
        } ?: run {
            standardOnboarding(activity)
            return
        }
    }

    fun standardOnboarding(activity: Activity?) {
        val intent = Intent(activity, OnboardingActivity::class.java)

        activity?.startActivity(intent)
    }

    // all the menu actions

    fun menu(activity: Activity?, menuID: String? = null, menu: Menu? = null, showBackButton: Boolean = false, attribution: Attribution? = null): Boolean {
        if (menuID == null) {
            menu?.let { menu ->
                attribution?.subType = null
                Petram.analytics.track(AnalyticEvent.menuOpened(activity!!.applicationContext, menu, attribution))

                menu.page()?.let { internalPage ->
                    if (page(activity, internalPage.id, menu.id, showBackButton, attribution)) {
                        return true
                    }
                }
            }
        } else {
            // The pair supplies the Menu for the analytics event as its first element and the
            // target page, whose id is opened, as its second.
            Petram.application?.menuFor(menuID)?.let { pair ->
                attribution?.subType = null
                Petram.analytics.track(AnalyticEvent.menuOpened(activity!!.applicationContext, pair.first, attribution))

                if (page(activity, pair.second.id, menuID, showBackButton, attribution)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * A pageID the application cannot resolve is handed to RemotePageActivity by id, without an
     * analytics event. A known page opens in PageActivity and is tracked. Both branches return
     * true.
     */
    fun page(activity: Activity?, pageID: String, menuID: String? = null, showBackButton: Boolean = false, attribution: Attribution? = null, message: SnackMessage? = null): Boolean {
        val page = Petram.application!!.page(pageID)
        if (page == null) {
            val intent = Intent(activity, RemotePageActivity::class.java)

            intent.putExtra("page_id", pageID)
            intent.putExtra("menu_id", menuID)
            intent.putExtra("show_back_button", showBackButton)

            attribution?.subType = null
            // Attribution is passed as an object extra, not as JSON, while the snack message is
            // JSON. Receivers must read each one in its own format.
            intent.putExtra("attribution", attribution)

            message?.let {
                intent.putExtra("message", Gson().toJson(message))
            }

            activity?.startActivity(intent)
            return true
        }

        val intent = Intent(activity, PageActivity::class.java)

        intent.putExtra("page_id", pageID)
        intent.putExtra("menu_id", menuID)
        intent.putExtra("show_back_button", showBackButton)

        attribution?.subType = null
        // The local-page branch requires a non-null activity because of the !!, while the remote
        // branch tolerates null and simply starts nothing.
        Petram.analytics.track(AnalyticEvent.pageViewed(activity!!.applicationContext, page, attribution))

        message?.let {
            intent.putExtra("message", Gson().toJson(message))
        }
        activity.startActivity(intent)
        return true
    }

    /**
     * The card is sent as JSON, and the detail screen always shows a back button. Always returns
     * true.
     */
    fun cardDetail(activity: Activity?, card: Card, attribution: Attribution? = null): Boolean {
        val intent = Intent(activity, CardDetailActivity::class.java)

        intent.putExtra("card", Gson().toJson(card))
        intent.putExtra("attribution", attribution)
        intent.putExtra("show_back_button", true)
        activity?.startActivity(intent)

        return true
    }

    // one-off actions

    fun web(activity: Activity?, url: String) {
        // Opens the URL in a Custom Tab whose toolbar uses the theme's primary color.
        // Petram.config and activity must be non-null.
        val cleanUrl = cleanURL(url)
        val builder = CustomTabsIntent.Builder()
        builder.setToolbarColor(Color.parseColor(Petram.config!!.theme.primaryColor))

        val customTabsIntent = builder.build()
        customTabsIntent.launchUrl(activity!!, Uri.parse(cleanUrl))
    }

    private fun cleanURL(url: String): String {
        return if (url.startsWith("https", true) || url.startsWith("http", true)) {
            url
        } else {
            "https://$url"
        }
    }

    fun rss(activity: Activity?, url: String) {
        val intent = Intent(activity, RSSFeedActivity::class.java)

        intent.putExtra("rss_url", url)
        activity?.startActivity(intent)
    }

    /**
     * SplashActivity is started with reload=true. The current activity is not finished here.
     */
    fun reload(activity: Activity?) {
        val intent = Intent(activity, SplashActivity::class.java)

        intent.putExtra("reload", true)
        activity?.startActivity(intent)
    }

    fun mfaPrompt(activity: Activity?, mandatory: Boolean? = false) {
        val intent = Intent(activity, MFAPromptActivity::class.java)

        // mandatory is nullable and is stored as a Boolean extra.
        intent.putExtra("mandatory", mandatory)
        activity?.startActivity(intent)
    }

    fun mfaPasscode(activity: Activity?, options: MFAPasscodeActivityOptions) {
        val intent = Intent(activity, MFAPasscodeActivity::class.java)

        intent.putExtra("options", Gson().toJson(options))
        activity?.startActivity(intent)
    }

    fun mfaSetup(activity: Activity?, preference: String) {
        // Only the exact, case-sensitive value "totp" goes to the OTP setup screen. Every other
        // preference goes to MFASetupActivity. Both screens receive the preference.
        if (preference == "totp") {
            val intent = Intent(activity, MFAOTPSetupActivity::class.java)
            intent.putExtra("preference", preference)
            activity?.startActivity(intent)
        } else {
            val intent = Intent(activity, MFASetupActivity::class.java)

            intent.putExtra("preference", preference)
            activity?.startActivity(intent)
        }
    }

    fun openPushSettings(activity: Activity?) {
        val intent = Intent()

        // API 26+ uses the official notification settings action. API 21 to 25 uses the same
        // action string with the "app_package" and "app_uid" extras. Older versions fall back to
        // the app details screen, addressed by a "package:" URI.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity!!.packageName)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                // for Android 5-7
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", activity!!.packageName)
                intent.putExtra("app_uid", activity.applicationInfo.uid)
            }

            else -> {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.data = Uri.parse("package:" + activity!!.packageName)
            }
        }

        // Every branch dereferences activity with !!, so it is smart-cast to non-null here. A null
        // activity throws in the when block before this line runs.
        activity.startActivity(intent)
    }

    fun dynamicTag(activity: Activity?, action: Action) {
        val intent = Intent(activity, DynamicTagActivity::class.java)

        // The action is serialized with snake_case field names, for example a field named
        // actionType is written as "action_type". DynamicTagActivity must decode it with the same
        // naming policy.
        val g = GsonBuilder()
            .setFieldNamingPolicy(
                com.google.gson.FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES
            )
            .registerTypeAdapter(Date::class.java, DateDeserializer())
            .create()

        intent.putExtra("action_data", g.toJson(action))
        activity?.startActivity(intent)
    }

    fun commPrefs(activity: Activity?) {
        // Opens DynamicTagActivity without an action_data extra.
        val intent = Intent(activity, DynamicTagActivity::class.java)
        activity?.startActivity(intent)
    }

    fun assignments(activity: Activity?, showBackButton: Boolean=false) {
        val intent = Intent(activity, AssignmentsActivity::class.java)

        intent.putExtra("show_back_button", showBackButton)
        activity?.startActivity(intent)
    }

    fun assignmentDetail(activity: Activity?, assignmentID: String) {

        // When the assignment id is unknown to Petram.assignments, nothing is started and the call
        // returns silently.
        Petram.assignments.lookup(assignmentID)?.let {
            val intent = Intent(activity, AssignmentDetailActivity::class.java)

            intent.putExtra("assignment_id", assignmentID)
            intent.putExtra("show_back_button", true)
            activity?.startActivity(intent)
        }
    }

    /**
     * Starts a prebuilt intent as it is. A null source activity makes this a no-op.
     */
    fun navigate(from: Activity?, to: Intent) {
        from?.startActivity(to)
    }
}
