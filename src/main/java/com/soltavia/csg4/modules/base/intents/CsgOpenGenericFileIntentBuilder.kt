/*
 * Builds a chooser for viewing one file by asking the package manager which activities handle
 * ACTION_VIEW for its URI and mime type. This app's startup activity stays in the list only when
 * the file operations service says the file can be opened. Each remaining activity gets its own
 * explicit view intent, and all of them are packed into one chooser.
 */
package com.soltavia.csg4.modules.base.intents

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.services.attachment.CsgFileOperations
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * An intent builder that creates a chooser intent listing the activities able to view the file
 * with the given mime type. Throws [CsgActivityNotFoundException] when no such activity exists.
 */
class CsgOpenGenericFileIntentBuilder(
		private val context  : Context,
		private val fileUri  : Uri,
		private val mimeType : String
) : CsgIntentBuilder,
    KoinComponent {

	private val fileOperations: CsgFileOperations by inject()
	/**
	 * Evaluated once at construction; fileOperations is declared first so its injection delegate
	 * exists before this initializer reads it.
	 */
	private val canOpen = fileOperations.canOpen(fileUri)
	
	override fun createChooserIntent(): Intent {
		val queryIntent = Intent(Intent.ACTION_VIEW).apply {
			setDataAndType(fileUri, mimeType)
		}
		
		val activities	= context.packageManager.queryIntentActivities(queryIntent, 0)
		val viewIntents	= activities.asSequence()
				.map { it.activityInfo }
				.filter { acceptsActivity(it) }
				.map { buildViewIntent(it) }
		
		val collectedViewIntents = viewIntents.toMutableList()
		if(collectedViewIntents.isEmpty()) {
			throw CsgActivityNotFoundException()
		}
		// The first collected intent becomes the chooser's target and the rest are offered as
		// initial intents; with three matching activities, one is the target and two go into
		// EXTRA_INITIAL_INTENTS.
		val chooser = Intent.createChooser(
				collectedViewIntents.removeAt(0),
				context.getString(R.string.file_sharing_chooser_pick_application))
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, collectedViewIntents.toTypedArray())
		return chooser
	}


	private fun buildViewIntent(activityInfo: ActivityInfo): Intent {
		return Intent(Intent.ACTION_VIEW).apply {
			setDataAndType(fileUri, mimeType)
			
			// Lets the chosen app read the file URI, and keeps its activity out of the history
			// stack once the user leaves it.
			addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
			addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
			component = ComponentName(activityInfo.packageName, activityInfo.name)
		}
	}

	private fun acceptsActivity(activityInfo: ActivityInfo): Boolean {
		// Any other activity is accepted; the startup activity is kept only when canOpen is true.
		return activityInfo.name != CsgStartupActivity::class.java.name || canOpen
	}
}
