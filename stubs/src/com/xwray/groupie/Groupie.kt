// Stand-in for Groupie (com.xwray.groupie), which no registry here serves: a RecyclerView adapter
// over groups of items, flattened in order. Groups tell their parent (up to the adapter) which
// item ranges they insert or remove, so the list on screen follows every change.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

/** Some items in order; an Item is a group of one. */
interface Group {
    val itemCount: Int
    fun getItem(position: Int): Item
    fun registerGroupDataObserver(observer: GroupDataObserver)
}

/** Told of a group's changes, in that group's own positions. */
interface GroupDataObserver {
    fun onItemRangeInserted(group: Group, positionStart: Int, itemCount: Int)
    fun onItemRangeRemoved(group: Group, positionStart: Int, itemCount: Int)
}

/** A group made of the groups it shows now; it passes their changes up at their offset. */
abstract class NestedGroup : Group, GroupDataObserver {
    private var parentObserver: GroupDataObserver? = null

    protected abstract val shownGroups: List<Group>

    override val itemCount: Int get() = shownGroups.sumOf { it.itemCount }

    override fun getItem(position: Int): Item {
        var rest = position
        for (group in shownGroups) {
            if (rest < group.itemCount) return group.getItem(rest)
            rest -= group.itemCount
        }
        throw IndexOutOfBoundsException("No item at $position of $itemCount")
    }

    override fun registerGroupDataObserver(observer: GroupDataObserver) {
        parentObserver = observer
    }

    protected fun offsetOf(group: Group): Int = shownGroups.takeWhile { it !== group }.sumOf { it.itemCount }

    protected fun notifyInserted(start: Int, count: Int) {
        if (count > 0) parentObserver?.onItemRangeInserted(this, start, count)
    }

    protected fun notifyRemoved(start: Int, count: Int) {
        if (count > 0) parentObserver?.onItemRangeRemoved(this, start, count)
    }

    override fun onItemRangeInserted(group: Group, positionStart: Int, itemCount: Int) {
        if (shownGroups.any { it === group }) notifyInserted(offsetOf(group) + positionStart, itemCount)
    }

    override fun onItemRangeRemoved(group: Group, positionStart: Int, itemCount: Int) {
        if (shownGroups.any { it === group }) notifyRemoved(offsetOf(group) + positionStart, itemCount)
    }
}

/** A plain list of groups. */
open class Section : NestedGroup() {
    private val children = mutableListOf<Group>()

    override val shownGroups: List<Group> get() = children

    fun add(group: Group) {
        val start = itemCount
        group.registerGroupDataObserver(this)
        children.add(group)
        notifyInserted(start, group.itemCount)
    }

    fun remove(group: Group) {
        if (children.none { it === group }) return
        val start = offsetOf(group)
        children.removeAll { it === group }
        notifyRemoved(start, group.itemCount)
    }

    fun clear() {
        val count = itemCount
        children.clear()
        notifyRemoved(0, count)
    }
}

/** A header whose taps (through onToggleExpanded) show or hide the groups added below it. */
class ExpandableGroup(private val header: Group, expanded: Boolean) : NestedGroup() {
    private val children = mutableListOf<Group>()

    var isExpanded: Boolean = expanded
        private set

    override val shownGroups: List<Group> get() = if (isExpanded) listOf(header) + children else listOf(header)

    init {
        (header as ExpandableItem).setExpandableGroup(this)
        header.registerGroupDataObserver(this)
    }

    fun add(group: Group) {
        val start = itemCount
        group.registerGroupDataObserver(this)
        children.add(group)
        if (isExpanded) notifyInserted(start, group.itemCount)
    }

    fun onToggleExpanded() {
        val count = children.sumOf { it.itemCount }
        isExpanded = !isExpanded
        if (isExpanded) notifyInserted(header.itemCount, count) else notifyRemoved(header.itemCount, count)
    }
}

/** The header item of an ExpandableGroup, handed its group so it can toggle it. */
interface ExpandableItem {
    fun setExpandableGroup(onToggleListener: ExpandableGroup)
}

/** Shows its groups' items; each item's layout is its view type. */
open class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<VH>() {
    private val groups = Section()

    init {
        groups.registerGroupDataObserver(object : GroupDataObserver {
            override fun onItemRangeInserted(group: Group, positionStart: Int, itemCount: Int) =
                notifyItemRangeInserted(positionStart, itemCount)

            override fun onItemRangeRemoved(group: Group, positionStart: Int, itemCount: Int) =
                notifyItemRangeRemoved(positionStart, itemCount)
        })
    }

    fun add(group: Group) = groups.add(group)

    fun remove(group: Group) = groups.remove(group)

    fun clear() = groups.clear()

    fun getItem(position: Int): Item = groups.getItem(position)

    fun getItem(holder: RecyclerView.ViewHolder): Item = getItem(holder.adapterPosition)

    override fun getItemCount(): Int = groups.itemCount

    override fun getItemViewType(position: Int): Int = getItem(position).getLayout()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        GroupieViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) as VH

    override fun onBindViewHolder(holder: VH, position: Int) = getItem(position).bind(holder, position)
}

/** Base of an ItemTouchHelper callback whose swipe and drag directions come from each row's item. */
abstract class TouchCallback : ItemTouchHelper.SimpleCallback(0, 0) {
    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        (recyclerView.adapter as GroupAdapter<*>).getItem(viewHolder).getSwipeDirs()

    override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        (recyclerView.adapter as GroupAdapter<*>).getItem(viewHolder).getDragDirs()
}
