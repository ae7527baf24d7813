/*
 * Reports itself as ComponentType.Onboarding through componentType and carries optional text and
 * colour for its onboarding and login buttons, any of which may be null.
 */
package com.dorvetor.petram.models.components

import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType

class OnboardingComponent(id: String, name: String, type: String, val onboardingButtonText: String?, val onboardingButtonColor: String?, val loginButtonText: String?, val loginButtonColor: String?) : Component(id, name, type) {
    override fun componentType(): ComponentType {
        return ComponentType.Onboarding
    }
}
