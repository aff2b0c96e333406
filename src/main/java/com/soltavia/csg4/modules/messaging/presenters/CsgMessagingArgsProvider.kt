/*
 * Supplies Koin injection parameters for the messaging presenter lazily, so each invoke reads the
 * presenter's chat, chat options or coroutine scope as they are at that moment.
 */
package com.soltavia.csg4.modules.messaging.presenters

import org.koin.core.parameter.parametersOf
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

// Builds the injection parameters for one of the presenter's dependencies, selected by index.
class CsgMessagingArgsProvider(private val index: Int, private val presenter: CsgMessagingPresenter) : Lambda<Any?>(
    0
), Function0<Any?> {
    override fun invoke(): Any? {
        // Indexes 0 to 3 each build a different parameter list, and any other index throws.
        return when (index) {
            0 -> parametersOf(presenter.chat.id, presenter.chatOptions)
            1 -> parametersOf(presenter.chat.id)
            // Yields the chat followed by the coroutine scope.
            2 -> parametersOf(*Array(2) { i -> if(i == 0) presenter.chat else presenter.coroutineScope  })
            3 -> parametersOf(*Array(3) { i -> if (i==0) presenter.chat.id else if(i == 1) presenter.chatOptions else presenter.coroutineScope })
            else -> throw NullPointerException()
        }
    }
}
