/*
 * Enumerates the kinds of link; each constant carries only its name and order.
 */
package com.dorvetor.petram.models.components

enum class LinkType {
    Web,
    RSS,
    Page,
    SSO,
    Menu,
    Action,
    Survey,
    Assignment
}
