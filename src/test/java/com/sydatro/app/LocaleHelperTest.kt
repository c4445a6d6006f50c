/*
 * Tests how LocaleHelper picks a language. A saved language takes precedence over the JVM's
 * default locale; without one, a supported system language is used and anything else falls back to
 * "en". setLanguage returns a context whose resources are in the chosen language.
 * Locale.setDefault changes the whole process, so the starting locale is captured when the class
 * is constructed and restored after every test.
 */
package com.sydatro.app

import android.content.Context
import app.device.LocaleHelper
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocaleHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val systemLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(systemLocale)

    @Test
    fun savedLanguageWinsOverTheSystemLanguage() {
        LocaleHelper.setLanguage(context, "nl")
        Locale.setDefault(Locale.ENGLISH)
        assertEquals("nl", LocaleHelper.getSavedLanguage(context))
    }

    @Test
    fun withoutSavedLanguageTheSupportedSystemLanguageOrEnglish() {
        // Removes only the saved language and commits at once, so the next read sees it gone.
        context.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE).edit().remove("language").commit()
        Locale.setDefault(Locale("nl"))
        assertEquals("nl", LocaleHelper.getSavedLanguage(context))
        Locale.setDefault(Locale.GERMAN)
        // German is not a supported language here, so the fallback is English.
        assertEquals("en", LocaleHelper.getSavedLanguage(context))
    }

    @Test
    fun localizedContextReadsThatLanguagesStrings() {
        val dutch = LocaleHelper.setLanguage(context, "nl")
        val english = LocaleHelper.setLanguage(context, "en")
        assertEquals("nl", dutch.resources.configuration.locales[0].language)
        // Requires the Dutch and English translations of cancel to differ.
        assertNotEquals(dutch.getString(R.string.cancel), english.getString(R.string.cancel))
    }
}
