/*
 * Models a tappable link component and carries out its action when perform is called. The linkType
 * decides which nullable target field is read and where control goes: Petram.router, the
 * application's SSO providers or actions, or the assignments store. When a target cannot be
 * resolved, an IconSnackBar error is shown and the call ends early. Any branch that does not
 * return early falls through to record a componentActioned analytics event, with the attribution's
 * subType and metadata filled in along the way.
 */
package com.dorvetor.petram.models.components

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Patterns
import android.view.View
import android.webkit.URLUtil
import com.dorvetor.petram.Petram
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType
import com.dorvetor.petram.models.Glyph
import com.dorvetor.petram.ui.misc.IconSnackBar

/**
 * perform reads only the target fields that belong to linkType. For example, Web and Survey use
 * webLink, and SSO needs both ssoId and ssoUrlKey.
 */
class LinkComponent(id: String, name: String, type: String, val linkType: LinkType, val title: String, val description: String?, val webLink: String?, val menuId: String?, val rssUrl: String?, val pageId: String?, val ssoId: String?, val surveyId: String?, val assignmentId: String?, val ssoUrlKey: String?, val actionId: String?, var showDetail: Boolean, var backgroundColor: String?, var textColor: String?, val glyph: Glyph?) : Component(id, name, type) {
    override fun componentType(): ComponentType {
        return ComponentType.Link
    }

    private fun cleanURL(url: String): String {
        if (url.startsWith("https", true)) {
            return url
        } else if (url.startsWith("http", true)) {
            return url
        } else {
            return "https://$url"
        }
    }

