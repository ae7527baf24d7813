/*
 * Gives subclasses a themed status bar and toolbar, an optional back button, and a navigation
 * drawer built from the app configuration. onCreate installs the toolbar with id toolbar as the
 * action bar and reads the show_back_button extra; a subclass then calls setupStatusAndToolbar and
 * setupMenu. setupMenu builds the header, then the drawer, adds its items and finally sets the
 * toolbar button to an up arrow or the drawer toggle. Drawer clicks go through
 * handleDrawerNavigation, which matches fixed identifiers for core items and otherwise opens the
 * page of the item's Menu tag. Back presses, the options menu and the navigation button all depend
 * on showBackButton, and the drawer reference result stays null until setupMenu runs.
 */
package com.dorvetor.petram.activities

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.Menu
import com.dorvetor.petram.ui.misc.CustomExpandableDrawerItem
import com.dorvetor.petram.ui.misc.CustomUrlPrimaryDrawerItem
import com.dorvetor.petram.ui.misc.CustomUrlSecondaryDrawerItem
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.materialdrawer.AccountHeader
import com.mikepenz.materialdrawer.AccountHeaderBuilder
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader
import com.mikepenz.materialdrawer.util.DrawerImageLoader
import com.squareup.picasso.Picasso

open class BaseActivity : AppCompatActivity() {
    /**
     * Compact drawer header built in setupMenu; it has to exist before the drawer is built,
     * because the drawer builder reads it with !!.
     */
    internal var headerResult: AccountHeader? = null
    /**
     * The navigation drawer. It is null until setupMenu runs, so back handling and click callbacks
     * reach it through safe calls.
     */
    internal var result: Drawer? = null

    /**
     * Set from the intent extra in onCreate. When true, the toolbar shows an up arrow that acts as
     * back instead of opening the drawer.
     */
    var showBackButton = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must contain a Toolbar with id toolbar; setupActionBarButtons later looks it
        // up by the same id.
        setSupportActionBar(findViewById(R.id.toolbar))

