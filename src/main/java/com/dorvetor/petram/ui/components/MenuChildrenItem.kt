/*
 * Shows a menu component's child menus as a vertical nested list inside one row. Each bind builds
 * a new Groupie adapter with one MenuChildrenListItem per child and installs it, with a vertical
 * layout manager, on the row's RecyclerView. The same component, context, activity and attribution
 * are passed to every child row.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvetor.petram.R
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.Page
import com.dorvetor.petram.models.components.MenuChildrenComponent
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration
import kotlinx.android.synthetic.main.component_menu_children_list.view.*

class MenuChildrenItem(private val component: MenuChildrenComponent, private var page: Page, private var context: Context?, private var activity: FragmentActivity?, val attribution: Attribution? = null): ComponentItem(component, context) {
    override fun getLayout(): Int {
        return R.layout.component_menu_children_list
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)
        // A fresh adapter on every bind means a recycled row shows only the current component's
        // children, and an empty children list leaves the inner list blank.
        val adapter = GroupAdapter<GroupieViewHolder>()
        for (menu in component.children) {
            val item = MenuChildrenListItem(component, menu, context, activity, attribution)
            adapter.add(item)
        }
        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.VERTICAL
        viewHolder.itemView.recyclerView.layoutManager = manager
        viewHolder.itemView.recyclerView.adapter = adapter
        // A rebound row keeps its one divider decoration.
        if (viewHolder.itemView.recyclerView.itemDecorationCount == 0)
            viewHolder.itemView.recyclerView.addItemDecoration(HorizontalDividerItemDecoration.Builder(context).build())
    }
}
