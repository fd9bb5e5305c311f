package com.pelnono.chat

import android.content.Context
import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The settings backup is sealed with the app-lock secret and comes back only with it. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsBackupTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private fun providers() = ctx.getSharedPreferences("providers", Context.MODE_PRIVATE)
    private val file get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), ".ember/settings.json")

    @Test fun aFreshInstallSavesNothing() {
        assertFalse(SettingsBackup.save(ctx))
        assertFalse(file.exists())
    }

    @Test fun sealedBackupRestoresOnlyWithItsSecret() {
        val secret = "0123456789abcdef0123".toByteArray()
        providers().edit().putString("key_DESKTOP", "code-7781").putString("desktop_url", "pc42").commit()
        AppLock.keep(ctx, secret)
        assertTrue(SettingsBackup.save(ctx))
        val written = file.readText()
        assertFalse("the access code must not be readable", written.contains("code-7781"))

        // Reinstalled with the same secret kept: the quiet restore brings everything back.
        providers().edit().clear().commit()
        assertTrue(SettingsBackup.restoreQuietly(ctx))
        assertEquals("code-7781", providers().getString("key_DESKTOP", null))

        // Another secret: the backup is held until the right one is typed.
        providers().edit().clear().commit()
        AppLock.keep(ctx, "another secret".toByteArray())
        assertFalse(SettingsBackup.restoreQuietly(ctx))
        assertNotNull(SettingsBackup.waiting)
        assertFalse(SettingsBackup.openWith(ctx, "wrong".toByteArray()))
        assertTrue(SettingsBackup.openWith(ctx, secret))
        assertEquals("pc42", providers().getString("desktop_url", null))
        assertEquals(secret.toList(), AppLock.secret(ctx)!!.toList())

        // With the secret set, a plain file that the app didn't seal is not applied.
        file.writeText("""{"ember":1,"settings":{"providers":{"desktop_url":{"s":"pc99"}}}}""")
        assertFalse(SettingsBackup.restoreQuietly(ctx))
        assertEquals("pc42", providers().getString("desktop_url", null))
    }
}
