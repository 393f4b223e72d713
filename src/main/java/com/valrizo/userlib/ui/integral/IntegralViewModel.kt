/*
 * Forwards point-record results from IntegralDataSource to one LiveData that the activity
 * observes, and clears the data source's subscriptions when the view model is cleared.
 */
package com.valrizo.userlib.ui.integral

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.valrizo.common.bean.Result
import com.valrizo.userlib.bean.Point

class IntegralViewModel(private val dataSource: IntegralDataSource) : ViewModel() {
    // 我的积分明细列表
    private val _pointRecord = MediatorLiveData<Result<List<Point>>>()
    val pointRecord: LiveData<Result<List<Point>>>
        get() = _pointRecord


    override fun onCleared() {
        super.onCleared()
        dataSource.dis.clear()
    }


    fun getPointRecords(pageIndex: Int) {
        val data = dataSource.getPointRecords(pageIndex)
        // Each request's LiveData is attached as a source and detached on its first value, so only
        // one result per request is forwarded.
        _pointRecord.addSource(data) {
            _pointRecord.removeSource(data)
            _pointRecord.value = it
        }
    }
}
