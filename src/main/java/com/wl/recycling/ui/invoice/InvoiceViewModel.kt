/*
 * Exposes four invoice queries from repository.dataSource as LiveData of Result<String> for
 * screens to observe. Each request method takes the LiveData the data source returns, attaches it
 * to the matching mediator, and copies its first result into that mediator. The four public fields
 * are read-only views of those mediators. When the ViewModel is cleared, it calls clear on the
 * data source's dis.
 */
package com.wl.recycling.ui.invoice

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.valrizo.common.bean.Result

class InvoiceViewModel(private val repository: InvoiceRepository) : ViewModel() {

    /**
     * Each mediator holds only the latest result of its query, so observers see the most recent
     * response.
     */
    private val _invoiceList = MediatorLiveData<Result<String>>()
    val invoiceList: LiveData<Result<String>> = _invoiceList

    private val _orderList = MediatorLiveData<Result<String>>()
    val orderList: LiveData<Result<String>> = _orderList

    private val _applyInvoice = MediatorLiveData<Result<String>>()
    val applyInvoice: LiveData<Result<String>> = _applyInvoice

    private val _invoiceDetail = MediatorLiveData<Result<String>>()
    val invoiceDetail: LiveData<Result<String>> = _invoiceDetail

    /**
     * 获取发票列表
     */
    fun getInvoiceList(pageIndex: Int) {
        val source = repository.dataSource.getInvoiceList(pageIndex)
        // The source is removed on its first value, so each call delivers one result to the
        // mediator. Later emissions from that source are ignored.
        _invoiceList.addSource(source) { result ->
            _invoiceList.removeSource(source)
            _invoiceList.value = result
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Runs when the owning screen is finished for good, not on rotation.
        repository.dataSource.dis.clear()
    }

    /**
     * 可开票订单列表
     */
    fun getOrderList(pageIndex: Int) {
        val source = repository.dataSource.getOrderList(pageIndex)
        _orderList.addSource(source) { result ->
            _orderList.removeSource(source)
            _orderList.value = result
        }
    }

    /**
     * 申请发票
     */
    fun applyInvoice(map: HashMap<String, Any>) {
        val source = repository.dataSource.applyInvoice(map)
        _applyInvoice.addSource(source) { result ->
            _applyInvoice.removeSource(source)
            _applyInvoice.value = result
        }
    }

    /**
     * 获取发票详情
     */
    fun getInvoiceDetail(id :String){
        val source = repository.dataSource.getInvoiceDetail(id)
        _invoiceDetail.addSource(source) { result ->
            _invoiceDetail.removeSource(source)
            _invoiceDetail.value = result
        }
    }

}
