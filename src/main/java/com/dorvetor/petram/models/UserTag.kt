package com.dorvetor.petram.models

/**
 * A communication topic the user can subscribe to.
 */
class UserTag(val id: String, val name: String, val description: String?, var subscribed: Boolean)
