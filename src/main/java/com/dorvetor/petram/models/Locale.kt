package com.dorvetor.petram.models

/**
 * A language the application is offered in; code is what requests send as their locale.
 */
class Locale(val code: String, val name: String, val default: Boolean)
