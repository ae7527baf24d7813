// Stand-in for Kotlin Android Extensions, which no Kotlin 2.x compiler has: the synthetic
// accessors of layout component_menu_children_list, each a lookup of its view by id.
package kotlinx.android.synthetic.main.component_menu_children_list.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorvetor.petram.R

val View.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
