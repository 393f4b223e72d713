package com.valrizo.common.base

import android.widget.Toast
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

    /** Shows msg briefly through the application context, so it outlives a finishing activity. */
    fun toast(msg: String?) {
        val context = context?.applicationContext ?: return
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
