package com.dorvetor.petram.models

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import com.dorvetor.petram.Petram
import java.net.URL

/**
 * The client configuration the server sends in public_client_configs. Gson fills it, so defaults
 * and initialisers below only hold for the fields the server does not send.
 */
class Config(
    val theme: Theme,
    val assets: Assets,
    val urls: Urls,
    val password: Password,
    val onboarding: Onboarding,
    val authentication: Authentication,
    val mfa: Mfa,
    val forceUpdate: ForceUpdate?,
    val locales: List<Locale>
) {
    /**
     * Set from the response's current_locale, and by the language setting.
     */
    var currentLocale: Locale? = null

    class Theme(
        val primaryColor: String,
        val secondaryColor: String,
        val appBackgroundColor: String,
        val navigationBarTextColor: String,
        val onboardingLoginTextColor: String,
        val onboardingLoginBackgroundColor: String,
        val standardStatusBarStyle: String?,
        val defaultGlyphColor: String?,
        val homeGlyph: Glyph?,
        val inboxGlyph: Glyph?,
        val assignmentsGlyph: Glyph?,
        val components: Components?
    ) {
        /**
         * Glyphs take the default glyph colour, else the secondary colour.
         */
        fun glyphColor(): String = defaultGlyphColor ?: secondaryColor

        fun primaryColorList(): ColorStateList = ColorStateList.valueOf(Color.parseColor(primaryColor))

        fun secondaryColorList(): ColorStateList = ColorStateList.valueOf(Color.parseColor(secondaryColor))

        fun onboardingLoginTextColorList(): ColorStateList = ColorStateList.valueOf(Color.parseColor(onboardingLoginTextColor))

        /**
         * Theme-wide defaults for each component type; a component's own colour or glyph wins.
         */
        class Components(
            val calendarEventBackgroundColor: String?,
            val calendarEventTextColor: String?,
            val contactBackgroundColor: String?,
            val contactTextColor: String?,
            val contactColorEmail: String?,
            val contactColorWebsite: String?,
            val contactColorPhoneNumber: String?,
            val emailBackgroundColor: String?,
            val emailTextColor: String?,
            val emailGlyph: Glyph?,
            val fileBackgroundColor: String?,
            val fileTextColor: String?,
            val inboxBackgroundColor: String?,
            val inboxTextColor: String?,
            val linkBackgroundColor: String?,
            val linkTextColor: String?,
            val linkGlyph: Glyph?,
            val phoneBackgroundColor: String?,
            val phoneTextColor: String?,
            val phoneGlyph: Glyph?
        )
    }

    class Assets(
        val companyLogoUrl: URL,
        val logoNavigationUrl: URL?,
        val logoOnboardingUrl: URL?,
        val logoOnboardingNavigationUrl: URL?,
        val splashScreenLogoUrl: URL?
    )

    class Urls(
        val termsOfUseUrl: URL,
        val privacyPolicyUrl: URL,
        val electronicRecordsUrl: URL?,
        val androidAppUrl: URL?
    )

    enum class PasswordError {
        MinimumLengthError,
        RequireUppercaseError,
        RequireLowercaseError,
        RequireSymbolError,
        RequireNumberError
    }

    class Password(
        val minLength: Int,
        val requireUppercase: Boolean,
        val requireLowercase: Boolean,
        val requireSymbol: Boolean,
        val requireNumber: Boolean
    ) {
        /**
         * The first rule the password breaks, checked in PasswordError's order, or null. A symbol is
         * any character that is neither a letter nor a digit.
         */
        fun validate(password: String): PasswordError? = when {
            password.length < minLength -> PasswordError.MinimumLengthError
            requireUppercase && password.none { it.isUpperCase() } -> PasswordError.RequireUppercaseError
            requireLowercase && password.none { it.isLowerCase() } -> PasswordError.RequireLowercaseError
            requireSymbol && password.all { it.isLetterOrDigit() } -> PasswordError.RequireSymbolError
            requireNumber && password.none { it.isDigit() } -> PasswordError.RequireNumberError
            else -> null
        }
    }

    class Onboarding(
        val loginPromptText: String?,
        val loginPromptYesText: String?,
        val loginPromptNoText: String?,
        val onboardingPromptText: String?,
        val onboardingEmployeeButtonText: String?,
        val onboardingAppUserButtonText: String?,
        val employeeIdField: String?,
        val enableNewHireUx: Boolean,
        val attemptsBeforeNewHirePrompt: Int,
        val newHirePromptText: String?
    )

    class Authentication(
        val type: AuthenticationType,
        val standardOnboardingDisabled: Boolean,
        val standardOnboardingPrompt: Boolean,
        val standardOnboardingButtonText: String?,
        val standardOnboardingPromptYesText: String?,
        val standardOnboardingPromptNoText: String?
    ) {
        enum class AuthenticationType { Standard, Azure, Okta }
    }

    class Mfa(val mode: Mode) {
        enum class Mode { Disabled, Optional, Required }

        /**
         * Set once the prompt has been opened, so it shows at most once per loaded config.
         */
        @Transient
        var promptShown = false

        fun required(): Boolean = mode == Mode.Required

        /**
         * Offered while MFA is not disabled and the signed-in user has not configured it.
         */
        fun shouldShowPrompt(): Boolean =
            !promptShown && mode != Mode.Disabled && Petram.user?.mfaConfigured == false

        /**
         * How often a mandatory prompt has been dismissed, kept in the app's storage.
         */
        fun promptCount(context: Context): Int = Petram.storage.prefs(context).getInt(promptCountKey, 0)

        fun incrementPromptCount(context: Context): Int {
            val count = promptCount(context) + 1
            Petram.storage.prefs(context).edit().putInt(promptCountKey, count).apply()
            return count
        }

        fun resetPromptCount(context: Context) {
            Petram.storage.prefs(context).edit().remove(promptCountKey).apply()
        }

        private companion object {
            const val promptCountKey = "com.enspire.mfa-prompt-count"
        }
    }

    class ForceUpdate(val androidMinimumVersion: String?) {
        /**
         * True when the app's versionName is below androidMinimumVersion, compared number by number
         * ("1.9" < "1.10"); a missing part counts as 0.
         */
        fun shouldForceUpdate(context: Context): Boolean {
            val minimum = versionParts(androidMinimumVersion ?: return false)
            val current = versionParts(appVersion(context) ?: return false)
            for (i in 0 until maxOf(minimum.size, current.size)) {
                val difference = current.getOrElse(i) { 0 } - minimum.getOrElse(i) { 0 }
                if (difference != 0) return difference < 0
            }
            return false
        }

        private fun versionParts(version: String) =
            version.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
    }
}

/**
 * The versionName of the app this code runs in.
 */
internal fun appVersion(context: Context): String? =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName
