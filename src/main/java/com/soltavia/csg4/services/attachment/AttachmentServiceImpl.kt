package com.soltavia.csg4.services.attachment

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.transition.ViewGroupUtilsApi14
import com.prireto.sc3.attachments.CryptoWorker
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl
import com.prireto.sc3.utils.Utils
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgMediaOperations
import com.soltavia.csg4.CsgPaths
import com.soltavia.csg4.api.CsgSendController
import com.soltavia.csg4.api.vault.CsgVaultClient
import com.soltavia.csg4.api.vault.CsgVaultDownloadResult
import com.soltavia.csg4.modules.settings.preferences.automatic_download.CsgAutoDownloadOption
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.crypto.EncryptedStreamListener
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.services.media_gallery.CsgMediaGalleryLoader
import com.soltavia.csg4.services.network.CsgDownloadAvailabilityStatus
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Attachments at rest and in transfer: each file is kept encrypted under its own key (an .enc
 * file), downloaded from the vault on demand or by the automatic-download settings, and decrypted
 * in memory when shown.
 */
class AttachmentServiceImpl(private val context: Context) : CsgAttachmentService, CoroutineScope, KoinComponent {

    val mediaOperations: CsgMediaOperations by inject()
    val storageAgent: StorageAgent by inject()
    val vaultClient: CsgVaultClient by inject()
    private val fileOperations: CsgFileOperations by inject()
    private val dispatchers: CsgDispatchers by inject()

    override val coroutineContext: CoroutineContext by lazy { dispatchers.io + SupervisorJob() }

    val conversationItemRepository: ConversationItemRepositoryImpl
        get() = storageAgent.conversationItemRepository as ConversationItemRepositoryImpl

    val sendController: CsgSendController
        get() = CsgProvider.sendController

    private val cryptoWorker: CryptoWorker
        get() = CryptoWorker((CsgProvider.cryptoService as CryptoServiceImpl).cryptoCore)

    fun logi(message: String) = ViewGroupUtilsApi14.logDebug(this, message)

    override fun getAttachment(id: Long): CsgAttachment = toCsgAttachment(conversationItemRepository.loadAttachment(id))

    override fun isVoiceNote(fileName: String): Boolean =
        MessageType.getAttachmentType(fileName, "") == MessageType.VOICE_NOTE

    override fun getAttachmentEncodedDataForUnencriptedFile(path: String): CsgAttachmentDataResult? =
        if (File(path).isFile) encrypt(FileInputStream(path)) else null

    /** Encrypts the stream (and closes it) into a new .enc file: its path and key; null on failure. */
    fun encrypt(input: InputStream): CsgAttachmentDataResult? {
        val file = File(CsgPaths.getAttachmentsDir(), fileOperations.getSafeMediaFileName("attachment") + ".enc")
        return try {
            val key = EncryptedStreamListener.StreamKey()
            FileOutputStream(file).use { output ->
                input.use { cryptoWorker.encryptStream(it, EncryptedStreamListener(output, key)) }
            }
            CsgAttachmentDataResult(file.path, key.key)
        } catch (e: Exception) {
            ViewGroupUtilsApi14.a(this, "Cannot encrypt the attachment", e)
            file.delete()
            null
        }
    }

    /** The plain content of the .enc file at path; null when it can't be read or verified. */
    fun decryptAttachment(path: String, keyMaterial: ByteArray): ByteArray? = try {
        FileInputStream(path).use { cryptoWorker.decryptToBytes(it, keyMaterial) }.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        ViewGroupUtilsApi14.a(this, "Cannot decrypt the attachment", e)
        null
    }

    /**
     * A plain copy of the downloaded attachment in directory, under its name, for a player or
     * another app to read; the copies are kept while it is shown. FileNotFoundException when its
     * file is gone or can't be read.
     */
    fun decryptToFile(attachment: DbAttachment, directory: File): File {
        val path = attachment.path ?: throw FileNotFoundException("The attachment has no file")
        val data = decryptAttachment(path, Utils.base64Decode(attachment.keyMaterial)) ?: throw FileNotFoundException(path)
        val name = File(attachment.filename ?: "").name.takeUnless { it.isEmpty() || it == "." || it == ".." }
        val file = File(directory, name ?: File(path).name)
        file.writeBytes(data)
        fileOperations.setEnabled(true)
        return file
    }

