package com.soltavia.csg4.modules.settings

/** Hands a change of the connection switch to the parameters' listener. */
class ConnectionListener(val parameters: CsgSettingsParameters) : () -> Unit {
    override fun invoke() {
        parameters.connectionClickListener()
    }
}
