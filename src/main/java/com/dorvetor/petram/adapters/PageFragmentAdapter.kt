/*
 * Turns a Page's components into Groupie items and groups for a RecyclerView adapter, building the
 * whole list once at construction. buildComponents walks the page's components and asks createItem
 * for an item for each one. Components with no item of their own are handed to buildSection, which
 * wraps its children in a plain Section or a collapsible ExpandableGroup. createItem returns null
 * to hide a component when login state, user presence, card availability, video embed URL, menu
 * children or action visibility rule it out. Action-linked links and images point their action's
 * onActionPerformed back at buildComponents, so the list is rebuilt whenever the action changes
 * its state.
 */
package com.dorvetor.petram.adapters

import android.content.Context

import androidx.fragment.app.FragmentActivity

import com.dorvetor.petram.Petram
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType
import com.dorvetor.petram.models.Menu
import com.dorvetor.petram.models.Page
import com.dorvetor.petram.models.actions.Action
import com.dorvetor.petram.models.components.AnalyticsComponent
import com.dorvetor.petram.models.components.CalendarEventComponent
import com.dorvetor.petram.models.components.CardComponent
import com.dorvetor.petram.models.components.CarouselComponent
import com.dorvetor.petram.models.components.ContactComponent
import com.dorvetor.petram.models.components.EmailComponent
import com.dorvetor.petram.models.components.FileComponent
import com.dorvetor.petram.models.components.HTMLComponent
import com.dorvetor.petram.models.components.ImageComponent
import com.dorvetor.petram.models.components.InboxComponent
import com.dorvetor.petram.models.components.LinkComponent
import com.dorvetor.petram.models.components.LinkType
import com.dorvetor.petram.models.components.MarkdownComponent
import com.dorvetor.petram.models.components.MenuChildrenComponent
import com.dorvetor.petram.models.components.OnboardingComponent
import com.dorvetor.petram.models.components.PhoneComponent
import com.dorvetor.petram.models.components.SectionComponent
import com.dorvetor.petram.models.components.SectionState
import com.dorvetor.petram.models.components.VideoComponent
import com.dorvetor.petram.ui.components.AnalyticsItem
import com.dorvetor.petram.ui.components.CalendarEventItem
import com.dorvetor.petram.ui.components.CardComponentItem
import com.dorvetor.petram.ui.components.CarouselItem
import com.dorvetor.petram.ui.components.ContactItem
import com.dorvetor.petram.ui.components.EmailItem
import com.dorvetor.petram.ui.components.FileItem
import com.dorvetor.petram.ui.components.HTMLItem
import com.dorvetor.petram.ui.components.ImageItem
import com.dorvetor.petram.ui.components.InboxItem
import com.dorvetor.petram.ui.components.LinkItem
import com.dorvetor.petram.ui.components.MarkdownItem
import com.dorvetor.petram.ui.components.MenuChildrenItem
import com.dorvetor.petram.ui.components.OnboardingItem
import com.dorvetor.petram.ui.components.PhoneItem
import com.dorvetor.petram.ui.components.SectionItem
import com.dorvetor.petram.ui.components.VideoItem
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Section
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

/**
 * menu is used only to populate MenuChildren components and may be null. The checks for
 * action-linked links and images dereference context with !!, so a null context is only tolerated
 * on pages without such components.
 */
class PageFragmentAdapter(private var page: Page, private var menu: Menu? = null, private var context: Context?, private var activity: FragmentActivity?) : GroupAdapter<GroupieViewHolder>() {

    init {
        // Building in init means the adapter holds its items as soon as it is constructed, with no
        // separate setup call needed.
        buildComponents()
    }

    private fun buildComponents() {
        // clear() is required because buildComponents runs again from action callbacks. Without
        // it, each rebuild would append a second copy of every item.
        clear()
        page.components.forEach { component ->
            val item = createItem(component)
            // A null item means the component was null, was hidden by createItem, or is a Section.
            // Only the Section case leads to further work here.
            item?.let {
                add(item)
            } ?: run {
                // Components without an item of their own (sections) are built as groups
                component?.let {
                    when (it.componentType()) {
                        // The cast relies on componentType() agreeing with the component's class.
                        // Sections get here because createItem falls through to its final null for
                        // them.
                        ComponentType.Section -> buildSection(component as SectionComponent)
                        else -> {}
                    }
                }
            }
        }
    }

    private fun buildSection(sectionComponent: SectionComponent) {
        // Every initialState other than Collapsed opens the section, and the flag only matters for
        // the titled, expandable branch below.
        val expanded = sectionComponent.initialState != SectionState.Collapsed
        if (sectionComponent.components.isNotEmpty()) {

            // With the title hidden there is no header to toggle, so the children are always shown
            // and expanded is ignored. In this branch the children are not marked insideSection.
            if (sectionComponent.hideTitle) {
                val section = Section()
                sectionComponent.components.forEach {
                    val item = createItem(it)
                    item?.let {
                        section.add(item)
                    }
                }
                // The section is added only if at least one child produced an item. For example, a
                // section holding just an Inbox component while logged out yields an empty section
                // and is dropped.
                if (section.itemCount > 0) {
                    add(section)
                }
            } else {
                val header = SectionItem(sectionComponent, context, activity)
                val section = ExpandableGroup(header, expanded)
                sectionComponent.components.forEach {
                    it?.let {
                        // The flag is set before createItem so the item built from this child can
                        // see that it sits under a section header.
                        it.insideSection = true
                    }
                    val item = createItem(it)
                    item?.let {
                        section.add(item)
                    }
                }
                if (section.itemCount > 0) {
                    add(section)
                }
            }
        }
    }

