/*
 * Maps a requested class to one of two view models through a single when over the class.
 */
package com.wl.mall.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.wl.mall.MallDataSource
import com.wl.mall.MallViewModel
import com.wl.mall.OrderDataSource
import com.wl.mall.OrderViewModel

/**
 * Builds the mall's view models with a fresh data source each; any other class throws.
 */
class ViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            // isAssignableFrom is true for MallViewModel and for any supertype of it, so a request
            // for plain ViewModel also matches here. The branch order therefore decides which
            // model such a request gets.
            modelClass.isAssignableFrom(MallViewModel::class.java) ->
                MallViewModel(MallDataSource()) as T
            modelClass.isAssignableFrom(OrderViewModel::class.java) ->
                OrderViewModel(OrderDataSource()) as T
            else ->
                throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
