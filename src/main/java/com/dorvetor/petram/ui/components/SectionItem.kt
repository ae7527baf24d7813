/*
 * Draws a section header that folds and unfolds its Groupie ExpandableGroup, which arrives through
 * setExpandableGroup and is read on every bind and click to pick the icon. bind sets the title,
 * its color and size, and a static icon. A click on a collapsible header toggles the group and
 * swaps in an animated icon through bindIcon.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.components.SectionComponent
import com.dorvetor.petram.models.components.SectionTitleSize
import com.dorvetor.petram.util.isColorDark
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import kotlinx.android.synthetic.main.section_header.view.*

class SectionItem(
    private val component: SectionComponent,
    private var context: Context?,
    private var activity: FragmentActivity?
) : ComponentItem(component, context), ExpandableItem {
    // Groupie sets this through setExpandableGroup when the group is built with this item as its
    // parent; bind and bindIcon read it, so an earlier read throws
    // UninitializedPropertyAccessException.
    private lateinit var expandableGroup: ExpandableGroup

    override fun getLayout(): Int {
        return R.layout.section_header
    }

    override fun setExpandableGroup(onToggleListener: ExpandableGroup) {
        this.expandableGroup = onToggleListener
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)

        // Title and icon start white on a dark app background and black otherwise; a component
        // titleColor set below overrides the title only.
        if (isColorDark(Color.parseColor(Petram.config!!.theme.appBackgroundColor))) {
            viewHolder.itemView.title.setTextColor(Color.WHITE)
            viewHolder.itemView.icon.setColorFilter(Color.WHITE)
        } else {
            viewHolder.itemView.title.setTextColor(Color.BLACK)
            viewHolder.itemView.icon.setColorFilter(Color.BLACK)
        }

        viewHolder.itemView.title.text = component.title
        viewHolder.itemView.icon.visibility = View.VISIBLE

        // Static icon for the current state: expanded shows collapse, collapsed shows expand.
        val drawable = if (this.expandableGroup.isExpanded) {
            R.drawable.collapse
        } else {
            R.drawable.expand
        }

        viewHolder.itemView.icon.setImageResource(drawable)

        viewHolder.itemView.setOnClickListener {
            // Clicks on a non-collapsible header do nothing; after the toggle isExpanded already
            // holds the new state, which bindIcon reads.
            if (this.component.collapsible) {
                this.expandableGroup.onToggleExpanded()
                this.bindIcon(viewHolder)
            }
        }

        this.component.titleColor?.let {
            viewHolder.itemView.title.setTextColor(Color.parseColor(it))
        }

        // Hides the icon for non-collapsible sections, overriding the VISIBLE set above.
        if (!this.component.collapsible) {
            viewHolder.itemView.icon.visibility = View.GONE
        } else {
            viewHolder.itemView.icon.visibility = View.VISIBLE
        }

        // Sizes are in points, for example Mini is 8 / 2 = 4pt, Tiny 13 / 2.5 = 5.2pt, Large 26 /
        // 2.5 = 10.4pt and Massive 8 * 3 = 24pt; with no titleSize the header uses 8pt, the same
        // as Medium.
        if (this.component.titleSize != null) {
            when (this.component.titleSize) {
                SectionTitleSize.Mini -> {
                    viewHolder.itemView.title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8f / 2)
                }
                SectionTitleSize.Tiny -> {
                    viewHolder.itemView.title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 13f / 2.5f)
                }
                SectionTitleSize.Small -> {
                    viewHolder.itemView.title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 17f / 2.5f)
                }
                SectionTitleSize.Medium -> {
                    viewHolder.itemView.title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8f)
                }
                SectionTitleSize.Large -> {
                    viewHolder.itemView.title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 26f / 2.5f)
                }
                SectionTitleSize.Big -> {
                    viewHolder.itemView.title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 35f / 2.5f)
                }
                SectionTitleSize.Huge -> {
                    viewHolder.itemView.title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8f * 2)
                }
                SectionTitleSize.Massive -> {
                    viewHolder.itemView.title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8f * 3)
                }
            }
        } else {
            viewHolder.itemView.title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8f)
        }
    }

    private fun bindIcon(viewHolder: GroupieViewHolder) {
        viewHolder.itemView.icon.visibility = View.VISIBLE
        val drawable = if (this.expandableGroup.isExpanded) {
            R.drawable.collapse_animated
        } else {
            R.drawable.expand_animated
        }

        viewHolder.itemView.icon.setImageResource(drawable)
        // The cast requires both animated resources to inflate to an Animatable drawable,
        // otherwise it throws ClassCastException; start plays the transition.
        val animatableDrawable = viewHolder.itemView.icon.drawable as Animatable
        animatableDrawable.start()
    }
}
