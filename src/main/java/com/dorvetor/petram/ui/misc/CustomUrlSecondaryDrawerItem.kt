package com.dorvetor.petram.ui.misc

import com.mikepenz.materialdrawer.R

/**
 * A secondary (child) drawer row whose icon is a glyph image loaded from a URL and tinted with the
 * glyph colour.
 */
class CustomUrlSecondaryDrawerItem : CustomUrlPrimaryDrawerItem() {

    override fun getType(): Int = R.id.material_drawer_item_secondary

    override fun getLayoutRes(): Int = R.layout.material_drawer_item_secondary
}
