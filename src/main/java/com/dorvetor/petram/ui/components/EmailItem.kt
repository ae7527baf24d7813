/*
 * Shows an email component as a tappable card in a Groupie list and, on tap, opens a chooser for
 * composing an email. bind fills the title and, when showDetail is set, the recipient. Background,
 * text colour and glyph each use the component's own value first, then the theme in Petram.config,
 * then a fixed default. A tap records analytics and assignment progress, then sends a mailto
 * SENDTO intent carrying the subject and body. The activity must be non-null by the time bind
 * runs, and the context by the time the card is tapped.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.card.MaterialCardView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.components.EmailComponent
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

class EmailItem(private val component: EmailComponent, context: Context?, private var activity: FragmentActivity?, val attribution: Attribution? = null): ComponentItem(component, context) {
    /**
     * Keeps its own copy of the context passed to ComponentItem, because perform needs it for the
     * analytics event.
     */
    private var context: Context? = context

    override fun getLayout(): Int {
        return R.layout.component_email
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)

        viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).text = component.title
        // Both branches set the text and the visibility, so a reused view never keeps the
        // recipient from an earlier bind.
        if (component.showDetail) {
            viewHolder.itemView.findViewById<TextView?>(R.id.tvRecipient)?.text = component.recipient
            viewHolder.itemView.findViewById<TextView?>(R.id.tvRecipient)?.visibility = View.VISIBLE
        } else {
            viewHolder.itemView.findViewById<TextView?>(R.id.tvRecipient)?.text = null
            viewHolder.itemView.findViewById<TextView?>(R.id.tvRecipient)?.visibility = View.GONE
        }

        // The listener is set again on every bind, so a reused card acts on this item's component.
        viewHolder.itemView.findViewById<MaterialCardView?>(R.id.cardView)?.setOnClickListener{this.perform(component)}

        // Precedence example: a component colour of "#336699" wins even when the theme sets an
        // email background; white is used only when both are null. Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        if (component.backgroundColor != null) {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.parseColor(component.backgroundColor))
        } else if (Petram.config?.theme?.components?.emailBackgroundColor != null) {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.parseColor(Petram.config?.theme?.components?.emailBackgroundColor))
        } else {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(Color.WHITE)
        }

        // Same cascade as the background, with both text views sharing one colour; the fallback
        // gives the title and the recipient different shades.
        if (component.textColor != null) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor(component.textColor))
            viewHolder.itemView.findViewById<TextView>(R.id.tvRecipient).setTextColor(Color.parseColor(component.textColor))
        } else if (Petram.config?.theme?.components?.emailTextColor != null) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor(Petram.config?.theme?.components?.emailTextColor))
            viewHolder.itemView.findViewById<TextView>(R.id.tvRecipient).setTextColor(Color.parseColor(Petram.config?.theme?.components?.emailTextColor))
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.BLACK)
            viewHolder.itemView.findViewById<TextView>(R.id.tvRecipient).setTextColor(Color.DKGRAY)
        }

        val color = this.glyphColor()
        // The envelope drawable is built on every bind, even when a custom glyph exists, so it can
        // go to populateGlyph along with that glyph.
        val glyphDrawable = IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_envelope).color(color).sizeDp(48)
        // Glyph precedence is the component, then the theme's emailGlyph, then the plain envelope.
        if (component.glyph != null) {
            populateGlyph(this.activity, component.glyph, viewHolder.itemView.findViewById(R.id.icon), glyphDrawable)
        } else if (Petram.config?.theme?.components?.emailGlyph != null) {
            populateGlyph(this.activity, Petram.config?.theme?.components?.emailGlyph!!, viewHolder.itemView.findViewById(R.id.icon), glyphDrawable)
        } else {
            viewHolder.itemView.findViewById<IconicsImageView>(R.id.icon).icon = glyphDrawable
        }
    }

    /**
     * Uses the theme's defaultGlyphColor when it is set; otherwise uses the phone_icon_color
     * resource, which needs a non-null activity.
     */
    private fun glyphColor(): Int {
        return Petram.config?.theme?.defaultGlyphColor?.let{
            Color.parseColor(it)
        } ?: ContextCompat.getColor(activity!!.applicationContext, R.color.phone_icon_color)
    }

    private fun perform(emailComponent: EmailComponent) {
        // Analytics and assignment progress are recorded before the email intent is built, so both
        // happen even if no app answers the intent.
        Petram.analytics.track(AnalyticEvent.componentActioned(this.context!!, component, attribution))
        Petram.assignments.componentActioned(this.activity!!, emailComponent.id)

        val uri = Uri.fromParts("mailto", emailComponent.recipient, null)
        val emailIntent = Intent(Intent.ACTION_SENDTO, uri)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailComponent.subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailComponent.body)

        // The chooser is titled with the component's title and always appears, even when only one
        // email app exists.
        activity?.startActivity(Intent.createChooser(emailIntent, emailComponent.title))
    }
}
