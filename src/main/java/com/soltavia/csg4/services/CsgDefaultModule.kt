package com.soltavia.csg4.services

import com.soltavia.csg4.services.call.metrics.CsgCallMetricReportFactory
import com.soltavia.csg4.services.call.CsgCallActivityStarter
import com.soltavia.csg4.modules.call.CsgCallBanner
import com.soltavia.csg4.services.call.CsgCallHelper
import com.soltavia.csg4.services.call.CallServiceImpl
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.archiver.Archiver
import com.soltavia.csg4.services.support.CsgSupportContactRepository
import com.soltavia.csg4.CsgConversationOperations
import com.soltavia.csg4.services.contact.ContactServiceImpl
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.conversation.ConversationServiceImpl
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.setting.SettingServiceImpl
import com.soltavia.csg4.services.setting.CsgSettingService
import com.soltavia.csg4.CsgNavigationIntents
import com.soltavia.csg4.services.user_api.CsgAuthenticatorImpl
import com.soltavia.csg4.services.user_api.CsgAuthenticator
import com.prireto.sc3.contacts.ContactsAgent
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgCommonStrings
import com.soltavia.csg4.CsgDispatchersImpl
import com.soltavia.csg4.services.app_details.CsgAppDetails
import com.soltavia.csg4.services.app_details.CsgAppDetailsImpl
import com.soltavia.csg4.services.applock.CsgPinLock
import com.soltavia.csg4.services.connection.ConnectionControllerImpl
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.soltavia.csg4.services.permission.CsgPermissionsServiceImpl
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.soltavia.csg4.utils.CsgStringProvider
import com.soltavia.csg4.utils.CsgStringProviderImpl
import org.koin.android.ext.koin.androidContext
import com.soltavia.csg4.api.vault.CsgVaultClient
import com.soltavia.csg4.services.network.CsgHttpClientHolder
import com.soltavia.csg4.services.user_api.CsgUserApi
import com.soltavia.csg4.services.user_api.UserApiImpl
import com.prireto.sc3.profile.UserCryptoDetails
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.services.crypto.CsgCryptoService
import com.soltavia.csg4.services.random_generator.CsgRandomGeneratorImpl
import com.soltavia.csg4.storage.CsgGlobalStorage
import com.soltavia.csg4.storage.CsgPrivateStorage
import org.koin.dsl.module
import com.prireto.sc3.conversations.ConversationsAgent
import com.prireto.sc3.groups.GroupManager
import com.prireto.sc3.groups.GroupManagerImpl
import com.prireto.sc3.modules.group_profile.service.CsgGroupService
import com.prireto.sc3.modules.group_profile.service.CsgGroupServiceImpl
import com.soltavia.csg4.services.backup.CsgBackupManager
import com.soltavia.csg4.services.message.CsgMessageService
import com.soltavia.csg4.services.message.MessageServiceImpl
import com.prireto.sc3.webservices.messaging.MessagingAPI
import com.soltavia.csg4.services.push.CsgPushService
import com.soltavia.csg4.services.push.CsgPushServiceImpl
import com.soltavia.csg4.services.push.CsgPushTokenRepository
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.repository.ContactRepository
import com.soltavia.csg4.services.attachment.CsgAudioOperations
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.services.attachment.CsgImageOperations
import com.soltavia.csg4.CsgMediaOperations
import com.soltavia.csg4.services.attachment.AttachmentServiceImpl
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.api.CsgSendController
import com.soltavia.csg4.services.video_transcoding.CsgVideoTranscoder
import com.prireto.sc3.bluetooth.BluetoothService
import com.prireto.sc3.utils.NotificationPoster
import com.prireto.sc3.utils.WakeLockController
import com.soltavia.csg4.CsgCommonValidations
import com.soltavia.csg4.log.CsgFileLogger
import com.soltavia.csg4.modules.call.CsgProximitySensor
import com.soltavia.csg4.services.signalling.SignallingImpl
import com.soltavia.csg4.utils.CsgWifiLockController

/**
 * The app's Koin definitions, started by MainApplication: each type the code injects, bound to the
 * class that implements it.
 */
