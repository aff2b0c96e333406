package com.soltavia.csg4.services

import com.prireto.sc3.MainApplication
import com.soltavia.csg4.services.database.DBManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.parameter.parametersOf
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app starts Koin with its module, and every definition in it resolves. */
@RunWith(RobolectricTestRunner::class)
class CsgDefaultModuleTest {

    @Test
    fun everyDefinitionResolves() {
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        val koin = KoinContextHandler.get()
        val definitions = csgDefaultModule.rootScope.definitions
        // the storage agent stands over an open database
        DBManager.createDatabase("ann@example.org", "https://server.example", "ann-uid")
        val contactId = (CsgProvider.contactRepository as ContactRepositoryImpl).createContact("bob-uid", "bob@example.org", null).id
        assertTrue(definitions.isNotEmpty())
        // the conversation screen's parts are made for a conversation id; the others take no parameter
        for (definition in definitions) {
            assertNotNull(definition.primaryType.toString(), koin.get<Any>(definition.primaryType, definition.qualifier) { parametersOf(contactId) })
        }
        DBManager.close()
    }
}
