/*
 * Adapts TextWatcher to one callback that receives the full text after each edit.
 */
package com.valrizo.userlib.ui.bind

import android.text.Editable
import android.text.TextWatcher

class AfterTextChangedWatcher(private val afterTextChanged: (String) -> Unit) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        // A null Editable reaches the callback as the string "null".
        afterTextChanged.invoke(editable.toString())
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
