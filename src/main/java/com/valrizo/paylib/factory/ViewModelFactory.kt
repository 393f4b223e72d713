/*
 * Creates view models for a ViewModelProvider and supports only PayViewModel, which it builds with
 * a new PayRepository over a new PayDataSource on each call.
 */
package com.valrizo.paylib.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.valrizo.paylib.ui.pay.PayDataSource
import com.valrizo.paylib.ui.pay.PayRepository
import com.valrizo.paylib.ui.pay.PayViewModel

class ViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Also true for supertypes, such as ViewModel itself.
        if (modelClass.isAssignableFrom(PayViewModel::class.java)){
            return PayViewModel(PayRepository(PayDataSource())) as T
        }else{
            throw  IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