val csgDefaultModule = module {
    // core
    single<CsgDispatchers> { CsgDispatchersImpl() }
    single<CsgConnectionController> { ConnectionControllerImpl() }
    single<CsgPermissionsService> { CsgPermissionsServiceImpl(androidContext()) }
    single<CsgUserDetails> { UserDetailsImpl() }
    single<CsgStringProvider> { CsgStringProviderImpl(androidContext()) }
    single { CsgCommonStrings(androidContext()) }
    single<CsgAppDetails> { CsgAppDetailsImpl() }

    // settings
    single { CsgGlobalStorage() }
    single { CsgPrivateStorage() }

    // storage
    single { StorageAgent() }
    single<ContactRepository> { get<StorageAgent>().contactRepository }

    // crypto
    single { CsgRandomGeneratorImpl(androidContext()) }
    single<CsgCryptoService> { CryptoServiceImpl() }
    single { UserCryptoDetails() }

    // transport
    single { CsgHttpClientHolder() }
    single { CsgVaultClient(get()) }

    // account (start, sign-in, sign-up, reset)
    single<CsgAuthenticator> { CsgAuthenticatorImpl() }
    single { CsgNavigationIntents() }
    single<CsgUserApi> { UserApiImpl(get()) }

    // pin lock and settings
    single<CsgSettingService> { SettingServiceImpl() }
    single { CsgPinLock() }

    // home and lists
    single<CsgConversationService> { ConversationServiceImpl() }
    single<CsgContactService> { ContactServiceImpl() }
    single { CsgConversationOperations() }
    single { CsgSupportContactRepository() }
    single { Archiver() }

    // messaging
    single<CsgMessageService> { MessageServiceImpl() }
    single<com.soltavia.csg4.services.messaging.CsgMessagingService> { com.soltavia.csg4.services.messaging.CsgMessagingServiceImpl() }
    single<com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory> { com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactoryImpl() }
    factory { (conversationId: Long) -> com.soltavia.csg4.modules.messaging.CsgMessagingListDataSource(conversationId) }
    factory { (conversationId: Long) -> com.soltavia.csg4.modules.messaging.presenters.CsgMessagingScrollPresenter(conversationId) }
    factory { (conversationId: Long) -> com.soltavia.csg4.modules.messaging.presenters.CsgMessagingSelectionPresenter(conversationId) }
    factory { (conversationId: Long) -> com.soltavia.csg4.modules.messaging.presenters.CsgAudioMessagingPresenter(conversationId) }
    single { com.soltavia.csg4.modules.messaging.helpers.CsgMessagingIntentCreator() }
    single { com.soltavia.csg4.modules.messaging.helpers.CsgMessagingActivityResultProcessor() }
    single { com.soltavia.csg4.utils.CsgSystemProperties() }

    // attachments and media
    single { CsgFileOperations(androidContext()) }
    single { CsgAudioOperations(androidContext()) }
    single { CsgVideoTranscoder() }
    single { CsgImageOperations() }
    single { CsgMediaOperations() }
    single<CsgAttachmentService> { AttachmentServiceImpl(androidContext()) }

    // contacts and groups
    single<CsgGroupService> { CsgGroupServiceImpl() }
    single<GroupManager> { GroupManagerImpl() }
    single { ContactsAgent() }
    single { ConversationsAgent() }

    // incoming messages, sync and push
    single { MessagingAPI() }
    single<CsgPushService> { CsgPushServiceImpl() }
    single { CsgPushTokenRepository() }
    single { com.prireto.sc3.webservices.messaging.MessageSyncManager(get(), get(), get<StorageAgent>().conversationItemRepository, get<StorageAgent>().conversationRepository) }

    // calls
    single<CsgCallService> { CallServiceImpl(get(), get()) }
    single { CsgCallHelper() }
    single { CsgCallBanner() }
    single { CsgCallActivityStarter(androidContext()) }
    factory<CsgCallMetricReportFactory> { params -> CallMetricReportFactoryDefinition(this, params) as CsgCallMetricReportFactory }
    single { SignallingImpl(get()) }
    single { CsgCommonValidations(get(), get(), get(), get()) }
    single { CsgProximitySensor(androidContext()) }
    single { CsgWifiLockController(androidContext()) }
    single { WakeLockController() }
    single { NotificationPoster(androidContext()) }
    single { BluetoothService() }
    // the app's log, where the call reports go
    single { CsgFileLogger(androidContext()) }

    // backup
    single { CsgBackupManager() }
}
