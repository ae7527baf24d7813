/*
 * Shows an image component as a full-width card in a Groupie list. On bind, it sets the image
 * view's height from the screen width, less a 16 dp inset, and the asset's aspect ratio. It then
 * loads the asset URL with Picasso at those same dimensions. A tap first reports the component to
 * the shared assignment tracker and then runs the component's link, if any. When the active
 * assignment task targets this component, the card is pulsed to draw attention.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.card.MaterialCardView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AssignmentTaskType
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.components.ImageComponent
import com.dorvetor.petram.util.convertDpToPixel
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Picasso
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

/**
 * The activity is force-unwrapped while the item is constructed, and the context is
 * force-unwrapped during binding, so both must be non-null while the item is in use.
 */
class ImageItem(private val component: ImageComponent, private var context: Context?, private var activity: FragmentActivity?, val attribution: Attribution? = null) : ComponentItem(component, context) {
    private val placeholder = IconicsDrawable(activity!!.applicationContext)
        .icon(FontAwesome.Icon.faw_image)
        .color(Color.DKGRAY)
        .sizeDp(72)

    override fun getLayout(): Int {
        return R.layout.component_image
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)

        // Stretch the image to fill the width of the screen
        val params = viewHolder.itemView.findViewById<ImageView>(R.id.imageView)?.layoutParams!!
        val displaymetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displaymetrics)
        val width = displaymetrics.widthPixels
        val offset = convertDpToPixel(16F, context!!).toInt()
        val w = component.asset.details!!.image!!.width
        val h = component.asset.details!!.image!!.height
        // The height keeps the asset's aspect ratio: the available width times h/w. For a 1080 px
        // screen, a 48 px offset and a 2000×1000 asset, 1032 × 0.5 gives 516 px.
        val scaled = ((width - offset) * (1F/(w.toFloat()/h.toFloat()))).toInt()
        params.height = scaled
        viewHolder.itemView.findViewById<ImageView>(R.id.imageView)?.layoutParams = params
        viewHolder.itemView.findViewById<ImageView>(R.id.imageView)?.requestLayout()

        val imageUrl = component.asset.assetURL().toString()
        // Resizing to the same width and height as the layout makes the decoded bitmap match the
        // view rather than the asset's full size.
        Picasso.get()
            .load(imageUrl)
            .resize(width - offset, scaled)
            .into(viewHolder.itemView.findViewById<ImageView>(R.id.imageView))

        viewHolder.itemView.findViewById<ImageView>(R.id.imageView).setOnClickListener {
            this.perform(viewHolder.itemView)
        }

        // Pulse for the assignment
        val cardView = viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView)
        pulseForTask(cardView)
    }

    /**
     * Returns without touching the card unless the current task is a ComponentActioned task whose
     * componentId equals this component's id.
     */
    private fun pulseForTask(cardView: MaterialCardView) {

        // Make sure there is an assignment in progress.
        val activeTask = Petram.assignments.activeTask ?: return

        // Make sure the task is appropriate type and requires an action for this component
        if (activeTask.taskType != AssignmentTaskType.ComponentActioned) { return }
        val taskComponentId = activeTask.taskData.componentId ?: return
        if (taskComponentId != component.id) { return }

        // Uses the task's own highlight colour, falling back to the theme's primary colour. White
        // is passed as the other pulse colour, where InboxItem passes the card's background
        // instead.
        val color = activeTask.taskData.componentHighlightColor ?: Petram.config!!.theme.primaryColor
        pulse(cardView, "#FFFFFF", color)
    }

    private fun perform(view: View) {
        // Reports the action before running the link, so the task progress is recorded even when
        // the component has no link.
        Petram.assignments.componentActioned(activity!!, component.id)
        // If a link is defined, perform it.
        this.component.link?.perform(context!!, activity!!, view, attribution, component)
    }
}
