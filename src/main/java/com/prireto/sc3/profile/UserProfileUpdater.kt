/*
 * Fetches the signed-in user's profile from the profile service and applies the response to local
 * state. sendRequest queues a request whose listener is this object; the request's outcome then
 * reaches onProfileUpdated or onProfileUpdateFailed. On success, names, caller id, aliases and
 * devices are saved, and gateway, archiver and support contacts are updated. Then the
 * profile-received event and flag are set, the one-shot success callback runs, and contacts are
 * told about any name or alias change.
 */
package com.prireto.sc3.profile

import android.content.Context
import android.os.Handler
import com.android.volley.RequestQueue
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.contact.CsgContactOrigin
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.prireto.sc3.MainApplication
import com.prireto.sc3.eventbus.events.contacts.OnUserProfileDetailsReceived
import com.prireto.sc3.groups.GroupManager
import com.prireto.sc3.groups.GroupManagerImpl
import com.prireto.sc3.identifiers.ContactUid
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.repository.ContactRepository
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils
import com.prireto.sc3.webservices.ApiRequest
import com.prireto.sc3.webservices.NetworkFunctions
import de.greenrobot.event.EventBus
import java.net.URL
import java.util.HashMap

/**
 * uid, signallingToken and baseUrl are read once when the object is built, so a later sign-in
 * needs a new instance to pick up new values.
 */
class UserProfileUpdater : ProfileUpdateListener {
    var successCallback: Runnable? = null
    var failureCallback: Runnable? = null
    val requestQueue: RequestQueue = CsgProvider.httpClientHolder.requestQueue
    val baseUrl: String = CsgProvider.urlProvider.profileUrl
    val uid: String? = PrivateStorage.getString(PrivateKey.USER_UID)
    val signallingToken: String? = PrivateStorage.getString(PrivateKey.USER_SIGNALLING_TOKEN)
    val groupManager: GroupManager = CsgProvider.groupManager

    /**
     * The uid goes in as a query parameter, and a null uid becomes an empty value. Both the full
     * URL and the copy with the query stripped are handed to ApiRequest.
     */
    fun sendRequest() {
        val apiRequest =
            ProfileUpdateApiRequest(uid, baseUrl, requestQueue, signallingToken, NetworkFunctions.gson, this)
        val params = HashMap<String, String>()
        params["uid"] = uid.orEmpty()
        val url: URL = ApiRequest.buildUrlWithParams(baseUrl, params)
        val requestUrl: URL = ApiRequest.stripQueryParams(url)
        val request = ApiRequest(
            0, requestUrl, url, "", apiRequest, apiRequest,
            ApiRequest.APIType.USER, signallingToken
        )
        // The request is added to the queue from CsgProvider's HTTP client holder, so it runs
        // asynchronously and this method returns at once.
        apiRequest.requestQueue.add(request)
        Logger.logMessage(
            ProfileUpdateApiRequest::class.java.simpleName,
            "[PROFILE UPDATE] Profile update request added to the queue"
        )
    }

    /**
     * The failure callback is run at most once and then cleared. A second failure does nothing
     * unless a new callback is set.
     */
    fun onProfileUpdateFailed() {
        if (failureCallback != null) {
            Logger.logMessage(UserProfileUpdater::class.java.name, "[PROFILE UPDATE] Calling sign in failure callback from error")
            failureCallback?.run()
            failureCallback = null
        }
    }

