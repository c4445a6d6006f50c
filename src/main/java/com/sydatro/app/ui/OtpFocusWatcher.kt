/*
 * Moves focus to the next code field once the watched field holds exactly one character. The last
 * field keeps focus, and deleting text never moves focus backwards.
 */
package com.sydatro.app.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class OtpFocusWatcher(
    private val index: Int,
    private val fields: List<EditText>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s != null && s.length == 1 && index < fields.size - 1) {
            fields[index + 1].requestFocus()
        }
    }
}
