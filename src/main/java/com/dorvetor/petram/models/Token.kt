/*
 * Holds the access token, client and user ids, and an MFA-setup flag.
 */
package com.dorvetor.petram.models

class Token(val accessToken: String, val clientId: String, val userId: String, val setupMfa: Boolean)
