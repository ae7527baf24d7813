// Stand-in for SegmentedButton (com.addisonelliott.segmentedbutton), which no registry here serves:
// a row of buttons of which one is selected (the first at start); a tap selects another and
// reports its position.
package com.addisonelliott.segmentedbutton

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton

class SegmentedButtonGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    fun interface OnPositionChangedListener {
        fun onPositionChanged(position: Int)
    }

    private val buttons = mutableListOf<SegmentedButton>()
    private var position = 0
    private var listener: OnPositionChangedListener? = null

    fun setOnPositionChangedListener(listener: OnPositionChangedListener) {
        this.listener = listener
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is SegmentedButton) {
            child.isSelected = buttons.size == position
            buttons.add(child)
            child.setOnClickListener { select(buttons.indexOf(child)) }
        }
    }

    private fun select(newPosition: Int) {
        if (newPosition == position) return
        position = newPosition
        buttons.forEachIndexed { i, button -> button.isSelected = i == position }
        listener?.onPositionChanged(position)
    }
}

/** A button of a SegmentedButtonGroup; its text takes the selected colour while it is selected. */
class SegmentedButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    fun setSelectedTextColor(color: Int) {
        setTextColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
                intArrayOf(color, textColors.defaultColor)))
    }
}
