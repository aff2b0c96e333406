/*
 * Shows a list of attachments in a vertical RecyclerView. newInstance stores the list in the
 * arguments under MEDIA_LIST, onCreateView inflates csg_audio, and onViewCreated reads the list
 * back and binds it to a CsgGenericAdapter that uses csg_audio_item rows.
 */
package com.soltavia.csg4.modules.media_gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.media_gallery.CsgGenericAdapter

@Suppress("NAME_SHADOWING")
class CsgAudioFragment : Fragment() {
	companion object {
		fun newInstance(mediaList: List<CsgAttachment>): CsgAudioFragment {
			val fragment = CsgAudioFragment()
			val args = Bundle()
			// Copied into an ArrayList because putParcelableArrayList accepts only that type.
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
		val view = inflater.inflate(R.layout.csg_audio, container, false)

		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// Both !! checks throw if the fragment was built without newInstance, since then neither
		// the arguments nor the list exist.
		val mediaList: MutableList<CsgAttachment>? = arguments!!.getParcelableArrayList("MEDIA_LIST")

		requireView().findViewById<RecyclerView>(R.id.csg_audio_list).adapter = CsgGenericAdapter(mediaList!!, this, R.layout.csg_audio_item)
		requireView().findViewById<RecyclerView>(R.id.csg_audio_list).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
	}
}
