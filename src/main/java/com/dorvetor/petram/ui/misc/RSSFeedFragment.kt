package com.dorvetor.petram.ui.misc

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.networking.Error
import com.prof.rssparser.Channel
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

/**
 * Lists a feed's articles, one RSSFeedItem each, under the feed's title.
 */
class RSSFeedFragment : Fragment() {
    // Held in a field, not the arguments: a feed with its articles' content can be larger than a
    // saved state may carry. RSSFeedActivity loads the feed again whenever it is created.
    private var channel: Channel? = null

    companion object {
        fun newInstance(channel: Channel): RSSFeedFragment {
            val fragment = RSSFeedFragment()
            fragment.channel = channel
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rss_feed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(Color.parseColor(Petram.config!!.theme.appBackgroundColor))
        channel?.title?.let { activity?.title = it }

        val adapter = GroupAdapter<GroupieViewHolder>()
        channel?.articles?.forEach { adapter.add(RSSFeedItem(it, context, activity)) }
        val listView = view.findViewById<RecyclerView>(R.id.listView)
        listView.layoutManager = LinearLayoutManager(context)
        listView.adapter = adapter
    }

    fun handleError(error: Error) {
        IconSnackBar.error(requireContext(), error.detail, resources, requireView()).show()
    }
}
