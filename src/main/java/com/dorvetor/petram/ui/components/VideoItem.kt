/*
 * Shows a video component as a WebView inside a card. Each bind turns on JavaScript, zoom controls
 * and DOM storage, loads the component's embedURL, tints the progress indicator with the theme's
 * secondary color, and pulses the card when the active task targets this component.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.webkit.WebChromeClient
import androidx.fragment.app.FragmentActivity
import com.google.android.material.card.MaterialCardView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AssignmentTask
import com.dorvetor.petram.models.AssignmentTaskType
import com.dorvetor.petram.models.components.VideoComponent
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import kotlinx.android.synthetic.main.component_video.view.*

class VideoItem(
    private val component: VideoComponent,
    private var context: Context?,
    private var activity: FragmentActivity?
) : ComponentItem(component, context) {

    override fun getLayout(): Int {
        return R.layout.component_video
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)

        // Transparent, so the card shows behind the web view.
        viewHolder.itemView.webView.setBackgroundColor(Color.TRANSPARENT)

        // Requires Petram.config to be loaded; the secondary color is multiplied over the
        // indeterminate progress drawable.
        val color = Color.parseColor(Petram.config!!.theme.secondaryColor)
        viewHolder.itemView.progressIndicator.indeterminateDrawable
            .setColorFilter(color, PorterDuff.Mode.MULTIPLY)

        viewHolder.itemView.webView?.webChromeClient = WebChromeClient()
        viewHolder.itemView.webView?.settings?.javaScriptEnabled = true
        viewHolder.itemView.webView?.settings?.builtInZoomControls = true
        viewHolder.itemView.webView?.settings?.domStorageEnabled = true
        // Settings and the load are reapplied on every bind, so a recycled view reloads this
        // item's video.
        viewHolder.itemView.webView?.loadUrl("${this.component.embedURL()}")

        val cardView = viewHolder.itemView.cardView
        this.pulseForTask(cardView)
    }

    private fun pulseForTask(cardView: MaterialCardView) {
        val activeTask: AssignmentTask = Petram.assignments.activeTask ?: return
        if (activeTask.taskType != AssignmentTaskType.ComponentActioned) return
        val componentId = activeTask.taskData.componentId ?: return
        if (componentId != this.component.id) return

        // Same guard chain as the other items, but the pulse always starts from white because this
        // card gets no background color here.
        pulse(cardView, "#FFFFFF", activeTask.taskData.componentHighlightColor ?: Petram.config!!.theme.primaryColor)
    }
}
