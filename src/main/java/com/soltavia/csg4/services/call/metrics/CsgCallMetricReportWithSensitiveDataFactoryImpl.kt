/*
 * Adds the user's first alias, the peer contact's uid and the stored switch URL to the base
 * report, keeping every other field as the base factory sets it.
 */
package com.soltavia.csg4.services.call.metrics

import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.call.CallImpl
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage

/**
 * The report with the user's alias, the peer's uid and the switch's address.
 */
class CsgCallMetricReportWithSensitiveDataFactoryImpl : CsgCallMetricReportFactoryImpl() {
    /**
     * copy replaces only these three fields; a user with no aliases leaves alias null.
     */
    override fun create(call: CallImpl, logSessionId: String) = super.create(call, logSessionId).copy(
        alias = (CsgProvider.userDetails as UserDetailsImpl).getAliases().firstOrNull(),
        peer = call.contact.uid,
        address = PrivateStorage.getString(PrivateKey.SWITCH_URL)
    )
}