    /**
     * When component is given, it replaces this as the component reported in the analytics event.
     * Attribution is changed in place and may be null, in which case no subType or metadata is
     * recorded.
     */
    fun perform(context: Context, activity: Activity, view: View, attribution: Attribution?, component: Component? = null) {
        val linkType = this.linkType
        if (linkType == null) {
            IconSnackBar.error(context, "Unable to open link, please try again", activity.resources, view).show()
            return
        }

        when (linkType) {
            LinkType.Web -> {
                attribution?.subType = "NAVIGATE_WEB"
                // A Web link without webLink shows the same error as a missing link type.
                val url = cleanURL(this.webLink ?: run {
                    IconSnackBar.error(context, "Unable to open link, please try again", activity.resources, view).show()
                    return
                })
                // The cleaned URL must pass both the Android URLUtil check and the WEB_URL pattern
                // before it is routed.
                if (!URLUtil.isValidUrl(url) || !Patterns.WEB_URL.matcher(url).matches()) {
                    IconSnackBar.error(activity, "Invalid URL: $url", activity.resources, view).show()
                    return
                }
                Petram.router.web(activity, url)
            }
            LinkType.RSS -> {
                attribution?.subType = "NAVIGATE_RSS"
                // A null rssUrl opens nothing and shows no error, but the event is still tracked.
                this.rssUrl?.let { Petram.router.rss(activity, it) }
            }
            LinkType.Page -> {
                this.pageId?.let { pageId ->
                    attribution?.subType = "NAVIGATE_PAGE"
                    // When router.page returns false the page could not be opened, and the error
                    // names the link's title.
                    if (!Petram.router.page(activity, pageId, null, true, attribution)) {
                        IconSnackBar.error(context, "Failed to locate ${this.title} page", activity.resources, view).show()
                    }
                }
            }

            LinkType.SSO -> {
                attribution?.subType = "NAVIGATE_SSO"
                // SSO links need a signed-in user. After that, each lookup (link fields, provider
                // by id, URL by key) stops the call with its own message.
                if (!Petram.isLoggedIn) {
                    IconSnackBar.error(context, "You must be logged in to access this resource.", activity.resources, view).show()
                    return
                }
                val link = ssoLink()
                if (link == null) {
                    IconSnackBar.error(context, "Unable to locate link, please try again.", activity.resources, view).show()
                    return
                }
                // This assumes Petram.application is set, because the !! throws otherwise.
                val sso = Petram.application!!.ssoForID(link.id)
                if (sso == null) {
                    IconSnackBar.error(context, "Unable to locate SSO provider, please try again.", activity.resources, view).show()
                    return
                }
                val ssourl = sso.urlForKey(link.key)
                if (ssourl == null) {
                    IconSnackBar.error(context, "Unable to locate URL, please try again.", activity.resources, view).show()
                    return
                }

                // The callback shows any error the provider reports. Analytics below is tracked
                // once sso.perform returns, regardless of that error.
                sso.perform(context, activity, view, ssourl) { error ->
                    error?.let { IconSnackBar.error(context, it, activity.resources, view).show() }
                }
            }

            LinkType.Menu -> {
                attribution?.subType = "NAVIGATE_MENU"
                this.menuId?.let { menuId ->
                    if (!Petram.router.menu(activity, menuId, null, true, attribution)) {
                        IconSnackBar.error(context, "Failed to locate ${this.title} page", activity.resources, view).show()
                    }
                }
            }

            LinkType.Action -> {
                attribution?.subType = "PERFORM_ACTION"
                // With a null actionId nothing runs but the event is still tracked. A missing
                // action ends the call without tracking.
                this.actionId?.let { actionId ->
                    val action = Petram.application!!.actionForID(actionId)
                    if (action == null) {
                        IconSnackBar.error(context, "Unable to locate action, please reload your application and try again.", activity.resources, view).show()
                        return
                    }

                    action.perform(context, activity, view)
                }
            }

            LinkType.Survey -> {
                // The survey URL is built from webLink, not surveyId. surveyId only goes into the
                // attribution metadata.
                val link = surveyLink()
                if (link == null) {
                    IconSnackBar.error(context, "Unable to locate survey, please reload your application and try again.", activity.resources, view).show()
                    return
                }
                attribution?.subType = "NAVIGATE_SURVEY"
                this.surveyId?.let { attribution?.metadata?.put("survey_id", it) }
                Petram.router.web(activity, link)
            }

            LinkType.Assignment -> {
                // A null assignmentId returns silently, with no error message and no analytics
                // event.
                val assignmentId = this.assignmentId ?: return
                val assignment = Petram.assignments.lookup(assignmentId)
                if (assignment == null) {
                    IconSnackBar.error(context, "Unable to locate assignment, please reload your application and try again.", activity.resources, view).show()
                    return
                }
                attribution?.subType = "NAVIGATE_ASSIGNMENT"
                attribution?.metadata?.put("assignment_id", assignmentId)
                Petram.router.assignmentDetail(activity, assignmentId)
            }
        }

        if (component != null) {
            Petram.analytics.track(AnalyticEvent.componentActioned(context, component, attribution))
        } else {
            Petram.analytics.track(AnalyticEvent.componentActioned(context, this, attribution))
        }
    }

    /**
     * Both ssoId and ssoUrlKey are required. If either is null there is no link, and perform
     * reports that as an error.
     */
    private fun ssoLink(): SSOLink? {
        val id = ssoId ?: return null
        val key = ssoUrlKey ?: return null
        return SSOLink(id, key)
    }

    private class SSOLink(val id: String, val key: String)

    /**
     * Returns null when webLink is missing or when parsing or building throws, and perform then
     * shows the survey as not found.
     */
    private fun surveyLink(): String? {
        val url = webLink ?: return null

        return try {
            val builder = Uri.parse(url).buildUpon()
            // Tag the survey with the current user, or "public" when nobody is signed in
            val userId = Petram.user?.let {
                builder.appendQueryParameter("user_id", it.id)
            }

            if (userId == null) builder.appendQueryParameter("user_id", "public")

            builder.build().toString()
        } catch (e: Exception) {
            null
        }
    }
}
