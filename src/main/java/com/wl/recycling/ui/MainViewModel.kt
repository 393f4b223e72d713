/*
 * Exposes the main screen's requests as read-only LiveData, backed by one MediatorLiveData per
 * request type. Each call asks MainDataSource for a new LiveData and adds it as a source. On the
 * source's first value the mediator removes it and copies the value, so observers see the latest
 * delivered result for each request type. A mediator only observes its sources while the exposed
 * LiveData has an active observer, so results are forwarded only while something is watching.
 */
package com.wl.recycling.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.valrizo.common.bean.Result

class MainViewModel(
        private val dataSource: MainDataSource
) : ViewModel() {

    private val _createOrder = MediatorLiveData<Result<String>>()
    val createOrder: LiveData<Result<String>> = _createOrder

    fun createOrder(addressId: String) {
        val data = dataSource.createOrder(addressId)
        // Removing the source before setting the value stops this request from feeding the
        // mediator again. If createOrder is called twice before the first reply, both sources stay
        // attached, and each forwards its own first result in arrival order.
        _createOrder.addSource(data) {
            _createOrder.removeSource(data)
            _createOrder.value = it
        }
    }

    private val _orderDetail = MediatorLiveData<Result<String>>()
    val orderDetail: LiveData<Result<String>> = _orderDetail

    fun getOrderDetail(id: String) {
        val data = dataSource.getOrderDetail(id)
        _orderDetail.addSource(data) {
            _orderDetail.removeSource(data)
            _orderDetail.value = it
        }
    }

    private val _cancelOrder = MediatorLiveData<Result<String>>()
    val cancelOrder: LiveData<Result<String>> = _cancelOrder

    fun cancelOrder(id: String) {
        val data = dataSource.cancelOrder(id)
        _cancelOrder.addSource(data) {
            _cancelOrder.removeSource(data)
            _cancelOrder.value = it
        }
    }

    private val _currOrder = MediatorLiveData<Result<String>>()
    val currOrder: LiveData<Result<String>> = _currOrder

    fun getCurrOrder() {
        val data = dataSource.getCurrOrder()
        _currOrder.addSource(data) {
            _currOrder.removeSource(data)
            _currOrder.value = it
        }
    }

    private val _registrationId = MediatorLiveData<Result<Any>>()
    val registrationId: LiveData<Result<Any>> = _registrationId

    fun updateRegistrationId(registrationID: String?) {
        val data = dataSource.updateRegistrationId(registrationID)
        _registrationId.addSource(data) {
            _registrationId.removeSource(data)
            _registrationId.value = it
        }
    }

    private val _riderLocation = MediatorLiveData<Result<String>>()
    val riderLocation: LiveData<Result<String>> = _riderLocation

    fun getRiderLocation(riderId: String?) {
        // A null riderId starts no request and leaves riderLocation at its previous value.
        riderId?.run {
            val data = dataSource.getRiderLocation(this)
            _riderLocation.addSource(data) {
                _riderLocation.removeSource(data)
                _riderLocation.value = it
            }
        }
    }

    private val _nearbyEquipment = MediatorLiveData<Result<String>>()
    val nearbyEquipment: LiveData<Result<String>> = _nearbyEquipment

    fun getNearbyEquipment(latitude: Double, longitude: Double) {
        val data = dataSource.getNearbyEquipment(latitude, longitude)
        _nearbyEquipment.addSource(data) {
            _nearbyEquipment.removeSource(data)
            _nearbyEquipment.value = it
        }
    }

}
