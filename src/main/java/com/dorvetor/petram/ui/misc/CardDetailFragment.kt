/*
 * Shows one card in a vertical list and lets the user share it as an image. The card arrives as a
 * JSON string in the arguments and is parsed with Gson in onActivityCreated. It is then stored
 * with its attribution in a CardDetailViewModel and rendered by CardDetailAdapter. The share
 * button lives in the host activity. Sharing checks storage permission, renders the card to a
 * bitmap, saves it to MediaStore, tracks an analytics event and opens a chooser. If permission
 * must be requested, EasyPermissions calls the request-code 124 handler, which retries with the
 * card held by the view model.
 */
package com.dorvetor.petram.ui.misc

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.adapters.CardDetailAdapter
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.Card
import com.mikepenz.iconics.view.IconicsButton
import com.vmadalin.easypermissions.EasyPermissions
import com.vmadalin.easypermissions.annotations.AfterPermissionGranted

import java.io.ByteArrayOutputStream

class CardDetailFragment: Fragment() {
    /**
     * Kept so that shareCard can mark and track the attribution; it is null when newInstance
     * received none.
     */
    private var attribution: Attribution? = null

    companion object {
        /**
         * The attribution goes into the bundle only when it is non-null, so reading the
         * "attribution" key later gives null. Both values go through putSerializable.
         */
        fun newInstance(cardData: String, attribution: Attribution?): CardDetailFragment {
            val fragment = CardDetailFragment()
            val args = Bundle()
            args.putSerializable("card", cardData)
            if(attribution != null) {
                args.putSerializable("attribution", attribution)
            }
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var viewModel: CardDetailViewModel

    // Parses JSON using the full generic type of T
    private inline fun <reified T> Gson.fromJson(json: String) = fromJson<T>(json, object : TypeToken<T>() {}.type)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_card_detail, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val args = arguments
        // The !! throws if the JSON decodes to null, for example the literal "null". A missing
        // "card" argument fails earlier, at the cast to String.
        val card = Gson().fromJson<Card>(args?.getSerializable("card") as String)!!
        val attribution = args?.getSerializable("attribution") as Attribution?
        inflateCard(card, attribution)
        this.attribution = attribution

        val hostActivity = activity
        val shareButton = hostActivity?.findViewById<IconicsButton>(R.id.shareButton)
        shareButton?.setTextColor(Color.parseColor(Petram.config!!.theme.navigationBarTextColor))
        shareButton?.setOnClickListener {
            shareCard(card)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun inflateCard(card: Card, attribution: Attribution?) {
        // The view model must be set here before any share, because the permission callback reads
        // viewModel.card and reading a lateinit before assignment throws.
        viewModel = ViewModelProviders.of(this).get(CardDetailViewModel::class.java)
        viewModel.setCard(card)
        viewModel.setAttribution(attribution)

        if(activity != null) {
            activity!!.title = card.name
        }

        view?.apply {
            setBackgroundColor(Color.parseColor(Petram.config!!.theme.appBackgroundColor))
        }

        val adapter = CardDetailAdapter(card, attribution,  context, activity)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // onActivityCreated runs after onCreateView, so view is normally present here. The !!
        // throws if the view or listView is missing.
        view?.findViewById<RecyclerView>(R.id.listView)!!.layoutManager = layoutManager
        view?.findViewById<RecyclerView>(R.id.listView)!!.adapter = adapter
    }

    private fun hasStoragePermission(): Boolean {
        // From Android 10 on, MediaStore takes the picture without it (and Android 13 never grants it).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            EasyPermissions.hasPermissions(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @AfterPermissionGranted(124)
    private fun onStoragePermissionsGranted() {
        viewModel.card?.let { shareCard(it) }
    }

    private fun shareCard(card: Card) {
        if(!hasStoragePermission()){
            // Returns without sharing. The card is shared again only once EasyPermissions reports
            // request 124 as granted, through onStoragePermissionsGranted.
            EasyPermissions.requestPermissions(this, "This app needs access to your storage to save your modified picture on gallery.", 124, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }

        card.image(requireContext()) { bitmap ->
            if (bitmap == null) {
                Toast.makeText(requireContext(),"Failed to share, please try again.", Toast.LENGTH_SHORT).show()
            } else {
                val uri = getImageUri(card, requireActivity(), bitmap)
                val share = Intent()
                share.action = Intent.ACTION_SEND
                share.putExtra(Intent.EXTRA_STREAM, uri)
                share.type = "image/jpeg"

                // This changes the stored attribution object itself, so it stays "SHARED" for
                // later events from this fragment. With no attribution, the event is tracked with
                // null.
                this.attribution?.subType = "SHARED"
                Petram.analytics.track(AnalyticEvent.cardActioned(requireContext(), card, this.attribution))

                startActivity(Intent.createChooser(share, "Share card"))
            }
        }

    }

    private fun getImageUri(card: Card, activity: FragmentActivity, inImage: Bitmap): Uri {
        val byteArrayOutputStream = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)

        // The card name becomes the image title, and the returned string is parsed into the URI
        // attached to the share intent.
        val path = MediaStore.Images.Media.insertImage(activity.contentResolver, inImage, card.name, null)
        return Uri.parse(path)
    }
}
