package com.soltavia.csg4.services.permission

import com.prireto.sc3.commons.Consumer

/**
 * Asks the user for Android permissions from the activity in front.
 */
interface CsgPermissionsService {
    fun checkPermission(permission: String): Boolean

    /** Asks for [permissions]; true when every one is granted. */
    suspend fun requestPermissions(permissions: Array<String>): Boolean

    /** Asks for [permissions], then tells [consumer] whether every one was granted. */
    fun requestPermissions(consumer: Consumer<Boolean>, vararg permissions: String)

    /** The activity hands on the user's answer. */
    fun handlePermissionResult(requestCode: Int, results: IntArray)
}
