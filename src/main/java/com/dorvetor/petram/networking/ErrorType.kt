/*
 * Categories an API error can fall into, from unknown to bad request.
 */
package com.dorvetor.petram.networking

enum class ErrorType {
    Unknown,
    NotFound,
    Unauthorized,
    MFAEnabled,
    BadRequest
}
