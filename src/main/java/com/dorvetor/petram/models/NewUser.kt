package com.dorvetor.petram.models

/**
 * An employee's sign-up, completing the onboarding user found by the lookup.
 */
class NewUser(
    val onboardingUser: OnboardingUser,
    val username: String,
    val password: String,
    val phone: String,
    val electronicRecords: Boolean,
    val email: String
)
