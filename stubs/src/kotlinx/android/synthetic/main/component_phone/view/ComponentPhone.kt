// Stand-in for Kotlin Android Extensions, which no Kotlin 2.x compiler has: the synthetic
// accessors of layout component_phone, each a lookup of its view by id.
package kotlinx.android.synthetic.main.component_phone.view

import android.view.View
import android.widget.TextView
import com.dorvetor.petram.R
import com.google.android.material.card.MaterialCardView
import com.mikepenz.iconics.view.IconicsImageView

val View.tvTitle: TextView get() = findViewById(R.id.tvTitle)
val View.tvPhoneNumber: TextView get() = findViewById(R.id.tvPhoneNumber)
val View.cardView: MaterialCardView get() = findViewById(R.id.cardView)
val View.icon: IconicsImageView get() = findViewById(R.id.icon)
