/*
 * A list row that shows a calendar event's title and date range inside a card, colours the card
 * and its text, and can pulse the card. The pulse happens when the active assignment task is a
 * ComponentActioned task aimed at this component. A tap reports the action to assignments, tracks
 * it, and then opens a calendar edit screen filled in from the component. Colours are chosen in
 * order: the component's own colour, then the theme's calendar event colour, then white for the
 * background or black for the text.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.provider.CalendarContract
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.google.android.material.card.MaterialCardView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.AssignmentTaskType
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.components.CalendarEventComponent
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

/**
 * context is also handed to ComponentItem. bind dereferences context with !!, and perform
 * dereferences both context and activity with !!.
 */
class CalendarEventItem(private val component: CalendarEventComponent,
                        private var context: Context?,
                        private var activity: FragmentActivity?,
                        val attribution: Attribution? = null) : ComponentItem(component, context) {

    override fun getLayout(): Int = R.layout.component_calendar_event

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // The base class binding runs first, and this item then fills in its own views.
        super.bind(viewHolder, position)
        viewHolder.itemView.findViewById<TextView>(R.id.tvTitle)?.text = component.title
        // dateRangeDescription needs a non-null context, so bind throws when context is null.
        viewHolder.itemView.findViewById<TextView>(R.id.tvSubtitle)?.text = component.dateRangeDescription(context!!)
        viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView)?.setOnClickListener { perform() }


        // Background precedence is component.backgroundColor, then the theme's
        // calendarEventBackgroundColor, then white. Color.parseColor accepts strings such as
        // "#RRGGBB" and throws IllegalArgumentException on text it cannot parse.
        if (component.backgroundColor != null) {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.parseColor(component.backgroundColor))
        } else if(Petram.config?.theme?.components?.calendarEventBackgroundColor != null ) {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView)
                .setCardBackgroundColor(Color.parseColor(Petram.config?.theme?.components?.calendarEventBackgroundColor))
        } else {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.WHITE)
        }

        // Title and subtitle always get the same colour. The precedence is the component's
        // textColor, then the theme's calendarEventTextColor, then black.
        if (component.textColor != null) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor(component.textColor))
            viewHolder.itemView.findViewById<TextView>(R.id.tvSubtitle).setTextColor(Color.parseColor(component.textColor))
        } else if(Petram.config?.theme?.components?.calendarEventTextColor != null) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor(Petram.config?.theme?.components?.calendarEventTextColor))
            viewHolder.itemView.findViewById<TextView>(R.id.tvSubtitle).setTextColor(Color.parseColor(Petram.config?.theme?.components?.calendarEventTextColor))
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.BLACK)
            viewHolder.itemView.findViewById<TextView>(R.id.tvSubtitle).setTextColor(Color.BLACK)
        }

        val cardView = viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView)
        // The pulse check runs on every bind, so it follows whichever task is active at bind time.
        pulseForTask(cardView)
    }

    /**
     * Each missing or non-matching step returns silently: no active task, a different task type,
     * no componentId, or an id that differs from this component's.
     */
    private fun pulseForTask(cardView: MaterialCardView) {
        val task = Petram.assignments.activeTask ?: return
        if (task.taskType != AssignmentTaskType.ComponentActioned) return
        val componentId = task.taskData.componentId ?: return
        if (componentId != this.component.id) { return }
        // This uses the same precedence as the background in bind. For example, with no component
        // colour and no theme colour it is "#FFFFFF".
        val pulseColor = this.component.backgroundColor ?: Petram.config?.theme?.components?.calendarEventBackgroundColor ?: "#FFFFFF"
        // The task's own highlight colour wins. Otherwise the theme's primaryColor is used, and
        // Petram.config!! throws if config is null.
        val highlightColor = task.taskData.componentHighlightColor ?: Petram.config!!.theme.primaryColor
        pulse(cardView, pulseColor, highlightColor)
    }

    private fun perform() {
        // The assignment report and the tracking both happen before the calendar screen is
        // started.
        Petram.assignments.componentActioned(activity!!, this.component.id)
        Petram.analytics.track(
            AnalyticEvent.componentActioned(
                context!!,
                this.component,
                this.attribution
            )
        )

        // ACTION_EDIT with the single calendar event MIME type asks a calendar app to show an
        // editable event. The begin time, the all-day flag, the title and the description are
        // filled in from the component.
        val intent = Intent(Intent.ACTION_EDIT)
        intent.type = "vnd.android.cursor.item/event"
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, this.component.fromDate.time)
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, this.component.allDay)

        // toDate is optional; when it is missing, no end-time extra is added.
        if (this.component.toDate != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, this.component.toDate.time)
        }

        intent.putExtra(CalendarContract.Events.TITLE, this.component.title)
        intent.putExtra(CalendarContract.Events.DESCRIPTION, this.component.description)

        // activity!! throws if the activity is null at tap time.
        activity!!.startActivity(intent)
    }

}
