/*
 * Hosts the binding, fast-login and set-password fragments in one container and picks which one
 * from the "content" intent extra, both on create and on each new intent. addFragment replaces the
 * container and pushes a back-stack entry, but it skips the request when the newest fragment has
 * the same class. onBackPressed pops entries until one remains and then finishes. The public
 * setPassword pushes the password step onto the same stack.
 */
package com.valrizo.userlib.ui.bind

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.valrizo.common.base.BaseActivity
import com.valrizo.userlib.R

class BindingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_binding)

        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        initData()
    }

    private fun initData() {
        val intent = intent
        if (intent != null) {
            val content = intent.getStringExtra("content")
            // An unknown or missing value adds nothing and leaves the current fragment in place.
            if (content != null)
            when (content) {
                "bind" -> {
                    addFragment(BindingFragment())
                }
                "fast" -> {
                    addFragment(FastLoginFragment())
                }
                "setPwd" -> {
                    addFragment(SetPasswordFragment())
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // initData reads getIntent(), so the new intent replaces the launching one first.
        setIntent(intent)
        initData()
    }

    private fun addFragment(fragment: Fragment) {
        val fragments = supportFragmentManager.fragments
        if (fragments.isEmpty()) {
            supportFragmentManager.beginTransaction().replace(R.id.id_container, fragment).addToBackStack(fragment.javaClass.simpleName).commit()
        } else {
            // It compares simple class names against the last fragment in the manager's list, so a
            // repeated request such as "fast" twice adds no duplicate entry.
            if (!TextUtils.equals(fragment.javaClass.simpleName, fragments[fragments.size - 1].javaClass.simpleName)) {
                supportFragmentManager.beginTransaction().replace(R.id.id_container, fragment).addToBackStack(fragment.javaClass.simpleName).commit()
            }
        }
    }

    fun setPassword() {
        addFragment(SetPasswordFragment())
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Each addFragment pushes one entry. With one entry left, the first screen is showing, so
        // the activity closes instead of showing an empty container.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

}
