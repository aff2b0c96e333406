package com.soltavia.csg4.modules.settings

import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.services.setting.CsgSettingItem

class CsgSettingsParameters : CsgParameters<CsgSettingsParameters>() {
    var messageRes: Int? = null
    /** With a request code, the intent is started for a result. */
    var requestCode: Int? = null

    var name: String? = null
    var email: String? = null
    var status: String? = null
    var version: String? = null
    var fingerprint: String? = null
    var connectionText: String? = null
    /** The switch shows whether the user wants to be online, not the state of the connection. */
    var connected: Boolean = false
    var imageUrl: String? = null
    var imageSignature: ByteArray? = null

    var settingItemsList: List<CsgSettingItem> = emptyList()
    lateinit var settingItemClickListener: (CsgSettingItem.Button) -> Unit
    lateinit var profileClickListener: () -> Unit
    lateinit var signOutClickListener: () -> Unit
    lateinit var connectionClickListener: () -> Unit
}