    fun onProfileUpdated(model: ProfileUpdateListener.ProfileResponseModel) {
        val resp = model
        Logger.logMessage(UserProfileUpdater::class.java.name, "[PROFILE UPDATE] Successful response from server")
        val originalFN = PrivateStorage.getString(PrivateKey.USER_FIRST_NAME)
        val originalLN = PrivateStorage.getString(PrivateKey.USER_LAST_NAME)
        // This must run before the putString calls below overwrite the stored names. A null stored
        // name counts as no change. For example, stored "Ann" and a response of "Anna" set changes
        // to true, and the alias check is skipped.
        var changes = (originalFN != null && originalFN != resp.firstName) || (originalLN != null && originalLN != resp.lastName)
        if (!changes) {
            val contactAdapter = CsgProvider.userDetails as UserDetailsImpl
            // The alias lists are compared only when the names match, using Utils.sameElements on
            // both lists.
            changes = !Utils.sameElements(resp.aliases.asList(), contactAdapter.getAliases().asList())
        }
        PrivateStorage.putString(PrivateKey.USER_FIRST_NAME, resp.firstName)
        PrivateStorage.putString(PrivateKey.USER_LAST_NAME, resp.lastName)
        PrivateStorage.putString(PrivateKey.USER_OUTGOING_ID, resp.defaultCallerId)
        val userDetails = CsgProvider.userDetails as UserDetailsImpl
        userDetails.privateStorage.putString(PrivateKey.ALIAS_LIST, userDetails.gson.toJson(resp.aliases))
        GlobalStorage.setString(GlobalKey.USER_DEVICES, NetworkFunctions.gson.toJson(resp.devices))
        val ecsGatewayUsers = resp.ecsGatewayUsers
        // Only the first gateway user is used. With none, every contact from the repository gets
        // flag 256 through addFlags.
        if (ecsGatewayUsers != null && ecsGatewayUsers.isNotEmpty()) {
            (groupManager as GroupManagerImpl).addEcsGatewayUser(ecsGatewayUsers[0])
        } else {
            val contactRepository = (groupManager as GroupManagerImpl).contactRepository as ContactRepositoryImpl
            for (contact in contactRepository.getAllContacts()) {
                ((groupManager as GroupManagerImpl).contactRepository as ContactRepositoryImpl).addFlags(contact, 256)
            }
        }

        // The context is only needed to read the support_archiving resource, so the application
        // context serves when no activity is current.
        var context: Context? = MainApplication.currentActivity
        if (context == null) {
            context = MainApplication.appContext
        }

        if (context != null) {
            val archiverUsers = resp.archiverUsers
            if (archiverUsers != null && archiverUsers.isNotEmpty()) {
                val archiver = archiverUsers[0]
                if (archiver != null) {
                    // The archiver counts only if its fingerprint, uid and alias are all non-blank
                    // after trimming, and only the first archiver in the list is checked.
                    val canBeUsed = (archiver?.fingerprint != null && !archiver.fingerprint.trim().isEmpty()) &&
                            (archiver?.uid != null && !archiver.uid.trim().isEmpty()) && (archiver?.alias != null && !archiver.alias.trim().isEmpty())
                    if (canBeUsed && context.resources.getBoolean(R.bool.support_archiving)) {
                        val fingerprint = archiver.fingerprint
                        val uid = archiver.uid
                        val alias = archiver.alias
                        if (fingerprint != null && uid != null && alias != null) {
                            // When ArchiverUtils has no fingerprint, uid or alias set, the
                            // archiver is stored and its contact is created if missing, then
                            // updated. Otherwise the known values are compared with the trimmed
                            // response values, and reset is called if any differ.
                            if (ArchiverUtils.fingerprint == null && ArchiverUtils.uid == null && ArchiverUtils.alias == null) {
                                val runnablePending = Runnable {
                                    ArchiverUtils.clearPending()
                                }
                                // Handler() binds to the calling thread's Looper, so clearPending
                                // runs on that thread 3000 ms later.
                                Handler().postDelayed(runnablePending, 3000)
                                PrivateStorage.putString(PrivateKey.ARCHIVER_CONTACT_FINGERPRINT, fingerprint)
                                PrivateStorage.putString(PrivateKey.ARCHIVER_CONTACT_UID, uid)
                                PrivateStorage.putString(PrivateKey.ARCHIVER_CONTACT_ALIAS, alias)

                                // The contact is looked up by the archiver uid and, if absent,
                                // created with that alias through the storage agent's repository
                                // before being updated.
                                var contact: DbContact? = (CsgProvider.contactRepository as ContactRepositoryImpl).getContactByUid(uid)
                                if (contact == null) {
                                    val repository: ContactRepository = CsgProvider.storageAgent.contactRepository
                                    contact = (repository as ContactRepositoryImpl)
                                        .createContact(uid, alias, null, 1, CsgContactOrigin.LOCAL_CREATION)
                                }
                                (CsgProvider.contactRepository as ContactRepositoryImpl).updateContact(contact)
                            }
                            else if (ArchiverUtils.fingerprint != fingerprint.trim() || ArchiverUtils.uid != uid.trim() ||
                                      ArchiverUtils.alias != alias.trim()) {
                                ArchiverUtils.reset() // Archiver using this client has changed
                            }
                        }
                    }
                }
            }
        }

        // Save support contacts
        val supportContacts = resp.supportContacts
        // Only the first support contact in the response is saved.
        if (supportContacts != null && supportContacts.isNotEmpty()) {
            val supportContact = supportContacts[0]
            CsgProvider.supportContactRepository.addContact(supportContact)
        }

        Logger.logMessage(UserProfileUpdater::class.java.name, resp.toString())

        // The event and the profileReceived flag are set before the success callback runs, so the
        // callback sees the profile as received.
        EventBus.getDefault().post(OnUserProfileDetailsReceived())
        (CsgProvider.userDetails as UserDetailsImpl).profileReceived.value = true
        if (successCallback != null) {
            Logger.logMessage(UserProfileUpdater::class.java.name, "[PROFILE UPDATE] Calling sign in callback from successful response")
            successCallback?.run()
            // Clearing the callback makes it one-shot, so a repeated success response does not run
            // it again.
            successCallback = null
        }
        // Contacts are notified only when a name or the alias set differed from the stored values
        // before this update.
        if (changes) {
            CsgProvider.contactsAgent.sendUpdates()
            Logger.logMessage(UserProfileUpdater::class.java.name, "[PROFILE UPDATE] Sending profile updates to contacts")
        }
    }

}
