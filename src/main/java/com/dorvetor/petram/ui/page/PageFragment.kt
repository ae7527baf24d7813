/*
 * Shows one configured page as a vertical RecyclerView backed by PageFragmentAdapter, reading a
 * required "page_id" and an optional "menu_id" from the arguments that newInstance writes.
 * onActivityCreated goes to inflateMenuPage when "menu_id" resolves through menuFor, and to
 * inflatePage otherwise. Both paths store the page in a PageViewModel, set the activity title,
 * paint the theme background and attach the adapter; they differ only in how they choose the menu
 * handed to the adapter.
 */
package com.dorvetor.petram.ui.page

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.adapters.PageFragmentAdapter
import com.dorvetor.petram.models.Menu
import com.dorvetor.petram.models.Page

class PageFragment : Fragment() {

    private lateinit var viewModel: PageViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.page_fragment, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)

        val deepLinkMenuID: String? = this.arguments?.getString("menu_id")

        // This may be a Menu Deep Link
        if (deepLinkMenuID != null) {

            // menuFor yields the menu and its page; a null result, from an unknown id or a null
            // application, sends the fragment down the plain page path.
            val pair = Petram.application?.menuFor(deepLinkMenuID)

            if (pair != null) {

                inflateMenuPage(pair.first, pair.second)

            } else {
                // Menu not found, fall back to the plain page
                this.inflatePage()
            }

        } else {

            this.inflatePage()
        }

    }

    private fun inflateMenuPage(menu: Menu, page: Page?) {

        this.viewModel = ViewModelProviders.of(this).get(PageViewModel::class.java)

        this.viewModel.setPage(page)

        // The home page clears the activity title instead of showing its own; page must be
        // non-null here or this throws.
        if (page!!.id != Petram.application!!.home().id) {

            activity?.title = page.title
        } else {

            activity?.title = null
        }

        // Check if page overrides menu affinity
        var renderedMenu = menu

        // The affinity menu replaces the deep-link menu only when it resolves: with menu A opened
        // and affinity B found, B is rendered; if B is not found, A stays.
        val menuAffinityId = page.menuAffinityId

        if (menuAffinityId != null) {

            Petram.application!!.menuFor(menuAffinityId)?.let {

                renderedMenu = it.first
            }
        }


        view?.setBackgroundColor(Color.parseColor(Petram.config!!.theme.appBackgroundColor))

        val pageFragmentAdapter = PageFragmentAdapter(page, renderedMenu, context, activity)

        val layoutManager = LinearLayoutManager(context)

        layoutManager.orientation = LinearLayoutManager.VERTICAL

        // requireView is safe to call here because onActivityCreated runs after onCreateView has
        // returned the inflated layout.
        requireView().findViewById<RecyclerView>(R.id.listView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.listView).adapter = pageFragmentAdapter
    }

    private fun inflatePage() {

        // Prepare a new view model
        this.viewModel = ViewModelProviders.of(this).get(PageViewModel::class.java)

        // A missing "page_id" argument throws here, and so does a null page at the title check
        // below.
        val page = Petram.application?.page(this.arguments?.getString("page_id")!!)

        this.viewModel.setPage(page)

        if (page!!.id != Petram.application!!.home().id) {

            activity?.title = page.title
        } else {

            activity?.title = null
        }

        val menuAffinityId = page.menuAffinityId

        // Unlike the deep-link path there is no fallback menu, so the adapter gets null when the
        // page has no affinity or the affinity does not resolve.
        val menuAffinity: Menu? = if (menuAffinityId != null) {

            Petram.application!!.menuFor(menuAffinityId)?.first

        } else {

            null
        }

        view?.setBackgroundColor(Color.parseColor(Petram.config!!.theme.appBackgroundColor))

        // Prepare our rv
        val pageFragmentAdapter = PageFragmentAdapter(page, menuAffinity, context, activity)

        val layoutManager = LinearLayoutManager(context)

        layoutManager.orientation = LinearLayoutManager.VERTICAL

        requireView().findViewById<RecyclerView>(R.id.listView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.listView).adapter = pageFragmentAdapter

    }

    companion object {

        /**
         * Builds the fragment with its arguments; "menu_id" is stored only when given, and without
         * it onActivityCreated takes the plain page path.
         */
        fun newInstance(pageID: String, menuID: String? = null): PageFragment {

            val fragment = PageFragment()

            val bundle = Bundle()

            bundle.putString("page_id", pageID)

            if (menuID != null) {

                bundle.putString("menu_id", menuID)
            }

            fragment.arguments = bundle

            return fragment
        }
    }
}
