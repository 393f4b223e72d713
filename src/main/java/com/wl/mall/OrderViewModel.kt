/*
 * Serves order screens by exposing one LiveData per kind of order request, each backed by a
 * private MediatorLiveData. Each public method asks dataSource for a LiveData, attaches it as a
 * source of the matching mediator, and on its first emission detaches it and republishes that
 * value. Most results carry a String payload that the screens parse themselves. uploadPic also
 * writes the uploaded image's address into the given ImageBean before publishing. When the
 * ViewModel is cleared, dataSource.dis is cleared too.
 */
package com.wl.mall

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.valrizo.common.bean.Result
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.wl.mall.bean.ImageBean

class OrderViewModel(private val dataSource: OrderDataSource) : ViewModel() {

    private val _orderList = MediatorLiveData<Result<String>>()
    val orderList: LiveData<Result<String>> = _orderList

    private val _orderDetail = MediatorLiveData<Result<String>>()
    val orderDetail: LiveData<Result<String>> = _orderDetail

    private val _cancelOrder = MediatorLiveData<Result<Any>>()
    val cancelOrder: LiveData<Result<Any>> = _cancelOrder

    private val _backOrderDetail = MediatorLiveData<Result<String>>()
    val backOrderDetail: LiveData<Result<String>> = _backOrderDetail

    private val _backOrderList = MediatorLiveData<Result<String>>()
    val backOrderList: LiveData<Result<String>> = _backOrderList

    private val _upload = MediatorLiveData<Result<Any>>()
    val upload: LiveData<Result<Any>> = _upload

    private val _applyOrderBack = MediatorLiveData<Result<String>>()
    val applyOrderBack: LiveData<Result<String>> = _applyOrderBack

    private val _sendInfo = MediatorLiveData<Result<String>>()
    val sendInfo: LiveData<Result<String>> = _sendInfo

    override fun onCleared() {
        super.onCleared()
        // Runs once, when the owning screen is gone for good, so dataSource.dis is cleared only at
        // the end of this ViewModel's life.
        dataSource.dis.clear()
    }

    fun getOrderList(title: String?, pageIndex: Int) {
        // Only the two listed titles change the type: the first gives 0 and the second gives 1. A
        // null or unknown title keeps the default 0, so it asks for the same list as the first
        // title.
        var outType = 0
        when (title) {
            "未发货" -> outType = 0
            "已发货" -> outType = 1
        }

        val data = dataSource.getOrderList(outType, pageIndex)
        // Removing the source on its first value forwards exactly one result per call and ignores
        // any later emissions from that data. The mediator keeps that value, so an observer that
        // subscribes later still receives the latest result.
        _orderList.addSource(data) {
            _orderList.removeSource(data)
            _orderList.value = it
        }
    }

    fun getOrderDetail(orderId: String) {
        val data = dataSource.getOrderDetail(orderId)
        _orderDetail.addSource(data) {
            _orderDetail.removeSource(data)
            _orderDetail.value = it
        }
    }

    fun cancelOrder(orderId: String, reasonMsg: String? = null) {
        val data = dataSource.cancelOrder(orderId, reasonMsg)
        _cancelOrder.addSource(data) {
            _cancelOrder.removeSource(data)
            _cancelOrder.value = it
        }
    }


    fun getBackOrderDetail(id: String) {
        val data = dataSource.getBackOrderDetail(id)
        _backOrderDetail.addSource(data) {
            _backOrderDetail.removeSource(data)
            _backOrderDetail.value = it
        }
    }

    fun getBackOrderList(pageIndex: Int) {
        val data = dataSource.getBackOrderList(pageIndex)
        _backOrderList.addSource(data) {
            _backOrderList.removeSource(data)
            _backOrderList.value = it
        }
    }

    fun uploadPic(compressPath: String?, item: ImageBean) {
        // A null path returns before any request is made, so nothing is posted to upload and
        // observers receive no result for this image.
        compressPath ?: return

        val data = dataSource.upload(compressPath)
        data ?: return
        _upload.run {
            addSource(data) {
                removeSource(data)

                // On success, the returned data's text is stored in item.imageUrl before the
                // result is published, so an observer already finds the bean updated. Any other
                // result is passed on unchanged and the bean is left as it was.
                if (it is Result.Success) {
                    val url = it.data.toString()
                    item.imageUrl = url
                    value = it
                } else {
                    value = it
                }

            }
        }
    }

    fun applyPointOrderBack(
        orderId: String,
        reasonMsg: String,
        list: ArrayList<ArrayMap<String, Any>>,
        imageString: String
    ) {
        // The keys are the request field names. skuCount holds the caller's list as given, and
        // reasonImg holds the image string exactly as the caller built it.
        val map = ArrayMap<String, Any>()
        map["id"] = orderId
        map["reasonMsg"] = reasonMsg
        map["skuCount"] = list
        map["reasonImg"] = imageString

        // The whole request body is logged as JSON before it is sent.
        Logger.d(Gson().toJson(map))

        val data = dataSource.applyOrderBack(map)
        _applyOrderBack.run {
            addSource(data) {
                removeSource(data)
                value = it
            }
        }
    }


    fun sendPointOrderBack(id: String, name: String, phone: String, company: String, code: String) {
        val map = ArrayMap<String, Any>()
        map["id"] = id
        map["senderName"] = name
        map["senderPhone"] = phone
        map["senderExpressName"] = company
        map["senderExpressCode"] = code

        val data = dataSource.sendPointOrderBack(map)

        _sendInfo.run {
            addSource(data) {
                removeSource(data)
                value = it
            }
        }
    }
}
