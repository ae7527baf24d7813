/*
 * Binds one assignment into a Groupie list row: its title, Markdown description, task and due-date
 * text, theme-dependent accents, a glyph icon, and due-date styling chosen by status and urgency.
 * bind first resets each status-dependent attribute (card stroke, due-date color, alpha and icon)
 * to a default and then may override it, so a reused row does not keep the styling of an earlier
 * assignment. populateGlyph chooses the icon source in a fixed order: a remote glyph URL, then a
 * glyph asset, then the local Font Awesome drawable built in bind. Both context and activity must
 * be non-null when the item is created and bound.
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
 * When detail is true, the card gets no click listener that opens the assignment detail screen.
 */
class AssignmentItem(
    val assignment: Assignment,
    private var context: Context?,
    private var activity: Activity?,
    private var detail: Boolean = false
) : Item() {

    /**
     * Built once per item when it is created; the !! throws at construction if activity or context
     * is null.
     */
    private val markyMark: MarkyMark<View> = MarkyMarkAndroid.getMarkyMark(
        activity!!,
        PetramFlavor(),
        PicassoImageLoader(context!!)
    )

    override fun getLayout(): Int = R.layout.item_assignment

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).text = assignment.title
        // The safe-call lookup lets a layout leave out the Markdown view, in which case both calls
        // are skipped.
        viewHolder.itemView.findViewById<MarkyMarkView>(R.id.markdownDescription)?.setMarkyMark(markyMark)
        viewHolder.itemView.findViewById<MarkyMarkView>(R.id.markdownDescription)?.setMarkdown(assignment.description)

        viewHolder.itemView.findViewById<TextView>(R.id.tvTaskDescription).text = assignment.taskDescription()
        viewHolder.itemView.findViewById<TextView>(R.id.tvDueDate).text = assignment.dueDateDescription()
        // The border is set to zero on every bind, and only the bright-background branch and the
        // urgent branch below add one back.
        viewHolder.itemView.findViewById<MaterialCardView>(R.id.assignmentCard).strokeWidth = 0
        // Luminance runs from 0 to 1, so a primary color of "#FFFFFF" (luminance 1.0) exceeds 0.85
        // and the spacer is tinted with the secondary color instead.
        if (ColorUtils.calculateLuminance(Color.parseColor(Petram.config!!.theme.primaryColor)) > 0.85)
        {
            viewHolder.itemView.findViewById<View>(R.id.spacerView).backgroundTintList = Petram.config!!.theme.secondaryColorList()
        }
        else {
            viewHolder.itemView.findViewById<View>(R.id.spacerView).backgroundTintList = Petram.config!!.theme.primaryColorList()
        }
        // On a background above 0.85 luminance the card gets a 1dp border, converted to pixels for
        // the screen density.
        if (ColorUtils.calculateLuminance(Color.parseColor(Petram.config!!.theme.appBackgroundColor)) > 0.85)
        {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.assignmentCard).strokeWidth = convertDpToPixel(1F, context!!).toInt()
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.assignmentCard).setStrokeColor(Color.parseColor("#62626233"))
        }
        // This drawable is the Glide placeholder while a remote glyph loads, and the icon itself
        // when the glyph has neither a URL nor an asset.
        val drawable = IconicsDrawable(this.activity!!.applicationContext).icon(FontAwesome.Icon.faw_circle_o).color(Color.parseColor(Petram.config!!.theme.primaryColor)).sizeDp(64)
        populateGlyph(this.activity, assignment.glyph, viewHolder.itemView.findViewById(R.id.icon), drawable)

        // Default colors and full opacity are restored on every bind, and the status branch below
        // may override them.
        viewHolder.itemView.findViewById<TextView>(R.id.tvDueDate).setTextColor(Color.parseColor("#626262"))
        viewHolder.itemView.findViewById<TextView>(R.id.tvDueDate).alpha = 1F
        viewHolder.itemView.findViewById<IconicsImageView>(R.id.dueDateIcon).
            setIcon(IconicsDrawable(this.activity!!.applicationContext).icon(FontAwesome.Icon.faw_clock_o).color(Color.parseColor("#626262")).sizeDp(16))
        viewHolder.itemView.findViewById<IconicsImageView>(R.id.dueDateIcon).alpha = 1F

        viewHolder.itemView.findViewById<TextView>(R.id.tvTaskDescription).setTextColor(Color.parseColor("#626262"))
        viewHolder.itemView.findViewById<IconicsImageView>(R.id.taskDetailIcon).
            setIcon(IconicsDrawable(this.activity!!.applicationContext).icon(FontAwesome.Icon.faw_list_ol).color(Color.parseColor("#626262")).sizeDp(16))
        // In detail mode this code sets no listener, so tapping the card does not navigate.
        if (!detail)
        {
            viewHolder.itemView.findViewById<MaterialCardView>(R.id.assignmentCard).setOnClickListener {
                Petram.router.assignmentDetail(activity, assignment.id)
            }
        }
        // Unfinished assignments that are urgently due get a new due-date color, an exclamation
        // icon and a 3-pixel border, which is raw pixels, unlike the 1dp border above. Finished
        // ones get a check icon at half opacity. Any other status keeps the defaults set above.
        when (assignment.status) {
            AssignmentStatus.NotStarted,
            AssignmentStatus.InProgress -> {
                if (assignment.isUrgentlyDue){
                    viewHolder.itemView.findViewById<TextView>(R.id.tvDueDate).setTextColor(Color.parseColor("#B91C1C"))
                    viewHolder.itemView.findViewById<IconicsImageView>(R.id.dueDateIcon).
                        setIcon(IconicsDrawable(this.activity!!.applicationContext).icon(FontAwesome.Icon.faw_exclamation_circle).color(Color.parseColor("#B91C1C")).sizeDp(16))
                    viewHolder.itemView.findViewById<MaterialCardView>(R.id.assignmentCard).setStrokeColor(
                        Color.parseColor("#B91C1C"))
                    viewHolder.itemView.findViewById<MaterialCardView>(R.id.assignmentCard).strokeWidth = 3
                }
            }
            AssignmentStatus.Finished -> {
                viewHolder.itemView.findViewById<IconicsImageView>(R.id.dueDateIcon).
                    setIcon(IconicsDrawable(this.activity!!.applicationContext).icon(FontAwesome.Icon.faw_check_circle).color(Color.parseColor("#10B981")).sizeDp(16))
                viewHolder.itemView.findViewById<IconicsImageView>(R.id.dueDateIcon).alpha = 0.5F
                viewHolder.itemView.findViewById<TextView>(R.id.tvDueDate).alpha = 0.5F
            }
            else -> {}
        }
    }

    /**
     * The tint is the glyph's own color when it has one, otherwise the theme's default glyph
     * color. The image is then loaded from the first source present.
     */
    private fun populateGlyph(
        activity: Activity?,
        glyph: Glyph?,
        icon: IconicsImageView,
        drawable: IconicsDrawable
    ) {

        // The glyph's own color overrides the theme's default glyph color
        val colorToUse = Color.parseColor(Petram.config!!.theme.defaultGlyphColor).let {
            run {
                if (glyph?.color != null) {
                    Color.parseColor(glyph.color)
                } else {
                    it
                }
            }
        }
        icon.setColorFilter(colorToUse, PorterDuff.Mode.SRC_ATOP)
        // Glide's into returns the target it loads into, so viewTarget is null only when there is
        // no glyph URL. The remote image is tinted by the bitmap transformation, and the local
        // drawable shows until it arrives.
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
        // Without a URL, the view's color filter is set again to the glyph color if there is one,
        // otherwise to colorToUse.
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
            // An asset image is drawn untinted because the filter is cleared just before Glide
            // loads it.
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
