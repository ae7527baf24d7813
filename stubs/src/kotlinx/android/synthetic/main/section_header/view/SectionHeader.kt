// Stand-in for Kotlin Android Extensions, which no Kotlin 2.x compiler has: the synthetic
// accessors of layout section_header, each a lookup of its view by id.
package kotlinx.android.synthetic.main.section_header.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorvetor.petram.R

val View.title: TextView get() = findViewById(R.id.title)
val View.icon: ImageView get() = findViewById(R.id.icon)
