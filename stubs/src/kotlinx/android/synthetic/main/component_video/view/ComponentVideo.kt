// Stand-in for Kotlin Android Extensions, which no Kotlin 2.x compiler has: the synthetic
// accessors of layout component_video, each a lookup of its view by id.
package kotlinx.android.synthetic.main.component_video.view

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import com.dorvetor.petram.R
import com.google.android.material.card.MaterialCardView

val View.webView: WebView get() = findViewById(R.id.webView)
val View.progressIndicator: ProgressBar get() = findViewById(R.id.progressIndicator)
val View.cardView: MaterialCardView get() = findViewById(R.id.cardView)