        // An activity started without extras keeps the default false, and getBoolean also returns
        // false when the bundle lacks the key.
        intent.extras?.let {
            showBackButton = it.getBoolean("show_back_button")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forwards every result to the app-wide permissions helper, so requests made from any
        // subclass are resolved there.
        Petram.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * With the back button shown, every options item selection is treated as back, not only
     * home/up, and is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = if (showBackButton) {
        onBackPressed()
        true
    } else {
        super.onOptionsItemSelected(item)
    }

    /**
     * Closing an open drawer consumes the press; otherwise super.onBackPressed runs.
     */
    override fun onBackPressed() {
        result?.let {
            if (it.isDrawerOpen) {
                it.closeDrawer()
                return
            }
        }

        super.onBackPressed()
    }

    fun setupStatusAndToolbar(toolbar: Toolbar) {
        // Clearing translucent status and enabling system bar backgrounds lets the statusBarColor
        // set below take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // Tag crash reports with the login state
        Petram.diagnostics?.setCustomKey("logged_in", Petram.isLoggedIn)

        // Without a loaded config the status bar and toolbar keep their theme colors.
        // Color.parseColor throws IllegalArgumentException on strings it cannot parse, so the
        // theme values must be #RRGGBB, #AARRGGBB or a named color.
        Petram.config?.let {
            window.statusBarColor = Color.parseColor(it.theme.primaryColor)
            // The light-status-bar flag gives dark status bar icons, so the "Dark" style here
            // means dark icons over a light primary color. Assigning systemUiVisibility replaces
            // any other flags instead of adding to them.
            if (it.theme.standardStatusBarStyle == "Dark") {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }

            toolbar.setBackgroundColor(Color.parseColor(it.theme.primaryColor))
            toolbar.setTitleTextColor(Color.parseColor(it.theme.navigationBarTextColor))
        }
    }

    /**
     * Builds the drawer in a fixed order: the header first, then the drawer that references it,
     * then items from top to bottom, and last the toolbar button state, which needs the drawer's
     * toggle to exist.
     */
    fun setupMenu(savedInstanceState: Bundle?, toolbar: Toolbar) {
        setupDrawerImageLoader()

        // Resolves a package name from the calling uid and looks up the splash_logo drawable
        // there. That drawable is the placeholder while the header logo downloads, and the header
        // image when there is no config.
        val packageName = applicationContext?.packageManager?.getNameForUid(Binder.getCallingUid())
        val resourceId = resources?.getIdentifier("splash_logo", "drawable", packageName)!!
        val placeholderImage = resources?.getDrawable(resourceId, applicationContext!!.theme)

        val menuHeader = LayoutInflater.from(applicationContext).inflate(R.layout.menu_header, null)
        val menuBackground = menuHeader.findViewById<AppCompatImageView>(R.id.material_drawer_account_header_background)

        // Padding values are raw pixels, not dp, so the visual spacing varies with screen density.
        menuBackground.setPadding(0, 75, 0, 10)

        Petram.config?.let {
            menuBackground.setBackgroundColor(Color.parseColor(it.theme.primaryColor))
            // The navigation logo URL is used when present; otherwise the company logo is loaded.
            // fit() and centerInside() scale the image into the view bounds without cropping, and
            // noFade() skips the fade-in.
            it.assets.logoNavigationUrl?.let { logoNavigationUrl ->
                Picasso.get().load(logoNavigationUrl.toString())
                    .placeholder(placeholderImage!!)
                    .fit()
                    .centerInside()
                    .noFade()
                    .into(menuBackground)
            } ?: Picasso.get().load(it.assets.companyLogoUrl.toString())
                .placeholder(placeholderImage!!)
                .fit()
                .centerInside()
                .noFade()
                .into(menuBackground)
        } ?: run {
            // Without config the header falls back to the colorPrimary color resource, looked up
            // by name in the same package.
            val colorPrimary = resources.getIdentifier("colorPrimary", "color", packageName)
            menuBackground.setBackgroundColor(resources.getColor(colorPrimary))
            menuBackground.setImageDrawable(placeholderImage)
        }

        // Compact style keeps the header short, and withAccountHeader hands it the inflated custom
        // layout instead of the library's default view.
        headerResult = AccountHeaderBuilder()
            .withActivity(this@BaseActivity)
            .withCompactStyle(true)
            .withTranslucentStatusBar(false)
            .withAccountHeader(menuHeader)
            .build()

        // Stable ids are disabled. Many items added below reuse the DynamicMenu identifier, so
        // identifiers are not unique. withSavedInstance hands the builder the saved state so
        // drawer state can be restored after recreation.
        result = DrawerBuilder().withActivity(this@BaseActivity).withToolbar(toolbar)
            .withTranslucentStatusBar(false)
            .withActionBarDrawerToggle(true)
            .withActionBarDrawerToggleAnimated(true)
            .withAccountHeader(headerResult!!)
            .withHasStableIds(false)
            .withOnDrawerItemClickListener { view, position, drawerItem ->
                handleDrawerNavigation(this@BaseActivity, view, position, drawerItem)
            }
            .withSavedInstance(savedInstanceState)
            .withShowDrawerOnFirstLaunch(false)
            .build()

        // Handles the toolbar navigation button: back when showBackButton is set, otherwise it
        // opens the drawer. Returning true marks the click as handled.
        result?.setOnDrawerNavigationListener {
            if (showBackButton) {
                onBackPressed()
            } else {
                result?.openDrawer()
            }

            true
        }

        // Add home to the navigation menu
        Petram.config!!.theme.homeGlyph?.glyphUrl?.let {
            // A configured home glyph URL gives a URL-loaded icon tinted with the glyph's own
            // color, or with the theme glyph color when it has none. Without a URL, the Font
            // Awesome home icon is used. Items are not selectable, so no row stays highlighted
            // after navigating.
            result?.addItem(
                CustomUrlPrimaryDrawerItem()
                    .withName(R.string.navigation_title_home)
                    .withIcon(ImageHolder(it.toString()))
                    .withIconColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                    .withIdentifier(DrawerPosition.Home.ordinal.toLong())
                    .withSelectable(false)
                    .apply {
                        Petram.config!!.theme.homeGlyph!!.color?.let { glyphColor ->
                            this.setGlyphColor(Color.parseColor(glyphColor))
                        } ?: run {
                            this.setGlyphColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                        }
                    }
            )
        } ?: run {
            result?.addItem(
                PrimaryDrawerItem()
                    .withName(R.string.navigation_title_home)
                    .withIcon(FontAwesome.Icon.faw_home)
                    .withIconColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                    .withIdentifier(DrawerPosition.Home.ordinal.toLong())
                    .withSelectable(false)
            )
        }

        // Inbox and Assignments are added only for logged-in users and follow the same glyph rules
        // as Home. The final order is Home, Inbox, Assignments, divider, dynamic menus, divider,
        // Login/Logout, Settings.
        if (Petram.isLoggedIn) {
            // Add inbox to the navigation menu
            Petram.config!!.theme.inboxGlyph?.glyphUrl?.let {
                result?.addItem(
                    CustomUrlPrimaryDrawerItem()
                        .withName(R.string.navigation_title_inbox)
                        .withIcon(ImageHolder(it.toString()))
                        .withIconColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                        .withIdentifier(DrawerPosition.Inbox.ordinal.toLong())
                        .withSelectable(false)
                        .apply {
                            Petram.config!!.theme.inboxGlyph!!.color?.let { glyphColor ->
                                this.setGlyphColor(Color.parseColor(glyphColor))
                            } ?: run {
                                this.setGlyphColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                            }
                        }
                )
            } ?: run {
                result?.addItem(
                    PrimaryDrawerItem()
                        .withName(R.string.navigation_title_inbox)
                        .withIcon(FontAwesome.Icon.faw_inbox)
                        .withIconColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                        .withIdentifier(DrawerPosition.Inbox.ordinal.toLong())
                        .withSelectable(false)
                )
            }

            // Add assignments to the navigation menu
            Petram.config!!.theme.assignmentsGlyph?.glyphUrl?.let {
                // The Assignments title is a literal string rather than a string resource, so it
                // is not localized.
                result?.addItem(
                    CustomUrlPrimaryDrawerItem()
                        .withName("Assignments")
                        .withIcon(ImageHolder(it.toString()))
                        .withIconColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                        .withIdentifier(DrawerPosition.Assignments.ordinal.toLong())
                        .withSelectable(false)
                        .apply {
                            Petram.config!!.theme.assignmentsGlyph!!.color?.let { glyphColor ->
                                this.setGlyphColor(Color.parseColor(glyphColor))
                            } ?: run {
                                this.setGlyphColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                            }
                        }
                )
            } ?: run {
                result?.addItem(
                    PrimaryDrawerItem()
                        .withName("Assignments")
                        .withIcon(FontAwesome.Icon.faw_tasks)
                        .withIconColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                        .withIdentifier(DrawerPosition.Assignments.ordinal.toLong())
                        .withSelectable(false)
                )
            }
        }

        // Add divider to separate core from dynamic menu items
        result?.addItem(DividerDrawerItem())

        // Add menu items to the navigation menu
        Petram.application!!.menus?.forEachIndexed { index, menu -> addMenuItem(result!!, menu, index) }

        // Add divider to separate dynamic menu items from core
        result?.addItem(DividerDrawerItem())

        // Add login/logout to the navigation menu and add settings
        val loginOptionText = if (!Petram.isLoggedIn) { R.string.navigation_title_login } else { R.string.navigation_title_logout }
        // The label and icon are chosen from the login state when the drawer is built; nothing in
        // this class updates them when that state changes later.
        val loginOptionIcon = if (!Petram.isLoggedIn) { FontAwesome.Icon.faw_sign_in } else { FontAwesome.Icon.faw_sign_out }
        result?.addItem(
            PrimaryDrawerItem()
                .withName(loginOptionText)
                .withIcon(loginOptionIcon)
                .withIconColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                .withIdentifier(DrawerPosition.LoginLogout.ordinal.toLong())
                .withSelectable(false)
        )

        result?.addItem(
            PrimaryDrawerItem()
                .withName(R.string.navigation_title_settings)
                .withIcon(FontAwesome.Icon.faw_cog)
                .withIconColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                .withIdentifier(DrawerPosition.Settings.ordinal.toLong())
                .withSelectable(false)
        )

        // Runs last, because the drawer toggle it configures exists only after the drawer is
        // built.
        setupActionBarButtons()
    }

    private fun setupActionBarButtons() {
        // With the back button shown, the hamburger indicator is hidden and the up arrow is
        // displayed; otherwise the drawer indicator is shown and the up arrow is hidden.
        if (showBackButton) {
            result?.actionBarDrawerToggle?.isDrawerIndicatorEnabled = false
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(false)
        } else {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            result?.actionBarDrawerToggle?.isDrawerIndicatorEnabled = true
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val config = Petram.config
        // Reads whichever navigation icon the toolbar shows after the toggle change above, so the
        // tint applies to either the arrow or the hamburger.
        val upArrow = toolbar.navigationIcon
        config?.let {
            val navigationBarTextColor = Color.parseColor(it.theme.navigationBarTextColor)
            // MULTIPLY keeps the icon's alpha and multiplies its color, so a white icon takes on
            // the configured navigation text color, or stays white when there is no config.
            upArrow?.setColorFilter(navigationBarTextColor, PorterDuff.Mode.MULTIPLY)
        } ?: run {
            upArrow?.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
        }
    }

    /**
     * Turns one configured Menu into drawer items. A menu with children and a glyph URL becomes an
     * expandable row. A menu with children but no glyph URL becomes a plain row with a file icon,
     * and its children are not added. A menu without children becomes a URL-icon or file-icon row.
     * Every non-expandable item uses the DynamicMenu identifier and carries its Menu as tag, which
     * handleDrawerNavigation reads.
     */
    private fun addMenuItem(builder: Drawer, menu: Menu, index: Int) {
        if (menu.children.isNotEmpty()) {
            // Expandable items get an identifier derived from their position in the menu list
            val identifier = (index * 1000L) + 500L
            menu.glyph?.getURL()?.let {
                // withSelectable is called twice, and the later false is the value that holds.
                // withSubItems() returns the base item type, hence the cast back to
                // CustomExpandableDrawerItem.
                val expandableItem = (CustomExpandableDrawerItem()
                    .withName(menu.title)
                    .withIcon(it.toString())
                    .withSelectable(true)
                    .withIconColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                    .withIdentifier(identifier)
                    .withSelectable(false)
                    .withTag(menu)
                    .withSubItems() as CustomExpandableDrawerItem)
                    .withOnArrowClickListener(object : CustomExpandableDrawerItem.ArrowOnClickListener {
                        // Expansion is toggled by the item's adapter position. That position
                        // shifts as rows above it expand or collapse, so it is looked up again on
                        // each click.
                        override fun onClick(item: CustomExpandableDrawerItem) {
                            val position = result!!.getPosition(item)
                            result?.expandableExtension?.toggleExpandable(position)
                        }
                    })
                // The glyph color is applied only when glyphUrl is set, even though the icon came
                // from getURL(). Otherwise the item keeps the color given by withIconColor.
                menu.glyph?.glyphUrl?.let {
                    menu.glyph!!.color?.let { glyphColor ->
                        expandableItem.setGlyphColor(Color.parseColor(glyphColor))
                    } ?: run {
                        expandableItem.setGlyphColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                    }
                }

                builder.addItem(expandableItem)

                // Children become level-2 secondary items with the same choice between a URL icon
                // and a file icon as their parent. All of them share the DynamicMenu identifier
                // and are told apart only by their Menu tag.
                menu.children.forEach { childMenu ->
                    childMenu.glyph?.getURL()?.let { url ->
                        expandableItem.subItems.add(
                                CustomUrlSecondaryDrawerItem()
                                    .withName(childMenu.title)
                                    .withSelectable(false)
                                    .withLevel(2)
                                    .withIcon(url.toString())
                                    .withIdentifier(DrawerPosition.DynamicMenu.ordinal.toLong())
                            .withTag(childMenu)
                            .apply {
                                childMenu.glyph?.glyphUrl?.let {
                                    childMenu.glyph!!.color?.let { glyphColor ->
                                        this.setGlyphColor(Color.parseColor(glyphColor))
                                    } ?: run {
                                        this.setGlyphColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                                    }
                                }
                            }
                        )
                    } ?: run {
                        expandableItem.subItems.add(
                            SecondaryDrawerItem()
                                .withName(childMenu.title)
                                .withSelectable(false)
                                .withLevel(2)
                                .withIcon(FontAwesome.Icon.faw_file)
                                .withIconColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                                .withIdentifier(DrawerPosition.DynamicMenu.ordinal.toLong())
                                .withTag(childMenu)
                        )
                    }
                }
            } ?: run {
                // A parent with children but no glyph URL is shown as a plain row; clicking it
                // opens its own page when it has one.
                builder.addItem(
                    PrimaryDrawerItem()
                        .withName(menu.title)
                        .withSelectable(false)
                        .withIcon(FontAwesome.Icon.faw_file)
                        .withIconColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                        .withIdentifier(DrawerPosition.DynamicMenu.ordinal.toLong())
                        .withTag(menu)
                )
            }
        } else {
            menu.glyph?.getURL()?.let {
                builder.addItem(
                    CustomUrlPrimaryDrawerItem()
                        .withName(menu.title)
                        .withSelectable(false)
                        .withIcon(it.toString())
                        .withIdentifier(DrawerPosition.DynamicMenu.ordinal.toLong())
                        .withTag(menu)
                        .apply {
                            menu.glyph?.glyphUrl?.let {
                                menu.glyph!!.color?.let { glyphColor ->
                                    this.setGlyphColor(Color.parseColor(glyphColor))
                                } ?: run {
                                    this.setGlyphColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                                }
                            }
                        }
                )
            } ?: run {
                builder.addItem(
                    PrimaryDrawerItem()
                        .withName(menu.title)
                        .withSelectable(false)
                        .withIcon(FontAwesome.Icon.faw_file)
                        .withIconColor(Color.parseColor(Petram.config!!.theme.glyphColor()))
                        .withIdentifier(DrawerPosition.DynamicMenu.ordinal.toLong())
                        .withTag(menu)
                )
            }
        }
    }

    /**
     * Core items are matched by their DrawerPosition identifiers. Any other item is cast to a Menu
     * tag, including expandable parents with their positional identifier, and its page(), when
     * non-null, opens that page by id. A Menu with no page leaves the drawer open. Every path
     * returns true, so the drawer closes only through the explicit closeDrawer calls.
     */
    private fun handleDrawerNavigation(activity: Activity, view: View, position: Int, drawerItem: IDrawerItem<Any, RecyclerView.ViewHolder>): Boolean {
        if (drawerItem.identifier == DrawerPosition.Home.ordinal.toLong()) {
            Petram.router.home(activity)
            result?.closeDrawer()
            return true
        } else if (drawerItem.identifier == DrawerPosition.Inbox.ordinal.toLong()) {
            Petram.router.inbox(activity)
            result?.closeDrawer()
            return true
        } else if (drawerItem.identifier == DrawerPosition.Assignments.ordinal.toLong()) {
            Petram.router.assignments(activity)
            result?.closeDrawer()
            return true
        } else if (drawerItem.identifier == DrawerPosition.LoginLogout.ordinal.toLong()) {
            handleLoginLogout()
            result?.closeDrawer()
            return true
        } else if (drawerItem.identifier == DrawerPosition.Settings.ordinal.toLong()) {
            // Settings closes the drawer before routing, while the other branches route first.
            result?.closeDrawer()
            Petram.router.settings(activity)
            return true
        }

        (drawerItem.tag as Menu).page()?.let {
            Petram.router.page(activity, it.id)
            result?.closeDrawer()
        }

        return true
    }

    /**
     * Logged-in users get a confirmation dialog and are logged out only on the positive button;
     * logged-out users go straight to the login route.
     */
    private fun handleLoginLogout() {
        if (Petram.isLoggedIn) {
            val dialog = MaterialDialog(this)

            // Button colors are set in the show listener, so they apply once the dialog is shown.
            // The check is an exact string match, so "#FFFFFF" in upper case does not trigger it.
            dialog.setOnShowListener {
                if (Petram.config!!.theme.primaryColor == "#ffffff") {
                    dialog.getActionButton(WhichButton.NEGATIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
                    dialog.getActionButton(WhichButton.POSITIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
                }
            }

            dialog
                .title(R.string.message_title_confirm_logout)
                .message(R.string.message_body_confirm_logout)
                .positiveButton(R.string.option_logout) {
                    Petram.logout(this@BaseActivity)
                }
                .negativeButton(R.string.option_cancel)
                .show()
        } else if (!Petram.isLoggedIn) {
            Petram.router.login(this@BaseActivity)
        }
    }

    /**
     * DrawerImageLoader.init installs the one loader the drawer library uses for URL icons, and
     * each call to setupMenu replaces it with an equivalent one.
     */
    private fun setupDrawerImageLoader() {
        // Drawer icons given as URLs are loaded through Picasso
        DrawerImageLoader.init(object : AbstractDrawerImageLoader() {
            override fun set(imageView: ImageView, uri: Uri, placeholder: Drawable, tag: String?) {
                Picasso.get().load(uri).placeholder(placeholder).into(imageView)
            }

            // Cancelling stops a pending download from landing in an ImageView that the list has
            // since reused for another item.
            override fun cancel(imageView: ImageView) {
                Picasso.get().cancelRequest(imageView)
            }
        })
    }

    /**
     * Builds a non-cancelable progress dialog in code and shows it at once. The caller must keep
     * the returned dialog and dismiss it, because back presses and outside touches do not close
     * it. Without resId, the text reads "Loading...".
     */
    internal fun showLoadingDialog(activity: Activity, resId: Int? = null): AlertDialog {
        val linearLayout = LinearLayout(activity)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.setPadding(30, 30, 30, 30)
        linearLayout.gravity = Gravity.CENTER

        val linearLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        linearLayoutParams.gravity = Gravity.CENTER
        linearLayout.layoutParams = linearLayoutParams

        val progressBar = ProgressBar(activity)
        progressBar.isIndeterminate = true
        progressBar.setPadding(0, 0, 30, 0)
        // The same params object is shared by the container and the progress bar, so both wrap
        // their content and are centered.
        progressBar.layoutParams = linearLayoutParams

        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        val tvText = TextView(activity)
        if (resId != null) {
            tvText.setText(resId)
        } else {
            tvText.text = "Loading..."
        }

        // The text is always black, whatever the app theme.
        tvText.setTextColor(Color.parseColor("#000000"))
        tvText.textSize = 20f
        tvText.layoutParams = layoutParams

        linearLayout.addView(progressBar)
        linearLayout.addView(tvText)

        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(false)
        builder.setView(linearLayout)

        val dialog = builder.create()
        dialog.show()

        // Setting the window width and height to wrap content shrinks the dialog to its content
        // instead of the default dialog width. The window can be null, hence the check.
        val window = dialog.window
        if (window != null) {
            val windowParams = WindowManager.LayoutParams()
            windowParams.copyFrom(window.attributes)
            windowParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
            windowParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            window.attributes = windowParams
        }

        return dialog
    }
}
