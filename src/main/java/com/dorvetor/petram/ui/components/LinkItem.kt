/*
 * Renders a link component as a tappable card in a Groupie list. It fills the title and, when
 * showDetail is set, the description. It then colours the card, the title and the icon. Each
 * colour comes from the component's own value, then the theme in Petram.config, then a fixed
 * default. Tapping the card first reports the component to Petram.assignments as actioned and then
 * runs the component's own perform. When the active assignment task targets this component, the
 * card is also pulsed from its background colour to a highlight colour.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.card.MaterialCardView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AssignmentTaskType
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.components.LinkComponent
import com.dorvetor.petram.models.components.LinkType
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

/**
 * The icon, tap and styling code uses activity with !!, so activity must be set before bind runs
 * or the card is tapped, and perform also needs context. Attribution is passed unchanged to the
 * component's perform.
 */
class LinkItem(private val component: LinkComponent, private var context: Context?, private var activity: FragmentActivity?, val attribution: Attribution? = null) : ComponentItem(component, context) {

    override fun getLayout(): Int {
        // bind and style look up tvTitle, tvDescription, cardView and icon in this layout;
        // cardView, tvTitle and icon are fetched without a null check in style.
        return R.layout.component_file
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)

        viewHolder.itemView.findViewById<TextView>(R.id.tvTitle)?.text = component.title

        // Groupie reuses item views, so the description is cleared when showDetail is false;
        // otherwise a recycled card could keep another item's text.
        if (component.showDetail) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvDescription)?.text = component.description
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.tvDescription)?.text = null

        }

        this.style(this.component, viewHolder)

        viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView)?.setOnClickListener {
            this.perform(viewHolder.itemView)
        }

        // This runs on every bind, and pulseForTask returns early unless this item's id matches
        // the active task's component id, so a recycled card only pulses for its current
        // component.
        this.pulseForTask(viewHolder.itemView.findViewById(R.id.cardView))
    }

    // Highlights the card when the active assignment task asks for this component to be actioned.
    private fun pulseForTask(cardView: MaterialCardView) {
        val task = Petram.assignments.activeTask ?: return

        if (task.taskType != AssignmentTaskType.ComponentActioned) {
            return
        }

        val componentId = task.taskData.componentId ?: return

        if (componentId != this.component.id) {
            return
        }

        // This follows the same order style uses (component colour, then theme link colour, then
        // white), so the pulse starts from the colour the card already shows.
        val background = this.component.backgroundColor ?: Petram.config?.theme?.components?.linkBackgroundColor ?: "#FFFFFF"
        // When the task gives no highlight colour, the theme primary colour is used, which needs
        // Petram.config to be loaded.
        val highlight = task.taskData.componentHighlightColor ?: Petram.config!!.theme.primaryColor

        this.pulse(cardView, background, highlight)
    }

    private fun style(link: LinkComponent, viewHolder: GroupieViewHolder) {
        // Each colour takes the first value present. For example, a null backgroundColor with a
        // theme linkBackgroundColor set uses the theme colour, and white is used only when both
        // are null. The strings must be in a form Color.parseColor accepts, or it throws.
        this.component.backgroundColor?.let {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.parseColor(it))
        } ?: Petram.config?.theme?.components?.linkBackgroundColor?.let {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.parseColor(it))
        } ?: viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.WHITE)

        this.component.textColor?.let {
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor(it))
        } ?: Petram.config?.theme?.components?.linkTextColor?.let {
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor(it))
        } ?: viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.BLACK)

        val iconView = viewHolder.itemView.findViewById<IconicsImageView>(R.id.icon)

        // This 48dp phone drawable is coloured with the theme defaultGlyphColor, or else the
        // phone_icon_color resource, and is handed to populateGlyph with the glyph.
        val colorInt = Petram.config?.theme?.defaultGlyphColor?.let { Color.parseColor(it) } ?: ContextCompat.getColor(activity!!.applicationContext, R.color.phone_icon_color)
        val iconicsDrawable = IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_phone).color(colorInt).sizeDp(48)

        this.component.glyph?.let {
            this.activity?.let { activity -> this.populateGlyph(activity, it, iconView, iconicsDrawable) }
        } ?: this.updateIcon(link, viewHolder)

        // Glyph order: the component glyph, then the theme linkGlyph, and only when neither is set
        // is a type-based icon drawn by updateIcon.
        this.component.glyph?.let {
            this.activity?.let { activity -> this.populateGlyph(activity, it, viewHolder.itemView.findViewById(R.id.icon), iconicsDrawable) }
        } ?: Petram.config?.theme?.components?.linkGlyph?.let {
            this.activity?.let { activity -> this.populateGlyph(activity, it, viewHolder.itemView.findViewById(R.id.icon), iconicsDrawable) }
        } ?: this.updateIcon(link, viewHolder)
    }

    /**
     * RSS links get the rss icon, and every other type, including a null linkType, gets the link
     * icon. All are drawn at 24dp in defaultGlyphColor, or else secondaryColor.
     */
    private fun updateIcon(link: LinkComponent, viewHolder: GroupieViewHolder) {
        val colorString = Petram.config!!.theme.defaultGlyphColor ?: Petram.config!!.theme.secondaryColor
        val color = Color.parseColor(colorString)

        // A recycled icon view may carry a colour filter from an earlier bind; clearing it lets
        // the drawable's own colour show.
        viewHolder.itemView.findViewById<IconicsImageView>(R.id.icon).clearColorFilter()

        if (link.linkType == null) {
            viewHolder.itemView.findViewById<IconicsImageView>(R.id.icon)?.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_link).color(color).sizeDp(24))

            return
        }

        when (link.linkType) {
            LinkType.Menu -> {
                viewHolder.itemView.findViewById<IconicsImageView>(R.id.icon)?.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_link).color(color).sizeDp(24))
            }
            LinkType.Page -> {
                viewHolder.itemView.findViewById<IconicsImageView>(R.id.icon)?.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_link).color(color).sizeDp(24))
            }
            LinkType.Web -> {
                viewHolder.itemView.findViewById<IconicsImageView>(R.id.icon)?.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_link).color(color).sizeDp(24))
            }
            LinkType.Survey -> {
                viewHolder.itemView.findViewById<IconicsImageView>(R.id.icon)?.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_link).color(color).sizeDp(24))
            }
            LinkType.RSS -> {
                viewHolder.itemView.findViewById<IconicsImageView>(R.id.icon)?.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_rss).color(color).sizeDp(24))
            }
            LinkType.SSO -> {
                viewHolder.itemView.findViewById<IconicsImageView>(R.id.icon)?.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_link).color(color).sizeDp(24))
            }
            else -> {
                viewHolder.itemView.findViewById<IconicsImageView>(R.id.icon)?.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_link).color(color).sizeDp(24))
            }
        }
    }

    private fun perform(view: View) {
        // The assignment tracker is told about the tap before the component's own action runs.
        Petram.assignments.componentActioned(this.activity!!, component.id)

        this.component.perform(this.context!!, this.activity!!, view, attribution, component)
    }
}
