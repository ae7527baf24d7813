package com.dorvetor.petram.decoration

import android.graphics.Canvas
import android.graphics.Paint
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.xwray.groupie.TouchCallback

/**
 * Swipe callback whose directions come from each row's item; the strip a swiped row uncovers is
 * painted in backgroundColor.
 */
abstract class SwipeTouchCallback(@ColorInt backgroundColor: Int) : TouchCallback() {
    private val paint = Paint().apply { color = backgroundColor }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        // Drawn beneath the rows, so the row still covers the part it hasn't left.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0f) {
            val view = viewHolder.itemView
            c.drawRect(view.left.toFloat(), view.top.toFloat(), view.right.toFloat(), view.bottom.toFloat(), paint)
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
