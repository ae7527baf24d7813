package com.dorvetor.petram.activities

/**
 * The drawer's fixed entries; each entry's ordinal is its drawer item identifier
 */
enum class DrawerPosition {
    Home, Inbox, Assignments, LoginLogout, Settings, DynamicMenu
}
