/*
 * Hosts a three-tab pager of attachment fragments and a toolbar whose delete and forward actions
 * are shown only in selection mode. bindParameters builds the toolbar, the three fragments and the
 * pager from the parameters. enterSelectionMode and exitSelectionMode toggle those actions and the
 * title and keep the shared selectedItems list. onParametersChanged consumes one-shot toast and
 * launch requests carried by updated parameters, and it can also end selection mode.
 */
package com.soltavia.csg4.modules.media_gallery

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.media_gallery.CsgMediaGalleryTabsAdapter
import com.google.android.material.tabs.TabLayout
import com.prireto.sc3.R.id
import unnamed.MediaGalleryMenuListener

class CsgMediaGalleryActivity : CsgActivity<CsgMediaGalleryParameters>() {
	override fun getLayoutId() = R.layout.csg_tabs_layout

	lateinit var mediaFragment: CsgMediaFragment
	lateinit var docsFragment: CsgDocsFragment
	lateinit var audioFragment: CsgAudioFragment

	private lateinit var title: String

	private lateinit var contactUid: String

	override fun bindParameters(parameters: CsgMediaGalleryParameters) {

		// A null title is replaced by an empty string. The title is stored because
		// exitSelectionMode restores it after showing the count, and calling that method before
		// this line would throw because title is lateinit.
		title = parameters.title ?: ""
		findViewById<Toolbar>( id.csg_basic_toolbar).title = title
		findViewById<Toolbar>( id.csg_basic_toolbar).setNavigationIcon(R.drawable.ic_arrow_left_white)
		findViewById<Toolbar>( id.csg_basic_toolbar).setNavigationOnClickListener {
			finish()
		}
		findViewById<Toolbar>( id.csg_basic_toolbar).inflateMenu(R.menu.csg_media_gallery)


		mediaFragment = CsgMediaFragment.newInstance(parameters.mediaList)
		docsFragment = CsgDocsFragment.newInstance(parameters.docsList)
		audioFragment = CsgAudioFragment.newInstance(parameters.audioList)

		val viewPager = findViewById<ViewPager>(id.pager)
		viewPager.adapter = CsgMediaGalleryTabsAdapter(
			supportFragmentManager,
			listOf(
				mediaFragment,
				docsFragment,
				audioFragment
			)
		)
		// With three pages, a limit of 2 keeps every fragment alive. From page 0, pages 1 and 2
		// stay loaded, so swiping never destroys a tab's view.
		viewPager.offscreenPageLimit = 2

		findViewById<TabLayout>( id.tab).setupWithViewPager(findViewById<ViewPager>(id.pager))

		val delete = findViewById<Toolbar>( id.csg_basic_toolbar).menu.findItem(R.id.delete)
		val forward = findViewById<Toolbar>( id.csg_basic_toolbar).menu.findItem(R.id.forward)

		// Each item gets its own listener, told apart by the first argument and given the same
		// parameters.
		delete.setOnMenuItemClickListener(MediaGalleryMenuListener(0, this, parameters))
		forward.setOnMenuItemClickListener(MediaGalleryMenuListener(1, this, parameters))

		delete.isVisible = false
		forward.isVisible = false
	}

	@SuppressLint("MissingSuperCall") // deliberately saves no state
	override fun onSaveInstanceState(outState: Bundle) {
		// Without the super call, fragment and view state is not kept, so a recreated activity
		// gets its pages only from bindParameters.
		outState.clear()
	}

	override fun createPresenter(): CsgPresenter<CsgMediaGalleryParameters> {
		contactUid = intent.extras?.getString("CONTACT_UID") ?: ""
		return CsgMediaGalleryPresenter(this, contactUid)
	}

	public override fun createToolbar(): Toolbar {
		return findViewById( id.csg_basic_toolbar)
	}


	private var selectionMode = false
	val selectedItems: MutableList<CsgAttachment> = mutableListOf()

	fun exitSelectionMode() {
		selectionMode = false
		selectedItems.clear()
		findViewById<Toolbar>( id.csg_basic_toolbar).menu.findItem(R.id.delete).isVisible = false
		findViewById<Toolbar>( id.csg_basic_toolbar).menu.findItem(R.id.forward).isVisible = false
		findViewById<Toolbar>( id.csg_basic_toolbar).title = title
	}

	fun enterSelectionMode() {
		selectionMode = true
		findViewById<Toolbar>( id.csg_basic_toolbar).menu.findItem(R.id.delete).isVisible = true
		findViewById<Toolbar>( id.csg_basic_toolbar).menu.findItem(R.id.forward).isVisible = true
		// The count is read only here, so the title changes only when this method is called again.
		findViewById<Toolbar>( id.csg_basic_toolbar).title = "${selectedItems.size} selected"
	}

	fun isSelectionMode(): Boolean {
		return selectionMode
	}

	override fun onParametersChanged(parameters: CsgMediaGalleryParameters) {
		// Each request is set to null after use, so a later update with the same object does not
		// show or launch it twice. When subtitle is present, it is passed as the request code to
		// startActivityForResult.
		parameters.description?.let {
			Toast.makeText(
				this,
				it,
				parameters.resultCode
			).show()
			parameters.description = null
		}
		parameters.intent?.let {
			parameters.subtitle?.let { resultCode ->
				startActivityForResult(it, resultCode)
				parameters.subtitle = null
			} ?: run {
				startActivity(it)
			}
			parameters.intent = null
		}
		if (parameters.clearSelectionOnUpdate) {
			exitSelectionMode()
		}
	}
}
