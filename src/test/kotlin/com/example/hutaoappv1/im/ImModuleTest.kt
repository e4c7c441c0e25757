/*
 * Checks that ImModule.init, after SecurityManager and UserSession are initialised, sets up the IM
 * database: a draft write forces it open, after which the guest database file must exist under the
 * app's database path.
 */
package com.example.hutaoappv1.im

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecurityManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImModuleTest {
    @Test
    fun initOpensTheAccountsDatabase() {
        // Touching the shared server starts it before the app modules initialise.
        TestServer.server
        val context = ApplicationProvider.getApplicationContext<Context>()
        SecurityManager.init(context)
        UserSession.init(context)
        ImModule.init(context)
        // The first write opens the database: tables created, then checked against the schema.
        runBlocking { ImModule.repository.updateDraftText("s1", "draft") }
        // No user is logged in here, so the guest database name is expected.
        assertTrue(context.getDatabasePath("im_room_guest.db").exists())
    }
}
