/*
 * Keeps the formatted size of a set of directories for the settings screen. init computes it on
 * the calling thread and replaces the current SettingState, which is exposed read-only.
 */
package com.valrizo.userlib.ui.setting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valrizo.common.util.DataCleanManger
import com.valrizo.userlib.bean.SettingState

class SettingViewModel : ViewModel() {

    private val _settingState: MutableLiveData<SettingState> = MutableLiveData()
    val settingState: LiveData<SettingState>
        get() = _settingState

    fun init(paths: Array<String>) {
        val size = DataCleanManger.getFolderSizeFormat(*paths)
        _settingState.value = SettingState(size)
    }

}
