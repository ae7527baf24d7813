/*
 * Binds an inbox component as one card with two tappable halves: the left calls the component's
 * inbox action and the right its assignments action. Titles, card colour, text colour and both
 * glyphs each resolve in the same order: the component's own value, then the theme in
 * Petram.config, then a built-in default. Two badges show the unread message count and the active
 * assignment count. These counts are read once per bind, so the badges only change when the item
 * is rebound. Each tap reports the component to the assignment tracker before calling the
 * component's action. A matching active task makes the card pulse.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.card.MaterialCardView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AssignmentTaskType
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.components.InboxComponent
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

class InboxItem(private val component: InboxComponent, private var context: Context?, private var activity: FragmentActivity?, val attribution: Attribution? = null) : ComponentItem(component, context) {

    override fun getLayout(): Int = R.layout.component_inbox

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)

        // Button text.
        val existingInboxTitle = component.title
        // A null component title falls back to the literal "Inbox", and a null assignment title
        // falls back to "Tasks" below.
        if (existingInboxTitle != null) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvInbox)?.text = existingInboxTitle
        }
        else {
            viewHolder.itemView.findViewById<TextView>(R.id.tvInbox)?.text = "Inbox"
        }
        val existingButtonTitle = component.assignmentTitle
        if (existingButtonTitle != null) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvAssignments)?.text = existingButtonTitle
        }
        else {
            viewHolder.itemView.findViewById<TextView>(R.id.tvAssignments)?.text = "Tasks"
        }

        // Buttons.
        viewHolder.itemView.findViewById<ConstraintLayout>(R.id.left_area).setOnClickListener {
            Petram.assignments.componentActioned(activity!!, component.id)
            this.component.inbox(context!!, activity!!, viewHolder.itemView, attribution, component)
        }
        viewHolder.itemView.findViewById<ConstraintLayout>(R.id.right_area).setOnClickListener {
            Petram.assignments.componentActioned(activity!!, component.id)
            this.component.assignments(context!!, activity!!, viewHolder.itemView, attribution, component)
        }

        // Card background.
        val componentBackgroundColor = component.backgroundColor
        // Colour strings go through Color.parseColor, which accepts forms such as "#RRGGBB" and
        // throws IllegalArgumentException on anything it cannot parse, so a malformed component or
        // theme colour fails the bind.
        if (componentBackgroundColor != null) {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.parseColor(componentBackgroundColor))
        }
        else if (Petram.config?.theme?.components?.inboxBackgroundColor != null) {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(
                Color.parseColor(Petram.config?.theme?.components?.inboxBackgroundColor!!))
        }
        else {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.WHITE)
        }

        // Text color.
        val componentTextColor = component.textColor
        // The same three-step fallback gives both labels one colour, ending at black.
        if (componentTextColor != null) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvInbox).setTextColor(Color.parseColor(componentTextColor))
            viewHolder.itemView.findViewById<TextView>(R.id.tvAssignments).setTextColor(Color.parseColor(componentTextColor))
        }
        else if (Petram.config?.theme?.components?.inboxTextColor != null) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvInbox).setTextColor(Color.parseColor(Petram.config?.theme?.components?.inboxTextColor!!))
            viewHolder.itemView.findViewById<TextView>(R.id.tvAssignments).setTextColor(Color.parseColor(Petram.config?.theme?.components?.inboxTextColor!!))
        }
        else {
            viewHolder.itemView.findViewById<TextView>(R.id.tvInbox).setTextColor(Color.BLACK)
            viewHolder.itemView.findViewById<TextView>(R.id.tvAssignments).setTextColor(Color.BLACK)
        }

        // Inbox glyph.
        val theme = Petram.config?.theme
        val defaultGlyphColor = theme?.defaultGlyphColor
        // The glyph colour comes from the theme's defaultGlyphColor if set, otherwise from the
        // inbox_icon_default_color resource. Both placeholder icons share it.
        val glyphColor = if (defaultGlyphColor != null) { Color.parseColor(defaultGlyphColor) } else null
        val actualGlyphColor = glyphColor ?: ContextCompat.getColor(activity!!, R.color.inbox_icon_default_color)
        // This 70 dp inbox icon is shown directly when neither the component nor the theme names a
        // glyph. Otherwise it is handed to populateGlyph along with the target view.
        val placeholder = IconicsDrawable(activity!!.applicationContext)
            .icon(FontAwesome.Icon.faw_inbox)
            .color(actualGlyphColor)
            .sizeDp(70)
        val inboxGlyph = component.glyph
        val configInboxGlyph = Petram.config?.theme?.inboxGlyph
        // A glyph set on the component overrides the theme's inboxGlyph.
        if (inboxGlyph != null) {
            val ref = viewHolder.itemView.findViewById<IconicsImageView>(R.id.inboxIcon)
            populateGlyph(activity, inboxGlyph, ref, placeholder)
        }
        else if (configInboxGlyph != null) {
            val ref = viewHolder.itemView.findViewById<IconicsImageView>(R.id.inboxIcon)
            populateGlyph(activity, configInboxGlyph, ref, placeholder)
        }
        else {
            viewHolder.itemView.findViewById<IconicsImageView>(R.id.inboxIcon).icon = placeholder
        }

        // Configure the inbox badge.
        val messages = Petram.messaging.messages
        // Counts the unread messages. At zero the badge is hidden rather than showing "0".
        val messagesCount = messages.count { !it.read }
        if (messagesCount == 0) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvInboxBadge).visibility = View.GONE
        }
        else {
            viewHolder.itemView.findViewById<TextView>(R.id.tvInboxBadge).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.tvInboxBadge).text = messagesCount.toString()
        }

        // Assignments glyph.
        val assignmentsPlaceholder = IconicsDrawable(activity!!.applicationContext)
            .icon(FontAwesome.Icon.faw_tasks)
            .color(actualGlyphColor)
            .sizeDp(70)
        val assignmentGlyph = component.assignmentGlyph
        val configAssignmentsGlyph = Petram.config?.theme?.assignmentsGlyph
        // The component's assignmentGlyph wins over the theme's assignmentsGlyph, with the
        // placeholder as the last resort.
        if (assignmentGlyph != null) {
            val ref = viewHolder.itemView.findViewById<IconicsImageView>(R.id.assignmentsIcon)
            populateGlyph(activity, assignmentGlyph, ref, assignmentsPlaceholder)
        }
        else if (configAssignmentsGlyph != null) {
            val ref = viewHolder.itemView.findViewById<IconicsImageView>(R.id.assignmentsIcon)
            populateGlyph(activity, configAssignmentsGlyph, ref, assignmentsPlaceholder)
        }
        else {
            viewHolder.itemView.findViewById<IconicsImageView>(R.id.assignmentsIcon).icon = assignmentsPlaceholder
        }

        // Configure the assignments badge.
        val activeAssignmentCount = Petram.assignments.active.size
        if (activeAssignmentCount == 0) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvAssignmentsBadge).visibility = View.GONE
        }
        else {
            viewHolder.itemView.findViewById<TextView>(R.id.tvAssignmentsBadge).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.tvAssignmentsBadge).text = activeAssignmentCount.toString()
        }

        // Pulse for the assignment
        val cardView = viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView)
        pulseForTask(cardView)
    }

    /**
     * Pulses the card only when the current task is a ComponentActioned task naming this
     * component's id. Any other state returns without touching the card.
     */
    private fun pulseForTask(cardView: MaterialCardView) {

        // Make sure there is an assignment in progress.
        val activeTask = Petram.assignments.activeTask ?: return

        // Make sure the task is appropriate type and requires an action for this component
        if (activeTask.taskType != AssignmentTaskType.ComponentActioned) { return }
        val taskComponentId = activeTask.taskData.componentId ?: return
        if (taskComponentId != component.id) { return }

        // The end colour follows the same precedence as the card background set in bind. "#FFFFFF"
        // matches that background's Color.WHITE default, so the pulse finishes on the colour the
        // card already has.
        var endColor = "#FFFFFF"
        if (component.backgroundColor != null) {
            endColor = component.backgroundColor
        }
        else if (Petram.config?.theme?.components?.inboxBackgroundColor != null) {
            endColor = Petram.config?.theme?.components!!.inboxBackgroundColor!!
        }

        // The highlight comes from the task data, otherwise from the theme's primary colour.
        val highlightColor = activeTask.taskData.componentHighlightColor ?: Petram.config!!.theme.primaryColor
        pulse(cardView, endColor, highlightColor)
    }
}
