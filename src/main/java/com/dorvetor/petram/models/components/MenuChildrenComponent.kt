/*
 * Holds the menus that a component lists, chosen by populateChildren from the current menu or
 * page.
 */
package com.dorvetor.petram.models.components

import com.dorvetor.petram.Petram
import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType
import com.dorvetor.petram.models.Menu
import com.dorvetor.petram.models.Page

class MenuChildrenComponent(id: String, name: String, type: String) : Component(id, name, type) {
    var children: Array<Menu> = arrayOf()
    override fun componentType(): ComponentType {
        return ComponentType.MenuChildren
    }

    /**
     * A given menu wins, then the home page gets every top-level menu, then any other page gets
     * its parent menu's children. If both are null or no parent is found, children keeps its
     * previous value.
     */
    fun populateChildren(menu: Menu?, page: Page?) {
        if (menu != null) {
            this.children = menu.children;
        } else if (page != null && page.id == Petram.application!!.home().id) {
            this.children = Petram.application!!.menus
        } else if (page != null) {
            val parentMenu = Petram.application!!.menuForPage(page.id) ?: return
            this.children = parentMenu.children
        }
    }
}
