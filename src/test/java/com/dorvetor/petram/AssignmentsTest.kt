/*
 * Walks the assignments list and its task screens from a signed-in start, checking both what is
 * shown and the task-status bodies the server keeps in assignmentUpdates. openList() signs in and
 * reaches the list through the drawer, so every test begins on AssignmentsActivity. Tasks get
 * finished in three ways here: staying long enough on a page, coming back from a survey opened in
 * another app, and tapping the right component on a task's page. Each update lists task statuses
 * by task id, which lastUpdate() reads back from the most recent body.
 */
package com.dorvetor.petram

import android.content.Intent
import android.widget.TextView
import com.dorvetor.petram.activities.AssignmentDetailActivity
import com.dorvetor.petram.activities.AssignmentsActivity
import com.dorvetor.petram.device.Device
import com.google.gson.JsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Date

/** J13 assignments, from the start against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AssignmentsTest {
    private val device = Device()

    @After
    fun tearDown() = device.stop()

    private fun shows(text: String) = device.views().any { (it as? TextView)?.text?.contains(text) == true }

    private fun title() = device.top?.title?.toString()

    private fun signIn() {
        // Launches only when no screen is in front, so signIn() works whether or not the test has
        // launched already.
        if (device.top == null) device.launch()
        assertTrue(device.tapNavigation() && device.tap("Login"))
        device.type("input_email", "jane")
        device.type("input_password", "Passw0rd!")
        device.tap("btn_login")
        device.tap("Not Now")
    }

    /** Signs in and opens the list from the drawer's "Assignments" item. */
    private fun openList() {
        signIn()
        assertTrue(device.tapNavigation())
        // last{} takes the final view with that text, and the loop climbs parents because the text
        // view itself is not clickable; performClick() has to reach the clickable row.
        var item = device.views().last { (it as? TextView)?.text?.toString() == "Assignments" }
        while (!item.isClickable) item = item.parent as android.view.View
        item.performClick()
        // settle() lets the click's navigation finish before the screen in front is checked.
        device.settle()
        assertEquals(AssignmentsActivity::class.java, device.top?.javaClass)
    }

    /** The task statuses of the last update the server received, by task id. */
    private fun lastUpdate(): Map<String, String> = device.server.assignmentUpdates.last().getAsJsonArray("tasks")
        .associate { it.asJsonObject["task_id"].asString to it.asJsonObject["status"].asString }

    @Test
    fun theListShowsActiveAndCompletedAssignmentsThroughTheToggle() {
        openList()
        assertTrue(shows("Safety training") && shows("Benefits enrolment"))
        assertTrue(shows("3 tasks remaining"))
        assertFalse(shows("Welcome"))
        device.tap("Completed")
        assertTrue(shows("Welcome") && shows("All tasks completed"))
        assertFalse(shows("Safety training") || shows("Benefits enrolment"))
        device.tap("Active")
        assertTrue(shows("Safety training") && !shows("Welcome"))
    }

    @Test
    fun refreshFetchesTheListFromTheServerAndSaysSoWhenItFails() {
        openList()
        // The server finishes "Benefits enrolment" meanwhile (as done on another device).
        val benefits = device.server.assignments["u-jane"]!!.map { it.asJsonObject }.first { it["id"].asString == "asg-benefits" }
        benefits.addProperty("status", "Finished")
        val observers = device.processObservers
        device.tap("refresh_button")
        assertTrue(shows("Safety training") && !shows("Benefits enrolment"))
        device.tap("Completed")
        assertTrue(shows("Benefits enrolment") && shows("Welcome"))

        // With the server's tokens cleared the next refresh fails; the list keeps what it last
        // showed, and the process ends with the same observers it had before.
        device.server.tokens.clear()
        device.tap("refresh_button")
        assertTrue(shows("Failed to fetch assignments, please try again."))
        assertTrue(shows("Benefits enrolment"))
        assertEquals(observers, device.processObservers)
    }

    @Test
    fun aPageViewedLongEnoughIsSentAndShownAndTooShortIsRefused() {
        openList()
        device.tap("Safety training")
        assertEquals(AssignmentDetailActivity::class.java, device.top?.javaClass)
        assertEquals("Safety training", title())
        assertTrue(shows("Read the resources") && shows("Save the nurse line") && shows("Answer the survey"))

        device.tap("Read the resources")
        assertEquals("Resources", title())
        device.back()
        // Leaving the page at once is too short a visit, so a message names the task and nothing
        // is sent.
        assertTrue(shows("Please ensure you have taken enough time reading the page for Read the resources task"))
        assertTrue(device.server.assignmentUpdates.isEmpty())

        device.tap("Read the resources")
        // Eleven seconds on the page.
        Petram.assignments.taskStart = Date(System.currentTimeMillis() - 11_000)
        device.back()
        val body = device.server.assignmentUpdates.single()
        assertEquals("asg-safety", body["id"].asString)
        // The body lists all three tasks with only the read task finished, and the count line then
        // reads 1 completed and 2 remaining.
        assertEquals(mapOf("t-read" to "Finished", "t-call" to "NotStarted", "t-survey" to "NotStarted"), lastUpdate())
        assertTrue(shows("You have completed Read the resources"))
        assertTrue(shows("1 task completed, 2 tasks remaining"))
    }

    @Test
    fun aSurveyOpensForTheUserAndIsSentWhenTheUserComesBack() {
        openList()
        device.tap("Safety training")
        device.tap("Answer the survey")
        val survey = device.outside.last()
        assertEquals(Intent.ACTION_VIEW, survey.action)
        // The survey address is the server base without its trailing slash, then the survey path
        // and the signed-in user's id.
        assertEquals(device.server.baseURL.removeSuffix("/") + "/surveys/wellbeing?user_id=u-jane", survey.dataString)
        // Backgrounding and then foregrounding the app is the return from the survey, and that
        // return is what sends the survey task as finished.
        device.background()
        device.foreground()
        assertEquals("Finished", lastUpdate()["t-survey"])
        assertTrue(shows("You have completed Answer the survey"))
    }

    @Test
    fun theTaskComponentTappedIsSentAndAnotherIsNot() {
        openList()
        device.tap("Benefits enrolment")
        device.tap("Open the handbook")
        assertEquals("Resources", title())
        // Another component on the same page sends no update; only the handbook finishes this
        // task.
        device.tap("E-mail HR")
        assertTrue(device.server.assignmentUpdates.isEmpty())
        device.tap("Employee handbook")
        assertEquals(mapOf("t-handbook" to "Finished"), lastUpdate())
        assertTrue(shows("You have completed all tasks for Benefits enrolment"))
        // After the two backs the active list no longer holds Benefits enrolment, because all its
        // tasks are finished.
        device.back()
        device.back()
        assertTrue(shows("Safety training") && !shows("Benefits enrolment"))
        device.tap("Completed")
        assertTrue(shows("Benefits enrolment"))
    }

    @Test
    fun aTaskUpdateTheServerRefusesSaysSo() {
        openList()
        device.tap("Safety training")
        device.tap("Save the nurse line")
        assertEquals("Health", title())
        val observers = device.processObservers
        val held = device.server.assignments["u-jane"]!!
        // Emptying the user's assignments on the server makes the update fail; the dial intent
        // still goes out and the failure message is shown.
        device.server.assignments["u-jane"] = JsonArray()
        device.tap("Nurse line")
        assertEquals(Intent.ACTION_DIAL, device.outside.last().action)
        assertTrue(shows("Task Failed, Failed to update assignment, please try again."))
        // The task is still open, so tapping again sends it again.
        device.server.assignments["u-jane"] = held
        device.tap("Nurse line")
        assertEquals("Finished", lastUpdate()["t-call"])
        assertTrue(shows("You have completed Save the nurse line"))
        assertEquals(observers, device.processObservers)
    }
}
