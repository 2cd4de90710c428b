/*
 * Robolectric tests of how Session stores its values in the 'lion_gps' shared preferences. Each
 * test writes through one Session and reads back through fresh instances, so the assertions check
 * what was persisted rather than in-memory fields. Cifrador test objects decide whether the token
 * lands plain under 'token' or as a blob under 'token_c'.
 */
package com.renvonia.monitor.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Opened by the same name so the tests can read the raw keys Session writes, bypassing its
     * getters.
     */
    private val prefs = ctx.getSharedPreferences("lion_gps", Context.MODE_PRIVATE)

    @Test
    fun withoutKeystoreTheTokenStaysPlainAndLogoutKeepsServerAndTheme() {
        Session(ctx).apply { baseUrl = "http://127.0.0.1:5000/"; token = "t-1"; userName = "Daniela Rojas"; themePref = "dark" }
        val s = Session(ctx) // Robolectric has no AndroidKeyStore: the real Cifrador cannot encrypt
        assertTrue(s.loggedIn)
        assertEquals("t-1" to null, prefs.getString("token", null) to prefs.getString("token_c", null))
        s.clear()
        Session(ctx).run {
            // baseUrl was written with a trailing slash and reads back without it.
            assertEquals(listOf(null, null, "http://127.0.0.1:5000", "dark"), listOf(token, userName, baseUrl, themePref))
        }

        // The old server address is replaced by the default one, and its token dropped.
        prefs.edit().putString("baseUrl", "http://10.0.0.3:8090").putString("token", "old").commit()
        Session(ctx).run {
            assertEquals(Session.DEFAULT_SERVER, baseUrl)
            assertFalse(loggedIn)
        }
    }

    @Test
    fun theTokenIsEncryptedOnlyWhenTheBlobReadsBack() {
        val reversing = object : Cifrador {
            // Round-trips: the blob is the reversed text, so 'plain-1' is stored as '1-nialp'.
            override fun cifrar(texto: String) = texto.reversed()
            override fun descifrar(blob: String) = blob.reversed()
        }
        // cifrar succeeds but descifrar always fails, so no blob it makes can ever be read back.
        val broken = object : Cifrador {
            override fun cifrar(texto: String) = "blob"
            override fun descifrar(blob: String): String? = null
        }
        prefs.edit().putString("token", "plain-1").commit() // kept plain by an earlier run
        assertEquals("plain-1", Session(ctx, reversing).token)
        // Only constructing the Session ran here, yet the plain token has already moved: 'token'
        // is gone and 'token_c' holds the reversed blob.
        assertEquals(null to "1-nialp", prefs.getString("token", null) to prefs.getString("token_c", null))
        assertEquals("plain-1", Session(ctx, reversing).token)

        assertNull(Session(ctx, broken).token) // a blob that no longer decrypts is dropped
        assertNull(prefs.getString("token_c", null))
        // The blob "blob" does not decrypt, so saving falls back to the plain key, as the next two
        // lines show.
        Session(ctx, broken).token = "t-2"
        assertEquals("t-2" to null, prefs.getString("token", null) to prefs.getString("token_c", null))
        assertEquals("t-2", Session(ctx, broken).token)
    }
}
