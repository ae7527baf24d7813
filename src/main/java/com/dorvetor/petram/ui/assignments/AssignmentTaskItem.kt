/*
 * Binds one numbered task of an assignment into a row of the detail layout, showing its title,
 * Markdown description, number and a status icon, and runs the task when the card is tapped. bind
 * resets the card border on each call, then styles the icon by task status through populateGlyph.
 * Every call here passes a null glyph, so populateGlyph ends in its branch that shows the local
 * drawable tinted with the color passed in. Context and activity must be non-null when the item is
 * created.
 */
package com.dorvetor.petram.ui.assignments

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.TextView

import androidx.core.graphics.ColorUtils

import com.bumptech.glide.request.RequestOptions
import com.google.android.material.card.MaterialCardView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.Assignment
import com.dorvetor.petram.models.AssignmentStatus
import com.dorvetor.petram.models.AssignmentTask
import com.dorvetor.petram.models.Glyph
import com.dorvetor.petram.networking.PicassoImageLoader
import com.dorvetor.petram.util.convertDpToPixel
import com.dorvetor.petram.util.GlideApp
import com.dorvetor.petram.util.markdown.PetramFlavor
import com.m2mobi.markymark.MarkyMark
import com.m2mobi.markymarkandroid.MarkyMarkAndroid
import com.m2mobi.markymarkandroid.MarkyMarkView
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

import jp.wasabeef.glide.transformations.ColorFilterTransformation

/**
 * number is the label shown in the row, and it is hidden once the task is finished.
 */
class AssignmentTaskItem(
    private val assignment: Assignment,
    private val task: AssignmentTask,
    private var number: Int,
    private var context: Context?,
    private var activity: Activity?,
    private var detail: Boolean = false
) : Item() {

    /**
     * Created with the item; the !! throws at construction if activity or context is null.
     */
    private val markyMark: MarkyMark<View> = MarkyMarkAndroid.getMarkyMark(
        activity!!,
        PetramFlavor(),
        PicassoImageLoader(context!!)
    )

    override fun getLayout(): Int = R.layout.item_assignment_detail

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).text = task.title
        viewHolder.itemView.findViewById<MarkyMarkView>(R.id.markdownDescription)?.setMarkyMark(markyMark)
        viewHolder.itemView.findViewById<MarkyMarkView>(R.id.markdownDescription)?.setMarkdown(task.description)
        viewHolder.itemView.findViewById<TextView>(R.id.tvNumber).text = number.toString()
        // The border is reset on every bind because rows are reused, and only a background above
        // 0.85 luminance adds a 1dp border back.
        viewHolder.itemView.findViewById<MaterialCardView>(R.id.assignmentCard).strokeWidth = 0
        if (ColorUtils.calculateLuminance(Color.parseColor(Petram.config!!.theme.appBackgroundColor)) > 0.85)
        {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.assignmentCard).strokeWidth = convertDpToPixel(1F, context!!).toInt()
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.assignmentCard).setStrokeColor(Color.parseColor("#62626233"))
        }

        // Finished tasks show a check icon and hide the number. Any other status shows an outline
        // circle and sets the number visible again, which undoes the hiding on a reused row that
        // last showed a finished task.
        when (task.status) {
            AssignmentStatus.Finished -> {
                val drawable = IconicsDrawable(this.activity!!.applicationContext)
                    .icon(FontAwesome.Icon.faw_check_circle)
                    .color(Color.parseColor("#10B981"))
                    .sizeDp(50)
                // With a null glyph no image is loaded, so the check drawable is shown and tinted
                // with the same color it was built with.
                populateGlyph(this.activity, null, viewHolder.itemView.findViewById(R.id.icon), drawable, "#10B981")
                viewHolder.itemView.findViewById<TextView>(R.id.tvNumber).visibility = View.GONE
            }
            else -> {
                val drawable = IconicsDrawable(this.activity!!.applicationContext)
                    .icon(FontAwesome.Icon.faw_circle_thin)
                    .color(Color.parseColor("#555555"))
                    .sizeDp(50)
                populateGlyph(this.activity, null, viewHolder.itemView.findViewById(R.id.icon), drawable, "#555555")
                viewHolder.itemView.findViewById<TextView>(R.id.tvNumber).visibility = View.VISIBLE
            }
        }


        // The listener is set whatever detail holds. A tap passes the assignment, this task and
        // the activity to Petram.assignments.perform, and the !! throws if activity is null at
        // that time.
        viewHolder.itemView.findViewById<MaterialCardView>(R.id.assignmentCard).setOnClickListener {
            Petram.assignments.perform(this.assignment, this.task, activity!!)
        }
    }

    /**
     * color is a hex string parsed by Color.parseColor, which throws IllegalArgumentException for
     * an unknown format. The sources are then tried in order: URL, asset, local drawable.
     */
    private fun populateGlyph(
        activity: Activity?,
        glyph: Glyph?,
        icon: IconicsImageView,
        drawable: IconicsDrawable,
        color: String
    ) {

        val colorToUse = Color.parseColor(color)
        icon.setColorFilter(colorToUse, PorterDuff.Mode.SRC_ATOP)
        // Glide's into returns a target, so viewTarget is null only when there is no glyph URL,
        // and only then is the fallback block below run.
        val viewTarget = if (glyph != null && glyph.glyphUrl != null) {
            GlideApp.with(activity!!)
                .load(glyph.glyphUrl.toString())
                .placeholder(drawable)
                .apply(RequestOptions.bitmapTransform(ColorFilterTransformation(colorToUse)))
                .into(icon)
        }
        else  {
            null
        }
        if (viewTarget == null)
        {
            run {
                if (glyph != null && glyph.color != null) {
                    icon.setColorFilter(Color.parseColor(glyph.color), PorterDuff.Mode.SRC_ATOP)
                }
                else {
                    icon.clearColorFilter()
                    icon.setColorFilter(colorToUse, PorterDuff.Mode.SRC_ATOP)
                }
            }
            // An asset image is loaded with the color filter cleared, so it is drawn untinted.
            if (glyph != null && glyph.asset != null)
            {
                icon.clearColorFilter()
                GlideApp.with(icon)
                    .load(glyph.asset.assetURL().toString()).placeholder(drawable)
                    .into(icon)

            }

            else
            {
                // No remote image: fall back to the local icon drawable
                icon.setIcon(drawable)
                icon.setColorFilter(colorToUse, PorterDuff.Mode.SRC_ATOP)
            }

        }
    }
}
