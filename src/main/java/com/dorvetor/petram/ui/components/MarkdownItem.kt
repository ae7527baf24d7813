/*
 * Renders a markdown component through MarkyMark, with an optional "read more" collapse. bind
 * styles the button, sets its label and click handler, and then renders the text. markdownText
 * both chooses the text and sets the button's visibility, so every render also updates the button.
 * The expanded state is kept on the component in readMoreToggled, so it outlives view recycling.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.android.material.button.MaterialButton
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.components.MarkdownComponent
import com.dorvetor.petram.networking.PicassoImageLoader
import com.dorvetor.petram.util.markdown.PetramFlavor
import com.m2mobi.markymark.MarkyMark
import com.m2mobi.markymarkandroid.MarkyMarkAndroid
import com.m2mobi.markymarkandroid.MarkyMarkView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

class MarkdownItem(private val component: MarkdownComponent, private var context: Context?, private var activity: FragmentActivity?) : ComponentItem(component, context) {

    /**
     * This is built once per item from the constructor context, so context must be non-null when
     * the item is created. Images in the markdown load through PicassoImageLoader.
     */
    private val markyMark: MarkyMark<View> = MarkyMarkAndroid.getMarkyMark(context!!, PetramFlavor(), PicassoImageLoader(context!!))

    override fun getLayout(): Int {
        return R.layout.component_markdown
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)

        this.style(viewHolder)

        // Each click flips the state on the component and re-renders. Once expanded, markdownText
        // hides the button, so the button only ever expands the text and never collapses it.
        viewHolder.itemView.findViewById<MaterialButton>(R.id.btn_read_more).setOnClickListener {
            this.component.readMoreToggled = !this.component.readMoreToggled

            viewHolder.itemView.findViewById<MarkyMarkView>(R.id.markdownView).setMarkdown(this.markdownText(viewHolder.itemView))
        }

        // A missing readMoreText and an empty one both fall back to the title_read_more string
        // resource.
        this.component.readMoreText?.let {
            if (it != "") {
                viewHolder.itemView.findViewById<MaterialButton>(R.id.btn_read_more).setText(it)
            } else {
                viewHolder.itemView.findViewById<MaterialButton>(R.id.btn_read_more).setText(R.string.title_read_more)
            }
        } ?: viewHolder.itemView.findViewById<MaterialButton>(R.id.btn_read_more).setText(R.string.title_read_more)

        viewHolder.itemView.findViewById<MarkyMarkView>(R.id.markdownView)?.setMarkyMark(this.markyMark)
        viewHolder.itemView.findViewById<MarkyMarkView>(R.id.markdownView)?.setMarkdown(this.markdownText(viewHolder.itemView))
    }

    // Returns the full markdown, or a truncated preview ending in "..." while "read more" is collapsed.
    private fun markdownText(view: View): String {
        // readMoreLines is only consulted when readMore is true.
        if (this.component.readMore == null || this.component.readMore == false) {
            view.findViewById<MaterialButton>(R.id.btn_read_more).visibility = View.GONE

            return this.component.markdown
        }

        val lines = this.component.markdown.lines()

        // The preview keeps readMoreLines + 2 lines. With readMoreLines = 3, markdown of 5 lines
        // is shown in full, while 6 or more lines are cut to 5 lines plus "...".
        if (lines.size <= this.component.readMoreLines + 2) {
            view.findViewById<MaterialButton>(R.id.btn_read_more).visibility = View.GONE

            return this.component.markdown
        }

        if (!this.component.readMoreToggled) {
            // subList's end is exclusive, so this keeps indices 0 to readMoreLines + 1. The size
            // check above guarantees that end is within the list.
            val previewLines = lines.subList(0, this.component.readMoreLines + 2).toMutableList()

            previewLines.add("...")

            view.findViewById<MaterialButton>(R.id.btn_read_more).visibility = View.VISIBLE

            return previewLines.joinToString("\n")
        }

        view.findViewById<MaterialButton>(R.id.btn_read_more).visibility = View.GONE

        return this.component.markdown
    }
    
    fun style(viewHolder: GroupieViewHolder) {
        // The button's text and ripple both use readMoreTextColor when it is set, or else the
        // theme secondaryColor. That fallback needs Petram.config to be loaded.
        var color = Color.parseColor(Petram.config!!.theme.secondaryColor)

        this.component.readMoreTextColor?.let {
            color = Color.parseColor(it)
        }

        viewHolder.itemView.findViewById<MaterialButton>(R.id.btn_read_more).setTextColor(color)
        viewHolder.itemView.findViewById<MaterialButton>(R.id.btn_read_more).rippleColor = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), intArrayOf(color))
    }
}