    private fun createItem(component: Component?): Item? {

        // The attribution carries the page id and is passed to most item types. The Markdown,
        // HTML, Video and section header items are built without it.
        val attribution = Attribution(page.id)

        if (component == null) {
            return null
        }

        when (component.componentType()) {

            ComponentType.Email -> {
                val emailComponent = component as EmailComponent
                return EmailItem(emailComponent, context, activity, attribution)
            }
            ComponentType.Markdown -> {
                val markdownComponent = component as MarkdownComponent
                // Special markdown values render test components
                if (markdownComponent.markdown == "TestCard1") {
                    return CardComponentItem(CardComponent.testCard(), context, activity)
                } else if (markdownComponent.markdown == "AnalyticsComponent") {
                    return AnalyticsItem(AnalyticsComponent.testComponent(), context, activity)
                } else {
                    return MarkdownItem(markdownComponent, context, activity)
                }
            }
            ComponentType.HTML -> {
                val htmlComponent = component as HTMLComponent
                return HTMLItem(htmlComponent, context, activity)
            }
            ComponentType.Contact -> {
                val contactComponent = component as ContactComponent
                return ContactItem(contactComponent, context, activity, attribution)
            }
            ComponentType.Phone -> {
                val phoneComponent = component as PhoneComponent
                return PhoneItem(phoneComponent, context, activity, attribution)
            }
            ComponentType.Link -> {
                val linkComponent = component as LinkComponent
                when (linkComponent.linkType) {
                    LinkType.Action -> {
                        // If no action exists for the id, the link is omitted entirely.
                        val action: Action = Petram.application!!.actionForID(linkComponent.actionId!!) ?: return null
                        // Rebuild the page once the action has changed its state
                        action.onActionPerformed = { buildComponents() }
                        // When the action is not visible, control leaves the when and reaches the
                        // final return null, which hides the link.
                        if (action.visible(this.context!!)) {
                            return LinkItem(linkComponent, context, activity, attribution)
                        }
                    }
                    else -> return LinkItem(linkComponent, context, activity, attribution)
                }
            }
            ComponentType.Image -> {
                val imageComponent = component as ImageComponent
                // Image components follow the same rule as links: only an Action-type link makes
                // the image depend on the action's lookup and visibility.
                if (imageComponent.link?.linkType == LinkType.Action) {
                    val action: Action = Petram.application!!.actionForID(imageComponent.link?.actionId!!) ?: return null
                    action.onActionPerformed = { buildComponents() }
                    if (action.visible(this.context!!)) {
                        return ImageItem(imageComponent, context, activity, attribution)
                    }
                } else {
                    return ImageItem(imageComponent, context, activity, attribution)
                }
            }
            ComponentType.Video -> {
                val videoComponent = component as VideoComponent
                // A video whose embedURL() is null cannot be embedded, so it is left out.
                if (videoComponent.embedURL() == null) {
                    return null
                }
                return VideoItem(videoComponent, context, activity)
            }
            ComponentType.File -> {
                val fileComponent = component as FileComponent
                return FileItem(fileComponent, context, activity, attribution)
            }
            ComponentType.Carousel -> {
                val carouselComponent = component as CarouselComponent
                return CarouselItem(carouselComponent, context, activity, attribution)
            }
            ComponentType.MenuChildren -> {
                val menuPageComponent = component as MenuChildrenComponent
                // The children are filled in from the menu and the current page on each build. If
                // they stay null, nothing is shown.
                menuPageComponent.populateChildren(menu, page)
                if (menuPageComponent.children == null) {
                    return null
                }
                return MenuChildrenItem(menuPageComponent, page, context, activity, attribution)
            }
            ComponentType.CalendarEvent -> {
                val eventComponent = component as CalendarEventComponent
                return CalendarEventItem(eventComponent, context, activity, attribution)
            }
            ComponentType.Inbox -> {
                val inboxComponent = component as InboxComponent
                // Inbox items appear only for a logged-in session.
                if (!Petram.isLoggedIn) {
                    return null
                }
                // Only the combination of no unread messages and hideWhenAllRead hides the inbox;
                // with unread messages it always shows once logged in.
                if (Petram.messaging.messages.all { it.read } && inboxComponent.hideWhenAllRead) {
                    // all returns true for an empty list, so with no messages at all and
                    // hideWhenAllRead set, the inbox is hidden as well.
                    return null
                }
                return InboxItem(inboxComponent, context, activity, attribution)
            }
            ComponentType.Card -> {
                val cardComponent = component as CardComponent
                // A card is shown only when cardAvailable() reports true at build time. A later
                // change is reflected only after a rebuild.
                if (!cardComponent.cardAvailable()) {
                    return null
                }
                return CardComponentItem(cardComponent, context, activity, attribution)
            }
            ComponentType.Analytics -> {
                val analyticsComponent = component as AnalyticsComponent
                return AnalyticsItem(analyticsComponent, context, activity, attribution)
            }
            ComponentType.Onboarding -> {
                val onboardingComponent = component as OnboardingComponent
                // Onboarding is shown only while Petram.user is null, that is, before a user
                // exists.
                if (Petram.user != null) {
                    return null
                }
                return OnboardingItem(onboardingComponent, context, activity, attribution)
            }
            else -> {}
        }
        // This is reached for Section and any unmatched type, and for action-linked links or
        // images whose action is not visible.
        return null
    }
}
