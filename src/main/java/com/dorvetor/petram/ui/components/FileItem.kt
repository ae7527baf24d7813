/*
 * Shows a file component as a tappable card and opens the file's URL through the router when
 * tapped. bind uses the component's value first, then the theme, then a fixed default for the
 * background and title colour; the glyph is custom or a file icon. Each bind also checks whether
 * the active assignment task points at this component and, if it does, pulses the card. A tap
 * records assignment progress and analytics, then opens the asset URL. PDF and Office URLs are
 * wrapped in the Google Docs viewer first.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.card.MaterialCardView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Asset
import com.dorvetor.petram.models.AssignmentTask
import com.dorvetor.petram.models.AssignmentTaskType
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.components.FileComponent
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

class FileItem(private val component: FileComponent, context: Context?, private var activity: FragmentActivity?, val attribution: Attribution? = null) :
    ComponentItem(component, context) {
    /**
     * Separate copy of the context, read by perform for the analytics event.
     */
    private var context: Context? = context

    override fun getLayout(): Int {
        return R.layout.component_file
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)

        viewHolder.itemView.findViewById<TextView?>(R.id.tvTitle)?.text = component.title
        viewHolder.itemView.findViewById<MaterialCardView?>(R.id.cardView)?.setOnClickListener { perform() }

        if (component.backgroundColor != null) {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.parseColor(component.backgroundColor))
        } else if (Petram.config?.theme?.components?.fileBackgroundColor != null) {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.parseColor(Petram.config?.theme?.components?.fileBackgroundColor))
        } else {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.WHITE)
        }

        if (component.textColor != null) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor(component.textColor))
        } else if (Petram.config?.theme?.components?.fileTextColor != null) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor(Petram.config?.theme?.components?.fileTextColor))
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.BLACK)
        }

        // Uses the theme's defaultGlyphColor when set, otherwise the file_icon_default_color
        // resource; both paths need a non-null activity.
        val color = Petram.config?.theme?.defaultGlyphColor?.let {
            Color.parseColor(it)
        } ?: ContextCompat.getColor(this.activity!!.applicationContext, R.color.file_icon_default_color)
        val glyphDrawable = IconicsDrawable(this.activity!!.applicationContext).icon(FontAwesome.Icon.faw_file).color(color).sizeDp(48)
        // Unlike the background and text colour, the glyph has no theme-level step: it is the
        // component's glyph or the file icon.
        if (component.glyph != null) {
            populateGlyph(this.activity, component.glyph, viewHolder.itemView.findViewById(R.id.icon), glyphDrawable)
        } else {
            viewHolder.itemView.findViewById<IconicsImageView>(R.id.icon).icon = glyphDrawable
        }

        // Runs on every bind, so the card pulses whenever it is shown while a matching task is
        // active.
        pulseForTask(viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView))
    }

    /**
     * Each guard returns silently, so a pulse happens only when an active ComponentActioned task
     * names this component's id.
     */
    private fun pulseForTask(cardView: MaterialCardView) {
        val task: AssignmentTask = Petram.assignments.activeTask ?: return
        if (task.taskType != AssignmentTaskType.ComponentActioned) return

        val componentId = task.taskData.componentId ?: return

        if (componentId != this.component.id) return

        // Uses the same cascade as bind's background, so "#FFFFFF" here matches bind's white
        // default.
        val bg = this.component.backgroundColor ?: Petram.config?.theme?.components?.fileBackgroundColor
            ?: "#FFFFFF"
        // The task's highlight colour wins; otherwise the theme's primaryColor is used, and
        // Petram.config must then be non-null.
        val highlight = task.taskData.componentHighlightColor ?: Petram.config!!.theme.primaryColor
        pulse(cardView, bg, highlight)
    }

    private fun perform() {
        Petram.assignments.componentActioned(this.activity!!, this.component.id)
        Petram.analytics.track(AnalyticEvent.componentActioned(this.context!!, this.component, attribution))

        // The link comes from assetURL(), while the extension test below reads asset.url.
        var url = this.component.asset.assetURL().toString()

        // Office documents and PDFs are opened through the Google Docs viewer
        if (this.hasGoogleDocExtension(component.asset)) {
            url = "https://docs.google.com/gview?embedded=true&url=${Uri.encode(url)}"
            Petram.router.web(this.activity, url)
        } else {
            Petram.router.web(this.activity, url)
        }
    }

    /**
     * The suffix test is case-sensitive and must match the very end of the URL, so "a.PDF" or
     * "a.pdf?v=2" returns false and is opened directly.
     */
    private fun hasGoogleDocExtension(asset: Asset): Boolean {
        val url = asset.url.toString()
        return if (url.endsWith(".pdf")) {
            true
        } else if (url.endsWith(".doc") || url.endsWith(".docx")) {
            true
        } else url.endsWith(".xls") || url.endsWith(".xlsx")
    }
}
