/*
 * Turns a carousel component into a horizontal RecyclerView whose slides are nested Groupie items,
 * each loading its image with Picasso. Every bind builds a fresh adapter from component.items and
 * attaches a PagerSnapHelper only if the view has none. A slide's click goes back through the
 * outer item's perform, which notifies the assignments and then runs the slide's link.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.components.CarouselComponent
import com.dorvetor.petram.models.components.CarouselItemComponent
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

/**
 * A row of slides swiped sideways, one at a time. A tapped slide follows its link.
 */
class CarouselItem(private val component: CarouselComponent, private var context: Context?, private var activity: FragmentActivity?, val attribution: Attribution?) : ComponentItem(component, context) {

    override fun getLayout(): Int {
        return R.layout.component_carousel
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)

        // A new adapter on each bind means a recycled carousel shows only this component's slides;
        // with no items the row is an empty list.
        val adapter = GroupAdapter<GroupieViewHolder>()
        component.items.forEach { adapter.add(SlideItem(it)) }
        val carouselView = viewHolder.itemView.findViewById<RecyclerView>(R.id.carouselView)
        carouselView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        carouselView.adapter = adapter
        // A recycled row already snaps, and a second helper would throw.
        if (carouselView.onFlingListener == null) {
            PagerSnapHelper().attachToRecyclerView(carouselView)
        }
    }

    private fun perform(slide: CarouselItemComponent, view: View) {
        // The assignment is notified before the link runs.
        Petram.assignments.componentActioned(activity!!, component.id)
        // Context and activity must be non-null here. A slide without a link still counts as
        // actioned, because the notification above runs first.
        slide.link?.perform(context!!, activity!!, view, attribution, slide)
    }

    /**
     * Inner, so its click handler can reach the outer item's perform, component and attribution.
     */
    private inner class SlideItem(private val slide: CarouselItemComponent) : Item() {

        override fun getLayout(): Int {
            return R.layout.component_carousel_slide
        }

        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            // fit() waits until the image view is measured and scales to its size, and centerCrop
            // fills it, trimming whatever overflows.
            Picasso.get().load(slide.asset.assetURL().toString()).fit().centerCrop()
                .into(viewHolder.itemView.findViewById<ImageView>(R.id.imageView))
            val title = viewHolder.itemView.findViewById<TextView>(R.id.tvTitle)
            title.text = slide.title
            // Set both ways on every bind, so a recycled slide never keeps another slide's hidden
            // title.
            title.visibility = if (slide.title == null) View.GONE else View.VISIBLE
            // The listener is replaced on each bind, so a recycled slide view acts on the slide it
            // now shows.
            viewHolder.itemView.setOnClickListener { perform(slide, it) }
        }
    }
}
