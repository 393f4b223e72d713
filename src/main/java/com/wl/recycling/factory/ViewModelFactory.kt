/*
 * Builds the app's view models for ViewModelProvider, giving each supported type a new instance
 * wired to a freshly constructed data source, with the invoice source wrapped in an
 * InvoiceRepository.
 */
package com.wl.recycling.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.wl.recycling.ui.MainDataSource
import com.wl.recycling.ui.MainViewModel
import com.wl.recycling.ui.coupons.CouponsDataSource
import com.wl.recycling.ui.coupons.CouponsViewModel
import com.wl.recycling.ui.invoice.InvoiceDataSource
import com.wl.recycling.ui.invoice.InvoiceRepository
import com.wl.recycling.ui.invoice.InvoiceViewModel
import com.wl.recycling.ui.notice.NoticeDataSource
import com.wl.recycling.ui.notice.NoticeViewModel
import com.wl.recycling.ui.order.OrderDataSource
import com.wl.recycling.ui.order.OrderViewModel

class ViewModelFactory : ViewModelProvider.Factory {

    /**
     * Branches are tried from top to bottom with isAssignableFrom, so the first view model type
     * that modelClass can stand for wins. The cast to T is unchecked and relies on that match. Any
     * other class throws IllegalArgumentException.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            modelClass.isAssignableFrom(InvoiceViewModel::class.java) ->
                InvoiceViewModel(InvoiceRepository(InvoiceDataSource())) as T
            modelClass.isAssignableFrom(MainViewModel::class.java) ->
                MainViewModel(MainDataSource()) as T
            modelClass.isAssignableFrom(CouponsViewModel::class.java) ->
                CouponsViewModel(CouponsDataSource()) as T
            modelClass.isAssignableFrom(OrderViewModel::class.java) ->
                OrderViewModel(OrderDataSource()) as T
            modelClass.isAssignableFrom(NoticeViewModel::class.java) ->
                NoticeViewModel(NoticeDataSource()) as T
            else ->
                throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
