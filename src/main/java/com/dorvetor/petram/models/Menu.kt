/*
 * Models a menu tree whose nodes point to pages by id, resolved through Petram.application.
 * menuFor and menuForPage walk the children recursively to find the node for a menu id or a page
 * id.
 */
package com.dorvetor.petram.models

import com.dorvetor.petram.Petram

data class Menu(val id: String, val title: String, val children: Array<Menu>, val pageIds: Array<String>,
    val glyph: Glyph?, var collapsed: Boolean = true, var backgroundColor: String?, var textColor: String?) {
    fun page(): Page? {
        // Throws if Petram.application is null; null for a menu without pages.
        return pageIds.firstOrNull()?.let { Petram.application!!.page(it) }
    }
    /**
     * Checks direct children before going deeper. A child whose id matches but has no resolvable
     * page is skipped, and the search continues. The receiver's own id is never matched.
     */
    fun menuFor(menuID: String): Pair<Menu, Page>? {
        for (child in children) {
            if (child.id == menuID) {
                val page = child.page()
                page ?: continue
                return Pair(child, page)
            }
        }
        for (child in children) {
            // Returns the first non-null result in child order; null falls through to the next
            // child.
            return child.menuFor(menuID) ?: continue
        }
        return null
    }
    /**
     * Checks this node's page ids before its subtree, so an ancestor listing the page wins over
     * any descendant.
     */
    fun menuForPage(pageID: String): Menu? {
        for (page in pageIds) {
            if (pageID == page) {
                return this
            }
        }
        for (child in children) {
            return child.menuForPage(pageID) ?: continue
        }
        return null
    }
}
