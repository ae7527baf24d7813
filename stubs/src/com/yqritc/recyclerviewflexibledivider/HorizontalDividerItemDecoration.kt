// Stand-in for RecyclerView-FlexibleDivider (com.yqritc.recyclerviewflexibledivider), which no
// registry here serves: a line of the theme's list divider between the rows of a vertical list.
package com.yqritc.recyclerviewflexibledivider

import android.content.Context
import androidx.recyclerview.widget.DividerItemDecoration

class HorizontalDividerItemDecoration(context: Context) : DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
    class Builder(private val context: Context?) {
        fun build() = HorizontalDividerItemDecoration(context!!)
    }
}
