/*
 * Feeds a drop-down language selector from code/name pairs. The closed view shows only the name.
 * Each drop-down row shows the name above the language's name as written in the saved language,
 * and the row whose code matches the saved language gets highlight colors.
 */
package com.sydatro.app.ui

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.device.LocaleHelper
import java.util.Locale
import com.sydatro.app.R

class LanguageAdapter(
    private val languages: Array<Pair<String, String>>,
    private val activity: MainActivity
) : BaseAdapter() {

    /**
     * Scales dp by screen density and truncates, so at density 2.75, 16 dp gives 44 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * activity.resources.displayMetrics.density).toInt()

    override fun getCount(): Int = languages.size
    override fun getItem(position: Int): Pair<String, String> = languages[position]
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Ignores convertView and builds a new row on each call, so a row's colors always follow the
     * language saved at that moment.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10))
        }

        // Pair.first is the language code, compared with the saved language code to pick the
        // highlight background.
        val isSelected = languages[position].first == LocaleHelper.getSavedLanguage(activity)
        if (isSelected) {
            layout.setBackgroundColor(ContextCompat.getColor(activity, R.color.selected_background))
        } else {
            layout.setBackgroundColor(Color.TRANSPARENT)
        }

        val item = languages[position]
        val displayName = item.second
        val langCode = item.first

        val currentLang = LocaleHelper.getSavedLanguage(activity)
        // Uses Locale to name the row's language in the saved language, with the first letter
        // capitalized. For example, code "de" with saved "en" gives "German".
        val localized = Locale(langCode)
            .getDisplayLanguage(
                Locale(currentLang)
            )
            .replaceFirstChar { it.uppercase() }

        val isSelectedItem = langCode == currentLang
        val isRtl = langCode == "ar" || langCode == "ur"

        // The selected row uses the selected text color for both lines. Other rows use the primary
        // color here and the secondary color for the subtitle.
        val txtEnglish = TextView(activity).apply {
            text = displayName
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(activity, if (isSelectedItem) R.color.selected_text else R.color.text_primary))
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }
        layout.addView(txtEnglish)

        val txtEnglishSub = TextView(activity).apply {
            text = localized
            textSize = 12f
            setTextColor(ContextCompat.getColor(activity, if (isSelectedItem) R.color.selected_text else R.color.text_secondary))
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }
        layout.addView(txtEnglishSub)

        return layout
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses convertView only when it is already a TextView. It then sets text, size, color
        // and padding again, so a recycled view keeps nothing from its previous row.
        val tv = (convertView as? TextView) ?: TextView(activity)
        tv.text = languages[position].second
        tv.textSize = 15f
        tv.setTextColor(ContextCompat.getColor(activity, R.color.text_primary))
        tv.setPadding(0, dpToPx(4), dpToPx(8), dpToPx(4))
        return tv
    }
}
