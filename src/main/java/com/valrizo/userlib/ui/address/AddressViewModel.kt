/*
 * Turns each address request into a one-shot update of a long-lived LiveData that the activity
 * observes. The public fields expose only read-only LiveData, while the private mediators receive
 * each request's result. Clearing the view model cancels whatever requests the data source still
 * has pending.
 */
package com.valrizo.userlib.ui.address

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.valrizo.common.bean.Result
import com.valrizo.userlib.bean.AddressEdit
import com.google.gson.Gson
import com.orhanobut.logger.Logger

class AddressViewModel(private val repository: AddressRepository) : ViewModel() {
    private val _addressList = MediatorLiveData<Result<String>>()
    val addressList: LiveData<Result<String>> = _addressList

    private val _updateAddress = MediatorLiveData<Result<Any>>()
    val updateAddress: LiveData<Result<Any>> = _updateAddress

    private val _deleteAddress = MediatorLiveData<Result<Any>>()
    val deleteAddress: LiveData<Result<Any>> = _deleteAddress
    fun getAddressList(keyWord: String? = null, type: Int? = 1) {
        val source = repository.dataSource.getAddressList(keyWord, type)
        // Every call makes a new source. Removing it on its first value forwards just that one
        // result and keeps old sources from piling up on the mediator.
        _addressList.addSource(source) {
            _addressList.removeSource(source)
            _addressList.value = it
        }
    }

    fun updateAddress(addressEdit: AddressEdit) {
        Logger.json(Gson().toJson(addressEdit))
        val source = repository.dataSource.updateAddress(addressEdit)
        _updateAddress.addSource(source) {
            _updateAddress.removeSource(source)
            _updateAddress.value = it
        }
    }

    fun deleteAddress(id: String) {
        val source = repository.dataSource.deleteAddress(id)
        _deleteAddress.addSource(source) {
            _deleteAddress.removeSource(source)
            _deleteAddress.value = it
        }
    }



    override fun onCleared() {
        super.onCleared()
        // clear disposes every pending request while leaving dis usable.
        repository.dataSource.dis.clear()
    }
}
