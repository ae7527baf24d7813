// Stand-in for Groupie's kotlin-android-extensions module (com.xwray.groupie.kotlinandroidextensions),
// which no registry here serves: the item base class and the view holder the app's rows use.
package com.xwray.groupie.kotlinandroidextensions

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.xwray.groupie.Group
import com.xwray.groupie.GroupDataObserver

open class GroupieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

/** One row: its layout (also its view type) and how to fill it. */
abstract class Item : Group {
    abstract fun getLayout(): Int

    abstract fun bind(viewHolder: GroupieViewHolder, position: Int)

    /** ItemTouchHelper directions this row may be swiped in; none by default. */
    open fun getSwipeDirs(): Int = 0

    /** ItemTouchHelper directions this row may be dragged in; none by default. */
    open fun getDragDirs(): Int = 0

    override val itemCount: Int get() = 1

    override fun getItem(position: Int): Item = this

    // A single item never changes its count, so it has nothing to report.
    override fun registerGroupDataObserver(observer: GroupDataObserver) {}
}
