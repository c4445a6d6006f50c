/*
 * Turns a picked position into a language code through the given array, which must match the
 * adapter's positions. The language is applied only when it differs from the saved one. Clearing
 * the selection does nothing.
 */
package com.sydatro.app.ui

import android.view.View
import android.widget.AdapterView
import app.device.LocaleHelper

class LanguageSelectedListener(
    private val languages: Array<String>,
    private val activity: MainActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val selected = languages[position]
        val currentLang = LocaleHelper.getSavedLanguage(activity)
        if (selected != currentLang) {
            MainActivity.callApplyLanguage(activity, selected)
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
