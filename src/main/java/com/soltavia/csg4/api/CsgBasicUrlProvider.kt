package com.soltavia.csg4.api

/**
 * The backend's endpoints, each built from one server address (the active one is GlobalKey.API_URL,
 * see CsgProvider.urlProvider). The paths below are the only place they are named: the stand-in
 * server (stubs/java/stubs/server) answers on the same ones.
 */
class CsgBasicUrlProvider(serverUrl: String?) {
    private val base = serverUrl.orEmpty().let { if (it.endsWith("/")) it else "$it/" }

    val signUpUrl = base + SIGN_UP_PATH
    val signInUrl = base + SIGN_IN_PATH
    val resetPasswordUrl = base + RESET_PASSWORD_PATH
    val profileUrl = base + PROFILE_PATH
    val aliasLookupUrl = base + ALIAS_LOOKUP_PATH
    val sendUrl = base + SEND_PATH
    val allMessagesUrl = base + ALL_MESSAGES_PATH
    val statusForGuidUrl = base + STATUS_FOR_GUID_PATH
    val statusUrl = base + STATUS_PATH
    val pushRegisterUrl = base + PUSH_REGISTER_PATH
    val vaultSlotUrl = base + VAULT_SLOT_PATH

    companion object {
        const val SIGN_UP_PATH = "user/signup"
        const val SIGN_IN_PATH = "user/signin"
        const val RESET_PASSWORD_PATH = "user/password/reset"
        const val PROFILE_PATH = "user/profile"
        const val ALIAS_LOOKUP_PATH = "contact/lookup"
        const val SEND_PATH = "messaging/send"
        const val ALL_MESSAGES_PATH = "messaging/messages"
        const val STATUS_FOR_GUID_PATH = "messaging/status-for-guid"
        const val STATUS_PATH = "messaging/status"
        const val PUSH_REGISTER_PATH = "push/register"
        const val VAULT_SLOT_PATH = "vault/slot"
        /** An uploaded file lives at this path plus the slot's token. */
        const val VAULT_FILES_PATH = "vault/files/"
    }
}
