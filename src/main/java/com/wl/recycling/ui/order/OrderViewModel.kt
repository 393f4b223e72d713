/*
 * Turns each order request into a one-time update of a LiveData that the UI observes. Every public
 * method asks OrderDataSource for a LiveData of the result and attaches it as a source of the
 * matching MediatorLiveData. On its first emission the source is detached and its value
 * republished, so answered sources are not kept and repeated calls do not pile them up. Results
 * stay wrapped in Result; list and detail bodies stay raw strings for callers to parse.
 */
package com.wl.recycling.ui.order

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.valrizo.common.bean.Result
import java.util.HashMap

class OrderViewModel(private val dataSource: OrderDataSource) : ViewModel() {
	/**
	 * Holds the raw JSON string of one page of orders; OrderStateFragment parses it into OrderInfo
	 * items.
	 */
	private val _orderList = MediatorLiveData<Result<String>>()
	val orderList: LiveData<Result<String>> = _orderList

	private val _orderDetail = MediatorLiveData<Result<String>>()
	val orderDetail: LiveData<Result<String>> = _orderDetail

	private val _cancelOrder = MediatorLiveData<Result<String>>()
	val cancelOrder: LiveData<Result<String>> = _cancelOrder

	private val _afterSaleList = MediatorLiveData<Result<String>>()
	val afterSaleList: LiveData<Result<String>> = _afterSaleList

	private val _commentOrder = MediatorLiveData<Result<Any>>()
	val commentOrder: LiveData<Result<Any>> = _commentOrder

	private val _applyComplain = MediatorLiveData<Result<Any>>()
	val applyComplain: LiveData<Result<Any>> = _applyComplain

	private val _uploadResult = MediatorLiveData<Result<Any>>()
	val uploadResult: LiveData<Result<Any>> = _uploadResult

	override fun onCleared() {
		super.onCleared()
		dataSource.dis.clear()
	}

	fun getOrderList(title: String?, pageIndex: Int) {
		// A null title sends no request and emits nothing.
		title?.let {
			val data = dataSource.getOrderList(title, pageIndex)
			// The source is removed inside its own callback, so only the first value from data is
			// forwarded.
			_orderList.addSource(data) {
				_orderList.removeSource(data)
				_orderList.value = it
			}
		}
	}

	fun getOrderDetail(orderId: String) {
		// An empty id returns without a request or an emission.
		if (orderId.isEmpty()) {
			return
		}
		val data = dataSource.getOrderDetail(orderId)
		_orderDetail.addSource(data) {
			_orderDetail.removeSource(data)
			_orderDetail.value = it
		}
	}

	fun cancelOrder(id: String) {
		val data = dataSource.cancelOrder(id)
		_cancelOrder.addSource(data) {
			_cancelOrder.removeSource(data)
			_cancelOrder.value = it
		}
	}

	fun getAfterSaleOrderList(title: String?, pageIndex: Int) {
		title?.let {
			val data = dataSource.getAfterSaleOrderList(title, pageIndex)
			_afterSaleList.addSource(data) {
				_afterSaleList.removeSource(data)
				_afterSaleList.value = it
			}
		}
	}

	fun commentOrder(map: HashMap<String, Any>) {
		val data = dataSource.commentOrder(map)
		_commentOrder.addSource(data) {
			_commentOrder.removeSource(data)
			_commentOrder.value = it
		}
	}

	fun applyComplain(orderId: String, title: String, content: String, imageUrl: String) {
		val data = dataSource.applyComplain(orderId, title, content, imageUrl)
		_applyComplain.addSource(data) {
			_applyComplain.removeSource(data)
			_applyComplain.value = it
		}
	}

	fun uploadPic(cutPath: String?) {
		// A null or empty path never reaches the data source; a Failure with code 400 and a
		// message for the user is published at once.
		if (cutPath.isNullOrEmpty()) {
			_uploadResult.value = Result.Failure(400, "数据异常，请您稍后再试")
		} else {
			// upload may return null, and in that case nothing is published.
			dataSource.upload(cutPath)?.let { upload ->
				_uploadResult.addSource(upload) {
					_uploadResult.removeSource(upload)
					_uploadResult.value = it
				}
			}
		}
	}

}
