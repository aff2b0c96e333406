/*
 * Restores an encrypted backup into the local database: a caller starts it with import, and one
 * coroutine on a single-thread scope pauses the connection and cancels pending HTTP work, then
 * opens, decrypts, parses and writes the backup. Each stage reports its own failure through
 * information and returns null, which ends the pipeline, while the finally block resumes the
 * connection whatever happened. All database writes for contacts, groups and PBX extensions share
 * one transaction. Cancelling job stops the work at the next ensureActive check, and the
 * completion handler then resets the published status and progress.
 */
package com.soltavia.csg4.services.backup

import android.net.Uri
import androidx.transition.ViewGroupUtilsApi14
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.backup.dto.CsgBackupDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupEndpoint
import com.soltavia.csg4.services.connection.ConnectionControllerImpl
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.services.conversation.ConversationServiceImpl
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.crypto.CsgCryptoService
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.utils.CsgFileUtils
import com.google.gson.Gson
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import net.sqlcipher.database.SQLiteDatabase
import org.koin.core.KoinComponent
import org.koin.core.inject
import unnamed.PassThroughRequestFilter
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal class CsgBackupImporter : CoroutineScope, KoinComponent
{
	// Part of coroutineContext, so cancelling it cancels every coroutine started by import and is
	// the way to stop an import.
	val job: CompletableJob = Job()

	private val dispatchers: CsgDispatchers by inject()

	// Running everything on one named thread means imports started by repeated import calls
	// execute one after another, never concurrently.
	override val coroutineContext: CoroutineContext = dispatchers.singleThread("csg-backup-importer") + job

	val information = CsgBackupInformation()
	private val importHelper = CsgBackupImportHelper()
	private val storageAgent: StorageAgent by inject()
	private val cryptoService: CsgCryptoService by inject()
	// Read once at construction, so the daoSession must already exist when an importer is created;
	// otherwise the !! throws.
	private val database: SQLiteDatabase = DBManager.daoSession!!.database
	private val connectionController: CsgConnectionController by inject()
	private val conversationService: CsgConversationService by inject()


	init
	{
		// A CancellationException here means the job was cancelled, so the UI sees STOPPED with
		// the cancel message and both progress values reset to zero.
		job.invokeOnCompletion {
			if(it is CancellationException)
			{
				information.status.postValue(CsgBackupStatus.STOPPED)
				information.message.postValue(R.string.import_canceled)
				information.dataProgress.postValue(0)
				information.mediaProgress.postValue(0)
			}
		}
	}


	// Throws as soon as the import scope has been cancelled
	fun ensureActive()
	{
		// isActive follows job, so this turns job.cancel() into an exception thrown from inside
		// the running import steps.
		if(!coroutineContext.isActive)
			throw CancellationException()
	}

	private suspend fun startImportProcess(uri: Uri, password: String)
	{
		(connectionController as ConnectionControllerImpl).pauseConnection()
		// Queued and running requests on both HTTP clients are cancelled, so no network work keeps
		// running while the connection is paused during the import.
		CsgProvider.httpClientHolder.let {
			it.requestQueue.cancelAll(PassThroughRequestFilter.FIRST)
			it.secondaryFilter.cancelAll(PassThroughRequestFilter.SECOND)
			it.primaryClient.dispatcher.cancelAll()
			it.secondaryClient.dispatcher.cancelAll()
		}

		try
		{
			information.status.postValue(CsgBackupStatus.RUNNING)
			information.dataProgress.postValue(0)
			information.mediaProgress.postValue(0)
			ensureActive()

			val input = try
			{
				information.message.postValue(R.string.reading_file)
				CsgFileUtils.fileOperations.openInputStream(uri)
			} catch(ex: Exception)
			{
				reportError(R.string.invalid_file, "Cannot open input stream", ex)
				null
			} ?: return

			// use closes the stream after decryption, whether decryptBackup returns a value or
			// null.
			val decrypted = input.use { decryptBackup(it, password) } ?: return
			val backup = parseBackup(decrypted) ?: return
			importData(backup)
		} finally
		{
			(connectionController as ConnectionControllerImpl).resumeConnection()
		}
	}

	fun import(uri: Uri, password: String)
	{
		launch {
			// The import body runs only after this 200 ms pause on the importer's own thread.
			delay(200L)
			startImportProcess(uri, password)
		}
	}


	private fun decryptBackup(input: InputStream, password: String): ByteArray?
	{
		ensureActive()
		try
		{
			information.message.postValue(R.string.decrypting_backup)
			return cryptoService.decrypt(input, password)
		} catch(ex: Exception)
		{
			// Marks the backup as not ready only for a decryption failure, not for other failures.
			information.ready = false
			reportError(R.string.wrong_pass, "Cannot decrypt backup: wrong password or invalid file.", ex)
			return null
		}
	}

	private fun parseBackup(data: ByteArray): CsgBackupDTO?
	{
		ensureActive()
		try
		{
			information.message.postValue(R.string.preparing_data)
			val json = String(data, Charsets.UTF_8)
			return Gson().fromJson(json, CsgBackupDTO::class.java)
		} catch(ex: Exception)
		{
			reportError(R.string.failed_load_file, "Error when converting json to CsgBackupDTO", ex)
			return null
		}
	}

	private suspend fun importData(backup: CsgBackupDTO)
	{
		ensureActive()
		// Contacts, groups and PBX extensions are written in one transaction; if any of them
		// throws, setTransactionSuccessful is skipped and endTransaction rolls all of it back.
		database.beginTransaction()
		try
		{
			val conversations = importContacts(backup)
			importGroups(backup)
			importPbxExtensions(backup)
			// This is marked before the refresh, so if refreshConversations throws, the error is
			// reported but endTransaction still commits the imported rows.
			database.setTransactionSuccessful()
			importHelper.refreshConversations(conversations)

			information.run {
				status.postValue(CsgBackupStatus.COMPLETED)
				message.postValue(R.string.backup_imported)
			}
		} catch(ex: Exception)
		{
			reportError(R.string.failed_save_data, "Error when importing data", ex)
		} finally
		{
			database.endTransaction()
		}
	}

	private suspend fun importContacts(backup: CsgBackupDTO): List<Long>
	{
		information.message.postValue(R.string.importing_data)
		val list = mutableListOf<Long>()
		// Example: with three contacts where one import returns null, the list holds two ids, data
		// progress grows by 2 and settings progress by 1.
		backup.contacts?.forEach { contact ->
			ensureActive()

			importHelper.importContact(contact)?.let {
				information.addDataProgress(1)
				list.add(it)
				importEndpoint(it, contact)
			} ?: information.addSettingsProgress(1)
		}
		return list
	}

	private suspend fun importGroups(backup: CsgBackupDTO)
	{
		backup.groups?.forEach { group ->
			ensureActive()

			val imported = importHelper.importGroup(group)
			if(imported != null)
			{
				// The group id is passed to the endpoint and its notifications, while uid links
				// the group's members.
				val (groupId, uid) = imported
				information.addDataProgress(1)

				// The group's conversation is created before its notifications, because each
				// notification needs that conversation id.
				val conversationId = importEndpoint(groupId, group)
				group.notifications?.forEach { notification ->
					importHelper.importNotification(notification, groupId, conversationId)
				}

				group.members?.forEach { member ->
					importHelper.importGroupMember(member, uid)
				}
			} else information.addSettingsProgress(1)
		}
	}

	private fun importEndpoint(id: Long, endpoint: CsgBackupEndpoint): Long
	{
		// Looks up the conversation for this contact or group id, creating it if none exists, so
		// keys, messages and calls attach to it.
		val conversationRepository = storageAgent.getConversationRepository() as ConversationRepositoryImpl
		val conversation = conversationRepository.getOrCreateConversation(id)
		val conversationId = conversation.id

		var anyMessage = false

		endpoint.keys?.forEach { importHelper.importContactKey(it, id) }

		endpoint.attachments?.forEach {
			// An attachment imported counts toward media progress; one that returns null counts
			// toward the total (failed) instead.
			importHelper.importAttachment(it, id, conversationId)?.let { information.addMediaProgress(1) } ?: information.addTotalProgress(1)
			anyMessage = true
		}

		endpoint.calls?.forEach {
			importHelper.importCall(it, id, conversationId)?.let { information.addMediaProgress(1) } ?: information.addTotalProgress(1)
			anyMessage = true
		}

		// Key exchanges count toward progress like messages, but they leave anyMessage unchanged,
		// so they do not make a hidden conversation visible.
		endpoint.keyExchanges?.forEach {
			importHelper.importKeyExchange(it, id, conversationId)?.let { information.addMediaProgress(1) } ?: information.addTotalProgress(1)
		}

		endpoint.messages?.forEach {
			importHelper.importMessage(it, id, conversationId)?.let { information.addMediaProgress(1) } ?: information.addTotalProgress(1)
			anyMessage = true
		}

		// A hidden conversation stays hidden only while nothing visible was imported into it
		conversation.hidden = conversation.hidden && !anyMessage
		conversationService.notifyConversationUpdated(conversation)
		(storageAgent.getConversationRepository() as ConversationRepositoryImpl).updateConversation(conversation)
		return conversation.id
	}

	// No progress is counted for PBX extensions, and cancellation is checked only once, before the
	// loop.
	private fun importPbxExtensions(backup: CsgBackupDTO)
	{
		ensureActive()

		backup.pbxExtensions?.forEach {
			importHelper.importPbxExtension(it)
		}
	}

	private fun reportError(message: Int, logMessage: String, exception: Exception)
	{
		// If the import was cancelled, this throws before posting, so the cancel status set by the
		// completion handler is not replaced by an error message.
		ensureActive()
		ViewGroupUtilsApi14.a(exception)
		ViewGroupUtilsApi14.a(this, logMessage, exception)

		information.message.postValue(message)
		information.status.postValue(CsgBackupStatus.STOPPED)
	}
}
