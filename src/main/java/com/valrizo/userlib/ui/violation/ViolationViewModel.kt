/*
 * Turns list and detail requests into results that a screen can observe through read-only
 * LiveData. Each request gets a fresh LiveData from ViolationDataSource and attaches it to a
 * mediator. The mediator forwards only that source's first value and then detaches it.
 * dataSource.dis is cleared when the view model is cleared.
 */
package com.valrizo.userlib.ui.violation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.valrizo.common.bean.Result

class ViolationViewModel(private val dataSource: ViolationDataSource) : ViewModel() {
    private val _errorPutList = MediatorLiveData<Result<String>>()
    var errorPutList: LiveData<Result<String>> = _errorPutList

    private val _errorPutDetail = MediatorLiveData<Result<String>>()
    var errorPutDetail: LiveData<Result<String>> = _errorPutDetail

    override fun onCleared() {
        super.onCleared()
        dataSource.dis.clear()
    }


    fun getErrorPutList(pageIndex: Int) {
        val data = dataSource.getErrorPutList(pageIndex)
        // Removing the source on its first value makes each call one-shot, so later emissions from
        // the same call are ignored. Overlapping calls each deliver their own first value.
        _errorPutList.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                _errorPutList.removeSource(data)
                _errorPutList.value = t
            }
        })
    }

    fun getErrorPutDetail(id: String) {
        val data = dataSource.getErrorPutDetail(id)
        _errorPutDetail.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                _errorPutDetail.removeSource(data)
                _errorPutDetail.value = t
            }
        })
    }

}
