/*
 * Starting a call yields either the created call or an error message.
 */
package com.soltavia.csg4.services.call

sealed class CsgStartCallResponse {
    class Success(val call: CsgCall) : CsgStartCallResponse()

    class Error(@JvmField val message: String) : CsgStartCallResponse()
}
