/*
 * A list row that shows a card, looked up by card id and template id, as front and back HTML in
 * two WebViews inside a ViewFlipper. Swiping either face flips to the other face when the card has
 * a back. Tapping reports the action to assignments and, outside detail mode, records card ids in
 * the attribution, tracks the action and opens the card detail screen. bind sets the card and the
 * WebView fields that loadCardData, flipCard and perform use, and it must succeed before the touch
 * listeners exist. Pulsing works as it does for other components, with a fixed white base colour.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.ViewFlipper

import androidx.fragment.app.FragmentActivity

import com.google.android.material.card.MaterialCardView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.AssignmentTaskType
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.Card
import com.dorvetor.petram.models.components.CardComponent
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

class CardComponentItem(
    private val component: CardComponent,
    private var context: Context?,
    private var activity: FragmentActivity?,
    val attribution: Attribution? = null,
    private var detail: Boolean = false) : ComponentItem(component, context)
{
    /**
     * Set only in bind. If the lookup returns null, bind returns before any listener is attached.
     */
    private lateinit var card: Card

    /**
     * These fields keep the WebViews from the latest bind, so loadCardData can reload them without
     * access to the view holder.
     */
    private var front: WebView? = null
    private var back: WebView? = null

    override fun getLayout(): Int = R.layout.component_card

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)

        val viewFlipper = viewHolder.itemView.findViewById<ViewFlipper>(R.id.view_flipper)
        val front = viewHolder.itemView.findViewById<WebView>(R.id.frontWebview)
        val back = viewHolder.itemView.findViewById<WebView>(R.id.backWebview)
        front.isVerticalScrollBarEnabled = false
        back.isVerticalScrollBarEnabled = false

        this.front = front
        this.back = back

        // If application is null or cardFor finds nothing, bind stops here. No animations,
        // content, listeners or pulse are set up.
        card = Petram.application?.cardFor(component.cardId, component.templateId) ?: return

        // Set in Animation and Out Animation to Flipper
        viewFlipper.setOutAnimation(context!!, android.R.anim.slide_out_right)
        viewFlipper.setInAnimation(context!!, android.R.anim.slide_in_left)

        // The front is always loaded, while the back is loaded only when card.back is non-empty.
        loadCardData()

        // Both faces get the same listener, so the face currently showing responds to swipes and
        // taps.
        addTouchListener(front, viewFlipper)
        addTouchListener(back, viewFlipper)

        val cardView = viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView)
        pulseForTask(cardView)
    }

    private fun pulseForTask(cardView: MaterialCardView) {
        val task = Petram.assignments.activeTask ?: return
        if (task.taskType != AssignmentTaskType.ComponentActioned) return
        val componentId = task.taskData.componentId ?: return
        if (componentId != this.component.id) { return }
        val highlightColor = task.taskData.componentHighlightColor ?: Petram.config!!.theme.primaryColor
        // Unlike the calendar item, the base pulse colour is always white, whatever the theme
        // says.
        pulse(cardView, "#FFFFFF", highlightColor)
    }

    /**
     * Each override runs its own action and then returns whatever the superclass handler returns.
     * Creating the listener needs a non-null context.
     */
    private fun addTouchListener(view: View, flipper: ViewFlipper) {
        view.setOnTouchListener(object : OnSwipeClickTouchListener(context!!) {
            override fun onSwipeLeft(): Boolean {
                flipCard(flipper)
                return super.onSwipeLeft()
            }

            override fun onSwipeRight(): Boolean {
                flipCard(flipper)
                return super.onSwipeRight()
            }

            override fun onClicked(): Boolean {
                perform()
                return super.onClicked()
            }
        })
    }

    private fun loadCardData() {
        // With a null base URL, the HTML string is shown as text/html in UTF-8.
        front?.loadDataWithBaseURL(null, card.front, "text/html", "UTF-8", null)
        if (!card.back.isNullOrEmpty()) {
            back?.loadDataWithBaseURL(null, card.back!!, "text/html", "UTF-8", null)
        }
    }

    private fun flipCard(flipper: ViewFlipper) {
        // A card without a back ignores swipes in both directions. With two faces, showNext moves
        // to the other face, and then both WebViews are reloaded.
        if (card.hasBack()) {
            flipper.showNext()
            loadCardData()
        }
    }

    private fun perform() {
        Petram.assignments.componentActioned(activity!!, this.component.id)
        // In detail mode only the assignment is reported; no metadata, tracking or navigation
        // follows.
        if (detail) return

        // These ids are added before tracking and routing, both of which receive this attribution.
        // They are skipped when attribution or its metadata is null.
        attribution?.metadata?.put("card_id", card.cardId)
        attribution?.metadata?.put("template_id", card.templateId)

        Petram.analytics.track(
            AnalyticEvent.componentActioned(
                context!!,
                this.component,
                this.attribution
            )
        )

        Petram.router.cardDetail(activity, card, attribution)
    }
}
