/*
 * Binds an onboarding card with an onboard button and a login button, coloured from the component
 * or the theme. The onboard button defaults to the theme secondary colour and the login button to
 * white. Each button's text turns black or white by the luminance of its colour. A tap on either
 * button sets an attribution sub-type, tracks an analytics event, records the action with
 * assignments and routes to onboarding or login.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentActivity
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.components.OnboardingComponent
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import kotlinx.android.synthetic.main.component_onboarding.view.*

class OnboardingItem(private val component: OnboardingComponent, private var context: Context?, private var activity: FragmentActivity?, val attribution: Attribution? = null) : ComponentItem(component, context) {
    override fun getLayout(): Int {
        return R.layout.component_onboarding
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)
        var buttonColor: String = Petram.config!!.theme.secondaryColor
        if (component.onboardingButtonColor != null) {
            buttonColor = component.onboardingButtonColor
        }
        // ColorStateList picks the first entry that matches. The view gets white when it is in
        // state_active; the empty state set matches every other state and gets the button colour.
        val states = arrayOf(intArrayOf(android.R.attr.state_active), intArrayOf())
        val colors = intArrayOf(Color.WHITE, Color.parseColor(buttonColor))
        viewHolder.itemView.onboardButton.backgroundTintList = ColorStateList(states, colors)
        // The login text starts in the onboard button's colour. It is replaced below only when the
        // component sets loginButtonColor.
        viewHolder.itemView.loginButton?.setTextColor(Color.parseColor(buttonColor))
        // A luminance above 0.65 counts as light. White, at 1.0, gets black text, while "#0000FF",
        // at about 0.07, gets white text.
        if (ColorUtils.calculateLuminance(Color.parseColor(buttonColor)) > 0.65) {
            viewHolder.itemView.onboardButton?.setTextColor(Color.BLACK)
        } else {
            viewHolder.itemView.onboardButton?.setTextColor(Color.WHITE)
        }

        // Without a component colour the login button stays white, keeping the text colour set
        // above.
        var loginButtonColor = "#FFFFFF"
        component.loginButtonColor?.let {
            loginButtonColor = it
            if (ColorUtils.calculateLuminance(Color.parseColor(loginButtonColor)) > 0.65) {
                viewHolder.itemView.loginButton?.setTextColor(Color.BLACK)
            } else {
                viewHolder.itemView.loginButton?.setTextColor(Color.WHITE)
            }
        }

        val loginColors =  intArrayOf(Color.WHITE, Color.parseColor(loginButtonColor))
        viewHolder.itemView.loginButton.backgroundTintList = ColorStateList(states, loginColors)

        component.onboardingButtonText?.let {
            viewHolder.itemView.onboardButton.text = it
        }
        component.loginButtonText?.let {
            viewHolder.itemView.loginButton.text = it
        }
        viewHolder.itemView.loginButton.setOnClickListener {
            // The sub-type is set before tracking so the event records which button was pressed.
            // Both buttons share one attribution, so it keeps the last tapped value.
            attribution?.let { it.subType = "LOGIN_BUTTON" }
            Petram.analytics.track(AnalyticEvent.componentActioned(context!!, component, attribution))
            login()
        }

        viewHolder.itemView.onboardButton.setOnClickListener {
            attribution?.let { it.subType = "ONBOARD_BUTTON" }
            Petram.analytics.track(AnalyticEvent.componentActioned(context!!, component, attribution))
            onboard()
        }
    }

    // onboard and login differ only in the route they open. Both need a non-null activity for the
    // assignment call.
    private fun onboard() {
        Petram.assignments.componentActioned(this.activity!!, component.id)
        Petram.router.onboarding(this.activity)
    }


    private fun login() {
        Petram.assignments.componentActioned(this.activity!!, component.id)
        Petram.router.login(this.activity)
    }
}
