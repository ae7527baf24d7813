package com.dorvetor.petram.models

/**
 * What the user typed into an employee lookup that found no one.
 */
class ProvisionalUser(val lastName: String, val dateOfBirth: String, val employeeId: String)
