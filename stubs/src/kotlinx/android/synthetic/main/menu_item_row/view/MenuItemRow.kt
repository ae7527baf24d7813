// Stand-in for Kotlin Android Extensions, which no Kotlin 2.x compiler has: the synthetic
// accessors of layout menu_item_row, each a lookup of its view by id.
package kotlinx.android.synthetic.main.menu_item_row.view

import android.view.View
import android.widget.TextView
import com.dorvetor.petram.R
import com.mikepenz.iconics.view.IconicsImageView

val View.title: TextView get() = findViewById(R.id.title)
val View.icon: IconicsImageView get() = findViewById(R.id.icon)
val View.main_layout: View get() = findViewById(R.id.main_layout)
