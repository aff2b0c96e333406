package com.soltavia.csg4.services

import com.soltavia.csg4.modules.call.CsgCallBanner
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.call.CallServiceImpl
import com.soltavia.csg4.services.support.CsgSupportContactRepository
import com.soltavia.csg4.services.applock.CsgPinLock
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.api.CsgBasicUrlProvider
import com.soltavia.csg4.api.vault.CsgVaultClient
import com.soltavia.csg4.services.network.CsgHttpClientHolder
import com.soltavia.csg4.services.user_api.CsgUserApi
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.prireto.sc3.bluetooth.BluetoothService
import com.soltavia.csg4.services.signalling.SignallingImpl
import com.prireto.sc3.profile.UserCryptoDetails
import com.soltavia.csg4.services.crypto.CsgCryptoService
import com.soltavia.csg4.services.random_generator.CsgRandomGeneratorImpl
import com.prireto.sc3.modules.group_profile.service.CsgGroupService
import com.prireto.sc3.groups.GroupManager
import com.prireto.sc3.contacts.ContactsAgent
import com.prireto.sc3.conversations.ConversationsAgent
import com.prireto.sc3.storage.repository.ContactRepository
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DaoSession
import com.soltavia.csg4.services.message.CsgMessageService
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.prireto.sc3.webservices.messaging.MessagingAPI
import com.soltavia.csg4.services.push.CsgPushService
import com.soltavia.csg4.services.attachment.CsgImageOperations
import com.soltavia.csg4.services.archiver.Archiver
import com.soltavia.csg4.services.backup.CsgBackupManager
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.api.CsgSendController
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject
import com.prireto.sc3.utils.NotificationPoster
import kotlin.properties.ReadOnlyProperty

/**
 * The app's services in one place, each looked up in Koin (csgDefaultModule). Kotlin reads
 * `CsgProvider.x`, Java `CsgProvider.INSTANCE.getX()`.
 */
object CsgProvider : KoinComponent {
    /** Each member is looked up in the current Koin context at each read, so a new context brings its own. */
    private inline fun <reified T : Any> inject() = ReadOnlyProperty<Any?, T> { _, _ -> get() }

    // core
    val connectionController: CsgConnectionController by inject()
    val permissionsService: CsgPermissionsService by inject()
    val userDetails: CsgUserDetails by inject()

    // storage
    val contactRepository: ContactRepository by inject()
    val storageAgent: StorageAgent by inject()
    val daoSession: DaoSession
        get() = storageAgent.daoSession
    val contentManager = ContentManager()

    // crypto
    val randomGenerator: CsgRandomGeneratorImpl by inject()
    val cryptoService: CsgCryptoService by inject()
    val userCryptoDetails: UserCryptoDetails by inject()

    // transport
    /** The endpoints of the active server (GlobalKey.API_URL), built at each read. */
    val urlProvider: CsgBasicUrlProvider
        get() = CsgBasicUrlProvider(GlobalStorage.getString(GlobalKey.API_URL))
    val httpClientHolder: CsgHttpClientHolder by inject()
    val vaultClient: CsgVaultClient by inject()
    /** Signed requests carry the signalling token once registration is complete. */
    val userRegistered: Boolean
        get() = GlobalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE)

    // account (start, sign-in, sign-up, reset)
    val userApi: CsgUserApi by inject()

    // pin lock and settings
    val pinLockManager: CsgPinLock by inject()

    /** Set once CsgApplicationUtils.initialize has run in this process. */
    var isInitialized = false

    // home and lists
    val supportContactRepository: CsgSupportContactRepository by inject()
    val conversationService: CsgConversationService by inject()
    val contactService: CsgContactService by inject()

    // messaging
    val messagingService: CsgMessagingService by inject()
    /** Looked up at each read, so that a test's fresh Koin is the one asked. */
    val messageService: CsgMessageService get() = get()
    val sendController: com.soltavia.csg4.api.CsgSendController by inject()

    // attachments and media
    val imageOperations: CsgImageOperations by inject()
    val attachmentService: CsgAttachmentService by inject()

    // contacts and groups
    val groupService: CsgGroupService by inject()
    val groupManager: GroupManager by inject()
    val contactsAgent: ContactsAgent by inject()
    val conversationsAgent: ConversationsAgent by inject()

    // incoming messages, sync and push
    val messagingApi: MessagingAPI by inject()
    val pushService: CsgPushService by inject()
    val notificationPoster: NotificationPoster by inject()
    val messageSyncManager: com.prireto.sc3.webservices.messaging.MessageSyncManager by inject()

    // calls
    /** The call service, which old screens reach as the call manager. */
    val callManager: CallServiceImpl get() = get<CsgCallService>() as CallServiceImpl
    /** The call banner, made on first use (old screens take it in their constructor). */
    @JvmField internal val callBannerDelegate: Lazy<CsgCallBanner> = lazy { get<CsgCallBanner>() }
    val bluetoothService: BluetoothService by inject()
    val signalling: SignallingImpl by inject()

    // backup
    val backupManager: CsgBackupManager by inject()
    /** The contact that a backup leaves out: the archiver contact, while archiving keeps it hidden. */
    val excludedContact: Long?
        get() = get<Archiver>().run { if (isArchivingEnabled() && !isArchiverContactShown()) getArchiverContactId() else null }
}
