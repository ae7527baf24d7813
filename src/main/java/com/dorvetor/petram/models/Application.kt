package com.dorvetor.petram.models

import com.dorvetor.petram.models.actions.Action

/**
 * The application the server sends in user_applications: its pages, menu tree, actions and cards.
 * ssos come separately (public_ssos) and are attached after parsing.
 */
class Application(
    val homePageId: String,
    val pages: MutableList<Page>,
    val menus: Array<Menu>,
    val actions: List<Action>,
    val cards: List<Card>,
    val assignments: List<Assignment>?
) {
    var ssos: Array<SSO>? = null

    /**
     * Throws when no page has homePageId.
     */
    fun home(): Page = pages.first { it.id == homePageId }

    fun page(pageID: String): Page? = pages.firstOrNull { it.id == pageID }

    /**
     * Replaces the page with the same id, or adds it, so a page fetched on its own can then be shown
     * like any other.
     */
    fun updatePage(page: Page) {
        val index = pages.indexOfFirst { it.id == page.id }
        if (index == -1) pages.add(page) else pages[index] = page
    }

    /**
     * A top-level menu with this id and a page wins, then each top-level menu's subtree in order.
     */
    fun menuFor(menuID: String): Pair<Menu, Page>? {
        for (menu in menus) {
            if (menu.id == menuID) {
                menu.page()?.let { return Pair(menu, it) }
            }
            menu.menuFor(menuID)?.let { return it }
        }
        return null
    }

    fun menuForPage(pageID: String): Menu? = menus.firstNotNullOfOrNull { it.menuForPage(pageID) }

    fun ssoForID(id: String): SSO? = ssos?.firstOrNull { it.id == id }

    fun actionForID(id: String): Action? = actions.firstOrNull { it.id == id }

    fun cardFor(cardId: String, templateId: String): Card? =
        cards.firstOrNull { it.cardId == cardId && it.templateId == templateId }
}
