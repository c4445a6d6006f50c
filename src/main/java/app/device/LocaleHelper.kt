/*
 * Stores the chosen language in "sydatro_prefs" and builds a Context configured for it.
 * applySavedLocale reads the saved language and passes it through setLanguage, which saves it
 * again and then creates the localized context. That step also replaces the process-wide default
 * Locale.
 */
package app.device

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {

    fun applySavedLocale(context: Context): Context {
        val language = getSavedLanguage(context)
        return setLanguage(context, language)
    }

    fun setLanguage(context: Context, language: String): Context {
        saveLanguage(context, language)
        return createLocalizedContext(context, language)
    }

    private fun saveLanguage(context: Context, language: String) {
        val prefs = context.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("language", language).apply()
    }

    private fun createLocalizedContext(context: Context, language: String): Context {
        val locale = Locale(language)
        // ==== BELANGRIJK: maak locale globaal default ====
        Locale.setDefault(locale)
        // The configuration is copied so the caller's own resources keep their configuration.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    fun getSavedLanguage(context: Context): String {
        val prefs = context.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
        // This reads the process default, so after createLocalizedContext has run it returns the
        // last applied language, not the system setting.
        val systemLanguage = Locale.getDefault().language  // Systeemtaal opvragen
        val supportedLanguages = listOf("nl", "en")

        // A saved value always wins; the fallback applies only when the key is absent.
        return prefs.getString(
            "language",
            if (systemLanguage in supportedLanguages) systemLanguage else "en"
        ) ?: "en"
    }
}
