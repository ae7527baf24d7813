/*
 * Holds optional settings for a task, and builds the survey link with the current user's id added.
 */
package com.dorvetor.petram.models

import android.net.Uri
import com.dorvetor.petram.Petram

class AssignmentTaskData (
    val componentId: String?,
    val shouldWatchVideoToEnd: Boolean?,
    val componentHighlightColor: String?,
    val actionId: String?,
    val surveyId: String?,
    val surveyLink: String?,
    val pageId: String?,
    val pageViewMinLength: Int?,
    val detectScrollToBottom: Boolean?,
) {

    fun buildSurveyLink(): String? {
        if (surveyLink == null) {
            return null
        }

        return try {
            val surveyParams = Uri.parse(surveyLink).buildUpon()

            // The builder returned by appendQueryParameter is never null, so "public" is used only
            // when Petram.user is null.
            if (Petram.user?.let { surveyParams.appendQueryParameter("user_id", it.id) } == null) {
                surveyParams.appendQueryParameter("user_id", "public")
            }

            surveyParams.build().toString()
        } catch (exception: Exception) {
            null
        }
    }
}
