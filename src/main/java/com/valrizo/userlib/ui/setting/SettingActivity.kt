/*
 * Shows how much space the app's cache and files directories take, and lets the user clear them
 * after a confirm dialog. Both directory paths go to SettingViewModel, which computes a formatted
 * size and publishes it through LiveData that the activity writes into clear_size. After
 * confirming, the same path array is passed for cleaning and init runs again so the shown size is
 * recomputed.
 */
package com.valrizo.userlib.ui.setting

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.util.DataCleanManger
import com.valrizo.userlib.R
import com.lxj.xpopup.XPopup
import kotlinx.android.synthetic.main.user_activity_setting.*

class SettingActivity : BaseActivity(), View.OnClickListener {

    private lateinit var viewModel: SettingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_setting)
        viewModel = ViewModelProviders.of(this).get(SettingViewModel::class.java)
        initViews()
    }

    private fun initViews() {
        clear_cache.setOnClickListener(this)
        clear_size.setOnClickListener(this)
        // The size is computed before the observer is attached; LiveData still hands this latest
        // value to the observer once the activity is active.
        viewModel.init(arrayOf(cacheDir.absolutePath, filesDir.absolutePath))
        viewModel.settingState.observe(this, Observer {
            clear_size.text = it.cacheSize
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.clear_cache, R.id.clear_size -> {
                XPopup.Builder(this)
                    .asConfirm(
                        getString(R.string.user_tips),
                        getString(R.string.user_clear_content)
                    ) {
                        DataCleanManger.cleanCustomCache(arrayOf(cacheDir.absolutePath, filesDir.absolutePath))
                        viewModel.init(arrayOf(cacheDir.absolutePath, filesDir.absolutePath))
                    }
                    .show()
            }
            else -> {
            }
        }
    }

}
