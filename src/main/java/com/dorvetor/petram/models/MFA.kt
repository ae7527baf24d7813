package com.dorvetor.petram.models

/**
 * The server's answer to an MFA step: a message for the user and, for an authenticator app, an
 * otpauth:// URI carrying the secret.
 */
class MFA(val message: String, val totpSecret: String?)
