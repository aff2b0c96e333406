package com.soltavia.csg4.services.backup.dto

/**
 * [Gson] interface of an entity that holds keys, attachments, messages, key exchanges and calls.
 */
sealed interface CsgBackupEndpoint {

    val id: Long

    var attachments: List<CsgBackupAttachmentDTO>?

    var keys: List<CsgBackupContactKeyDTO>?

    var messages: List<CsgBackupMessageDTO>?

    var keyExchanges: List<CsgBackupKeyExchangeDTO>?

    var calls: List<CsgBackupCallDTO>?
}
