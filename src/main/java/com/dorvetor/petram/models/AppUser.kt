package com.dorvetor.petram.models

/**
 * A sign-up that is not an employee's. provisional carries the employee lookup that failed, if any.
 */
class AppUser(
    val username: String,
    val email: String,
    val password: String,
    val firstName: String,
    val lastName: String,
    val provisional: ProvisionalUser?
)
