/*
 * Exposes notice results as read-only LiveData by routing each request's LiveData from
 * NoticeDataSource through a MediatorLiveData. Outstanding requests are cancelled when the view
 * model is cleared.
 */
package com.wl.recycling.ui.notice

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.valrizo.common.bean.Result
import com.wl.recycling.bean.Notice

/**
 *      通知
 */
class NoticeViewModel(private val dataSource: NoticeDataSource) : ViewModel() {

    private val _noticeList = MediatorLiveData<Result<List<Notice>>>()
    val noticeList: LiveData<Result<List<Notice>>> = _noticeList

    fun getNoticeList() {
        val data = dataSource.getNoticeList()
        _noticeList.addSource(data, object : Observer<Result<List<Notice>>> {
            override fun onChanged(result: Result<List<Notice>>) {
                // Detaching on the first value passes on one result per request and stops the
                // mediator from holding on to finished requests' LiveData.
                _noticeList.removeSource(data)
                _noticeList.value = result
            }
        })
    }

    override fun onCleared() {
        super.onCleared()
        dataSource.let {
            it.dis.clear()
        }
    }

}
