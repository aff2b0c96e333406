/*
 * Shows attachments as a four-column grid. newInstance stores the list in the arguments under
 * MEDIA_LIST, onCreateView inflates csg_media, and onViewCreated reads the list back and hands it
 * to a CsgMediaAdapter, which, unlike the adapters of the other two fragments, gets no fragment or
 * row layout.
 */
package com.soltavia.csg4.modules.media_gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.media_gallery.CsgMediaAdapter

@Suppress("NAME_SHADOWING")
class CsgMediaFragment : Fragment() {
	companion object {
		fun newInstance(mediaList: List<CsgAttachment>): CsgMediaFragment {
			val fragment = CsgMediaFragment()
			val args = Bundle()
			args.putParcelableArrayList("MEDIA_LIST", ArrayList(mediaList))
			fragment.arguments = args
			return fragment
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View? {
		val view = inflater.inflate(R.layout.csg_media, container, false)

		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// Throws if the arguments or the list are missing, and only newInstance supplies them.
		val mediaList: MutableList<CsgAttachment>? = arguments!!.getParcelableArrayList("MEDIA_LIST")

		requireView().findViewById<RecyclerView>(R.id.csg_media_list).adapter = CsgMediaAdapter(mediaList!!)
		// There are four spans per row, so ten items fill rows of 4, 4 and 2.
		requireView().findViewById<RecyclerView>(R.id.csg_media_list).layoutManager = GridLayoutManager(context, 4)
	}
}