    fun toCsgAttachment(dbAttachment: DbAttachment): CsgAttachment = CsgAttachment().apply {
        id = dbAttachment.id
        guid = dbAttachment.guid
        incoming = dbAttachment.incoming
        authToken = dbAttachment.authToken
        uri = dbAttachment.uri
        keyMaterial = dbAttachment.keyMaterial
        mimeType = dbAttachment.mimeType ?: ""
        filename = dbAttachment.filename ?: ""
        path = dbAttachment.path
        fileSize = dbAttachment.fileSize
        status = dbAttachment.attachmentStatus
        thumbnail = dbAttachment.thumbnail
        voiceNoteDuration = dbAttachment.voiceNoteDuration
    }

    /** The downloaded attachments of the contact's conversation (of every conversation for null), newest first. */
    fun getAttachmentsForContact(contactId: Long?): List<CsgAttachment> =
        CsgMediaGalleryLoader(storageAgent.daoSession.database, contactId).queryAll()

    /** A newly received attachment is downloaded at once when the automatic-download setting of its kind allows. */
    fun handleIncomingAttachment(attachment: DbAttachment) {
        val setting = when (MessageType.getAttachmentType(attachment.filename, attachment.mimeType ?: "")) {
            MessageType.VOICE_NOTE -> PrivateKey.AUTO_DOWNLOAD_VN
            MessageType.IMAGE -> PrivateKey.AUTO_DOWNLOAD_IMAGE
            MessageType.VIDEO -> PrivateKey.AUTO_DOWNLOAD_VIDEO
            MessageType.AUDIO -> PrivateKey.AUTO_DOWNLOAD_AUDIO
            else -> PrivateKey.AUTO_DOWNLOAD_FILE
        }
        val automatic = when (PrivateStorage.getString(setting)) {
            CsgAutoDownloadOption.ALWAYS.getOptionName() -> true
            CsgAutoDownloadOption.WIFI.getOptionName() -> isOnWifi()
            else -> false
        }
        if (automatic && mediaOperations.downloadAvailability(toCsgAttachment(attachment)) == CsgDownloadAvailabilityStatus.AVAILABLE) {
            startDownload(attachment, null)
        }
    }

    private fun isOnWifi(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.getNetworkCapabilities(manager.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /**
     * Downloads the attachment's encrypted file from the vault: DOWNLOADING while it runs, then
     * DOWNLOADED with its path, EXPIRED when the vault no longer has it, or SERVER again when it
     * failed or was cancelled. onResult, when given, gets the outcome.
     */
    fun startDownload(attachment: DbAttachment, onResult: ((CsgVaultDownloadResult) -> Unit)?) {
        attachment.setAttachmentStatus(DbAttachmentStatus.DOWNLOADING)
        conversationItemRepository.updateItem(attachment)
        launch {
            val file = File(CsgPaths.getAttachmentsDir(), fileOperations.getSafeMediaFileName("attachment") + ".enc")
            val result = try {
                vaultClient.download(attachment.id, attachment.uri, file)
            } catch (e: Exception) {
                CsgVaultDownloadResult.FAILED
            }
            when (result) {
                CsgVaultDownloadResult.OK -> {
                    attachment.path = file.path
                    attachment.setAttachmentStatus(DbAttachmentStatus.DOWNLOADED)
                }
                CsgVaultDownloadResult.EXPIRED -> attachment.setAttachmentStatus(DbAttachmentStatus.EXPIRED)
                else -> {
                    file.delete()
                    attachment.setAttachmentStatus(DbAttachmentStatus.SERVER)
                }
            }
            conversationItemRepository.updateItem(attachment)
            onResult?.invoke(result)
        }
    }
}
