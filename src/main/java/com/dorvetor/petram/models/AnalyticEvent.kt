package com.dorvetor.petram.models

import android.content.Context
import com.dorvetor.petram.Petram
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * One tracked event. Only payload is uploaded, written by a plain Gson (AnalyticEventAdapter), and
 * the whole event is what gets stored when an upload fails.
 */
class AnalyticEvent(val payload: Payload) {
    /**
     * event names what happened; occurredAt is UTC ISO 8601; userId is the signed-in user at the
     * time, if any. properties holds the event's own ids, then the attribution's.
     */
    class Payload(
        val event: String,
        val occurredAt: String,
        val userId: String?,
        val platform: String,
        val appVersion: String?,
        val properties: HashMap<String, String>
    )

    companion object {
        fun appLaunched(context: Context) = event(context, "APP_LAUNCHED")

        fun loggedIn(context: Context) = event(context, "LOGGED_IN")

        fun loggedOut(context: Context) = event(context, "LOGGED_OUT")

        fun loginFailed(context: Context) = event(context, "LOGIN_FAILED")

        fun forgotLogin(context: Context, usernameOrEmail: String) =
            event(context, "FORGOT_LOGIN", hashMapOf("username_or_email" to usernameOrEmail))

        fun onboardingLookup(context: Context) = event(context, "ONBOARDING_LOOKUP")

        fun completedOnboarding(context: Context, userId: String) =
            event(context, "COMPLETED_ONBOARDING", hashMapOf("onboarding_user_id" to userId))

        fun pageViewed(context: Context, page: Page, attribution: Attribution?) =
            event(context, "PAGE_VIEWED", hashMapOf("page_id" to page.id), attribution)

        fun menuOpened(context: Context, menu: Menu, attribution: Attribution?) =
            event(context, "MENU_OPENED", hashMapOf("menu_id" to menu.id), attribution)

        fun componentActioned(context: Context, component: Component, attribution: Attribution?) =
            event(context, "COMPONENT_ACTIONED", hashMapOf(
                "component_id" to component.id,
                "component_type" to component.componentType().name
            ), attribution)

        fun cardActioned(context: Context, card: Card, attribution: Attribution?) =
            event(context, "CARD_ACTIONED", hashMapOf("card_id" to card.cardId, "template_id" to card.templateId), attribution)

        /**
         * Reports something about the app itself, such as a storage fallback, under name.
         */
        fun telemetry(context: Context, name: String, data: HashMap<String, String>) =
            event(context, "TELEMETRY", HashMap(data).apply { put("name", name) })

        /**
         * The attribution is copied now, so later changes to it do not alter this event.
         */
        private fun event(context: Context, name: String, properties: HashMap<String, String> = HashMap(), attribution: Attribution? = null): AnalyticEvent {
            attribution?.let {
                it.pageId?.let { id -> properties["source_page_id"] = id }
                it.menuId?.let { id -> properties["source_menu_id"] = id }
                it.messageId?.let { id -> properties["source_message_id"] = id }
                it.subType?.let { subType -> properties["sub_type"] = subType }
                properties.putAll(it.metadata)
            }
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            format.timeZone = TimeZone.getTimeZone("UTC")
            return AnalyticEvent(Payload(name, format.format(Date()), Petram.user?.id, "android", appVersion(context), properties))
        }
    }
}
