package com.dorvetor.petram.models

import java.io.Serializable

/**
 * The employee record an onboarding lookup finds; onboardingCode names it when onboarding completes.
 */
class OnboardingUser(val id: String, val onboardingCode: String, val emailAddress: String?) : Serializable
