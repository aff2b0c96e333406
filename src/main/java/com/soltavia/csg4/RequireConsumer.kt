/*
 * Adapts a Boolean callback to the Consumer interface, forwarding each accepted value unchanged.
 */
package com.soltavia.csg4

import com.prireto.sc3.commons.Consumer

class RequireConsumer<T>(private val function: (Boolean) -> Unit) : Consumer<Boolean> {
    override fun accept(value: Boolean) {
        function(value)
    }
}
