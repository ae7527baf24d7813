// Stand-in for Kotlin Android Extensions, which no Kotlin 2.x compiler has: the synthetic
// accessors of layout component_onboarding, each a lookup of its view by id.
package kotlinx.android.synthetic.main.component_onboarding.view

import android.view.View
import android.widget.Button
import com.dorvetor.petram.R

val View.loginButton: Button get() = findViewById(R.id.loginButton)
val View.onboardButton: Button get() = findViewById(R.id.onboardButton)
