/*
 * Feeds a single LiveData that the screen observes with results from the data source.
 */
package com.wl.recycling.ui.coupons

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.valrizo.common.bean.Result

class CouponsViewModel constructor(private val dataSource: CouponsDataSource) : ViewModel() {

    private val _couponList = MediatorLiveData<Result<String>>()
    val couponList: LiveData<Result<String>> = _couponList

    /**
     * Each call adds the new request's LiveData as a source; the first value it emits is
     * forwarded, and then the source is removed, so each request delivers once.
     */
    fun getCouponList(title: String?, pageIndex: Int) {
        // A null title sends no request.
        title?.let {
            val data = dataSource.getCouponList(it, pageIndex)
            _couponList.addSource(data, object : Observer<Result<String>> {
                override fun onChanged(result: Result<String>) {
                    _couponList.removeSource(data)
                    _couponList.value = result
                }
            })
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes of requests that are still running when the view model goes away.
        dataSource.dis.clear()
    }
}
