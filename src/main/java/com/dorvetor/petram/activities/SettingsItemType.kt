/*
 * Each SettingsItem row's kind; SettingsActivity adds them in this order.
 */
package com.dorvetor.petram.activities

enum class SettingsItemType {
    UserDetail, MFA, ChangePassword, CommunicationPreferences, Legal, TermsOfUse, PrivacyPolicy, Logout
}
