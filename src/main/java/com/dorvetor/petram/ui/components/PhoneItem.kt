/*
 * Renders a phone component as a tappable card in a Groupie list. bind fills the title and an
 * optional number, then style picks colors and the icon, each from the component first, then the
 * Petram theme config, then a fixed default. A tap goes through perform, which reports the action
 * to Petram.assignments before running the component's own perform, and the card pulses while the
 * active task targets this component.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.card.MaterialCardView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AssignmentTask
import com.dorvetor.petram.models.AssignmentTaskType
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.components.PhoneComponent
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import kotlinx.android.synthetic.main.component_phone.view.*

class PhoneItem(
    private val component: PhoneComponent,
    private var context: Context?,
    private var activity: FragmentActivity?,
    val attribution: Attribution? = null
) : ComponentItem(component, context) {

    override fun getLayout(): Int {
        return R.layout.component_phone
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)

        viewHolder.itemView.tvTitle?.text = component.title
        // Both branches set text and visibility, so a recycled view never keeps an earlier number;
        // with showDetail false the number is cleared and takes no space.
        if (component.showDetail) {
            viewHolder.itemView.tvPhoneNumber?.text = component.phoneNumber
            viewHolder.itemView.tvPhoneNumber?.visibility = View.VISIBLE
        } else {
            viewHolder.itemView.tvPhoneNumber?.text = null
            viewHolder.itemView.tvPhoneNumber?.visibility = View.GONE
        }

        viewHolder.itemView.cardView?.setOnClickListener {
            this.perform(viewHolder.itemView)

        }

        this.style(viewHolder)
    }
    private fun style(viewHolder: GroupieViewHolder) {
        // Background tint
        if (this.component.backgroundColor == null) {
            val color = Petram.config?.theme?.components?.phoneBackgroundColor
            if (color != null) {
                viewHolder.itemView.cardView.setCardBackgroundColor(Color.parseColor(color))
            } else {
                viewHolder.itemView.cardView.setCardBackgroundColor(Color.WHITE)
            }
        } else {
            viewHolder.itemView.cardView.setCardBackgroundColor(Color.parseColor(this.component.backgroundColor))
        }

        // Text color
        if (this.component.textColor == null) {
            val color = Petram.config?.theme?.components?.phoneTextColor
            if (color != null) {
                viewHolder.itemView.tvTitle.setTextColor(Color.parseColor(color))
                viewHolder.itemView.tvPhoneNumber.setTextColor(Color.parseColor(color))
            } else {
                viewHolder.itemView.tvTitle.setTextColor(Color.BLACK)
                viewHolder.itemView.tvPhoneNumber.setTextColor(Color.BLACK)
            }
        } else {
            viewHolder.itemView.tvTitle.setTextColor(Color.parseColor(this.component.textColor))
            viewHolder.itemView.tvPhoneNumber.setTextColor(Color.parseColor(this.component.textColor))
        }

        // Custom glyph
        val defaultColor: Int = Petram.config?.theme?.defaultGlyphColor?.let { Color.parseColor(it) }
            ?: ContextCompat.getColor(this.activity!!.applicationContext, R.color.phone_icon_color)
        // Glyph color comes from the theme's defaultGlyphColor or else the phone_icon_color
        // resource; this 48dp FontAwesome phone icon is passed to populateGlyph with any custom
        // glyph, or set directly when none is configured. Each activity!! requires a non-null
        // activity.
        val phoneIcon =
            IconicsDrawable(this.activity!!.applicationContext).icon(FontAwesome.Icon.faw_phone)
                .color(defaultColor).sizeDp(48)
        // A glyph on the component wins over the theme's phoneGlyph.
        if (this.component.glyph != null) {
            populateGlyph(this.activity!!, this.component.glyph, viewHolder.itemView.icon, phoneIcon)
        } else {
            val phoneGlyph = Petram.config?.theme?.components?.phoneGlyph
            if (phoneGlyph != null) {
                populateGlyph(this.activity!!, phoneGlyph, viewHolder.itemView.icon, phoneIcon)
            } else {
                viewHolder.itemView.icon.icon = phoneIcon
            }
        }

        this.pulseForTask(viewHolder.itemView.cardView)
    }

    private fun pulseForTask(cardView: MaterialCardView) {
        // Returns early unless the active task is of type ComponentActioned and its componentId
        // equals this component's id.
        val activeTask: AssignmentTask = Petram.assignments.activeTask ?: return
        if (activeTask.taskType != AssignmentTaskType.ComponentActioned) return
        val componentId = activeTask.taskData.componentId ?: return
        if (componentId != this.component.id) return

        // The base color follows the same chain as the card background, so the pulse starts from
        // the card's own color; the highlight is the task's color or the theme primary color.
        val componentBackgroundColor = this.component.backgroundColor ?: Petram.config?.theme?.components?.phoneBackgroundColor ?: "#FFFFFF"

        pulse(cardView, componentBackgroundColor, activeTask.taskData.componentHighlightColor ?: Petram.config!!.theme.primaryColor)
    }

    private fun perform(view: View) {
        // The assignment is notified first, then the component runs its own action; both need a
        // non-null activity, and perform also needs context.
        Petram.assignments.componentActioned(this.activity!!, this.component.id)
        this.component.perform(this.context!!, this.activity!!, view, this.attribution, this.component)
    }
}
