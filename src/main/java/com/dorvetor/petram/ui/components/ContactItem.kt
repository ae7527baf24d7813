/*
 * Renders one contact entry as a card in a Groupie list, with a title, optional notes and up to
 * three action buttons for phone, website and email. Each bind first applies colours, then fills
 * the text and shows only the buttons whose field is non-empty, then wires the buttons and may
 * start a highlight pulse. Colours are chosen from the component's own value, else the shared
 * Petram theme config, else a fixed default. A button click reports the action to
 * Petram.assignments and Petram.analytics, then opens the dialer, the web router or an email
 * chooser.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.google.android.material.card.MaterialCardView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.AssignmentTaskType
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.components.ContactComponent
import com.dorvetor.petram.ui.misc.Dialer
import com.mikepenz.iconics.view.IconicsButton
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

/**
 * The context and activity are nullable but must be set by the time a button is clicked, because
 * the click handlers unwrap them with !!. The attribution object is kept for the item's life and
 * its subType is overwritten on each click before it is sent to analytics.
 */
class ContactItem (private val component: ContactComponent, private var context: Context?, private var activity: FragmentActivity?, val attribution: Attribution? = null) : ComponentItem(component, context) {
    override fun getLayout(): Int {
        return R.layout.component_contact
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
       super.bind(viewHolder, position)
        // handle styling
        style(viewHolder)

        viewHolder.itemView.findViewById<TextView>(R.id.tvTitle)?.text = component.title

        // hide notes if there is nothing to show
        if (component.notes == null || component.notes.isEmpty()) {
            // Views are recycled between items, so the text is cleared as well as hidden, so no
            // earlier item's notes are left behind.
            viewHolder.itemView.findViewById<TextView>(R.id.tvNotes)?.text = null
            viewHolder.itemView.findViewById<TextView>(R.id.tvNotes)?.visibility = View.GONE
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.tvNotes)?.text = component.notes
            viewHolder.itemView.findViewById<TextView>(R.id.tvNotes)?.visibility = View.VISIBLE
        }


        // hide phone button if not provided
        if (component.phoneNumber.isNullOrEmpty()) {
            // These lookups have no null-safe call, so the layout must contain all three buttons.
            viewHolder.itemView.findViewById<IconicsButton>(R.id.phoneButton).visibility = View.GONE
        } else {
            viewHolder.itemView.findViewById<IconicsButton>(R.id.phoneButton).visibility = View.VISIBLE
        }

        // hide link button if url not provided (actually this is a link to a web site)
        if (component.website.isNullOrEmpty()) {
            viewHolder.itemView.findViewById<IconicsButton>(R.id.linkButton).visibility = View.GONE
        } else {
            viewHolder.itemView.findViewById<IconicsButton>(R.id.linkButton).visibility = View.VISIBLE
        }

        // hide email button if address not provided
        if (component.emailAddress.isNullOrEmpty()) {
            viewHolder.itemView.findViewById<IconicsButton>(R.id.emailButton).visibility = View.GONE
        } else {
            viewHolder.itemView.findViewById<IconicsButton>(R.id.emailButton).visibility = View.VISIBLE
        }


        // listeners
        viewHolder.itemView.findViewById<IconicsButton>(R.id.emailButton).setOnClickListener {
            this.performEmail()
        }

        viewHolder.itemView.findViewById<IconicsButton>(R.id.phoneButton).setOnClickListener {
            this.performPhone()
        }

        viewHolder.itemView.findViewById<IconicsButton>(R.id.linkButton).setOnClickListener {
            this.performWeb()
        }

        // handle pulsing
        val cardView: MaterialCardView = viewHolder.itemView.findViewById(R.id.cardView)
        // This runs after style() has set the card background, so a pulse starts from the resolved
        // colour.
        pulseForTask(cardView)
    }

    private fun pulseForTask(cardView: MaterialCardView) {
        // With no active task there is nothing to highlight and the card keeps its styled colours.
        val task = Petram.assignments.activeTask ?: return

        // only interested in component actioned tasks
        if (task.taskType != AssignmentTaskType.ComponentActioned) {
            return
        }

        // ensure task corresponds to this component
        val componentId = task.taskData.componentId ?: return
        // For example, if the active task names component 42 and this card shows component 7,
        // nothing happens, so only the matching card in a list pulses.
        if (componentId != this.component.id) {
            return
        }

        // start pulse animation
        val backgroundColor = component.backgroundColor ?: Petram.config?.theme?.components?.contactBackgroundColor ?: "#FFFFFF"
        // A highlight colour given on the task wins over the theme's primary colour; when the task
        // has none, Petram.config must not be null.
        val highlightColor = task.taskData.componentHighlightColor ?: Petram.config!!.theme.primaryColor
        pulse(cardView, backgroundColor, highlightColor)
    }

    /**
     * Every element follows the same three-step fallback: component field, then the theme's
     * contact colour, then a fixed colour. Color.parseColor throws IllegalArgumentException on a
     * string it cannot parse, so configured colours must be valid colour strings. Title and notes
     * share one colour except in the default case, where notes are dark grey.
     */
    private fun style(viewHolder: GroupieViewHolder) {
        // email color
        if (component.colorEmail != null ) {
            viewHolder.itemView.findViewById<IconicsButton>(R.id.emailButton).setBackgroundColor(Color.parseColor(component.colorEmail))
        } else if (Petram.config?.theme?.components?.contactColorEmail != null) {
            viewHolder.itemView.findViewById<IconicsButton>(R.id.emailButton).setBackgroundColor(Color.parseColor(Petram.config?.theme?.components?.contactColorEmail))
        } else {
            viewHolder.itemView.findViewById<IconicsButton>(R.id.emailButton).setBackgroundColor(Color.parseColor("#00A9EA"))
        }

        // web color
        if (component.colorWebsite != null ) {
            viewHolder.itemView.findViewById<IconicsButton>(R.id.linkButton).setBackgroundColor(Color.parseColor(component.colorWebsite))
        } else if (Petram.config?.theme?.components?.contactColorWebsite != null) {
            viewHolder.itemView.findViewById<IconicsButton>(R.id.linkButton).setBackgroundColor(Color.parseColor(Petram.config?.theme?.components?.contactColorWebsite))
        } else {
            viewHolder.itemView.findViewById<IconicsButton>(R.id.linkButton).setBackgroundColor(Color.parseColor("#808080"))
        }

        // phone color
        if (component.colorPhoneNumber != null ) {
            viewHolder.itemView.findViewById<IconicsButton>(R.id.phoneButton).setBackgroundColor(Color.parseColor(component.colorPhoneNumber))
        } else if (Petram.config?.theme?.components?.contactColorPhoneNumber != null) {
            viewHolder.itemView.findViewById<IconicsButton>(R.id.phoneButton).setBackgroundColor(Color.parseColor(Petram.config?.theme?.components?.contactColorPhoneNumber))
        } else {
            viewHolder.itemView.findViewById<IconicsButton>(R.id.phoneButton).setBackgroundColor(Color.parseColor("#2CB283"))
        }

        // background color
        if (component.backgroundColor != null ) {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.parseColor(component.backgroundColor))
        } else if (Petram.config?.theme?.components?.contactBackgroundColor != null) {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.parseColor(Petram.config?.theme?.components?.contactBackgroundColor))
        } else {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.WHITE)
        }

        // text color
        if (component.textColor != null ) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor(component.textColor))
            viewHolder.itemView.findViewById<TextView>(R.id.tvNotes).setTextColor(Color.parseColor(component.textColor))
        } else if (Petram.config?.theme?.components?.contactTextColor != null) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor(Petram.config?.theme?.components?.contactTextColor))
            viewHolder.itemView.findViewById<TextView>(R.id.tvNotes).setTextColor(Color.parseColor(Petram.config?.theme?.components?.contactTextColor))
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.BLACK)
            viewHolder.itemView.findViewById<TextView>(R.id.tvNotes).setTextColor(Color.DKGRAY)
        }
    }

    /**
     * The action is reported to assignments and analytics before the null check, so a click is
     * tracked even if no dial follows; the button is hidden when the number is null or empty.
     */
    private fun performPhone() {
        Petram.assignments.componentActioned(this.activity!!, component.id)
        this.attribution?.subType = "CALL_PHONE"
        Petram.analytics.track(AnalyticEvent.componentActioned(this.context!!, component, this.attribution))
        if (component.phoneNumber != null) {
            Dialer(component.phoneNumber, context!!, activity).dial()
        }
    }

    /**
     * Unlike the phone and email handlers, analytics is tracked only when a website exists, while
     * the assignment is still reported first.
     */
    private fun performWeb() {
        Petram.assignments.componentActioned(this.activity!!, component.id)
        if (component.website != null) {
            attribution?.subType = "NAVIGATE_WEB"
            Petram.analytics.track(AnalyticEvent.componentActioned(this.context!!, component, this.attribution))
            Petram.router.web(activity, component.website)
        }
    }

    private fun performEmail() {
        Petram.assignments.componentActioned(this.activity!!, component.id)
        attribution?.subType = "SEND_EMAIL"
        Petram.analytics.track(AnalyticEvent.componentActioned(this.context!!, component, this.attribution))
        // The !! relies on the email button being hidden when the address is null or empty, so a
        // click implies an address.
        val uri: Uri? = Uri.fromParts("mailto", component.emailAddress!!, null)
        val emailIntent = Intent(Intent.ACTION_SENDTO, uri)
        // The chooser lets the user pick a mail app and uses the component title as its heading.
        this.activity?.startActivity(Intent.createChooser(emailIntent, component.title))
    }
}
