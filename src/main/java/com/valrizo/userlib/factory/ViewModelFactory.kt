/*
 * Builds the user module's view models for ViewModelProvider, wiring each one to a newly made data
 * source, which is wrapped in a repository for six of them. The create method tests the requested
 * class against each known view model in order and returns the first match. Each call therefore
 * yields a new instance with its own data source and network state. Sharing one instance across a
 * screen comes from ViewModelProvider's store, not from here.
 */
package com.valrizo.userlib.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.valrizo.userlib.ui.address.AddressDataSource
import com.valrizo.userlib.ui.address.AddressRepository
import com.valrizo.userlib.ui.address.AddressViewModel
import com.valrizo.userlib.ui.bind.FastLoginDataSource
import com.valrizo.userlib.ui.bind.FastLoginRepository
import com.valrizo.userlib.ui.bind.FastLoginViewModel
import com.valrizo.userlib.ui.center.UserCenterDataSource
import com.valrizo.userlib.ui.center.UserCenterRepository
import com.valrizo.userlib.ui.center.UserCenterViewModel
import com.valrizo.userlib.ui.info.UserInfoDataSource
import com.valrizo.userlib.ui.info.UserInfoRepository
import com.valrizo.userlib.ui.info.UserInfoViewModel
import com.valrizo.userlib.ui.integral.IntegralDataSource
import com.valrizo.userlib.ui.integral.IntegralViewModel
import com.valrizo.userlib.ui.login.LoginDataSource
import com.valrizo.userlib.ui.login.LoginRepository
import com.valrizo.userlib.ui.login.LoginViewModel
import com.valrizo.userlib.ui.register.RegisterDataSource
import com.valrizo.userlib.ui.register.RegisterRepository
import com.valrizo.userlib.ui.register.RegisterViewModel
import com.valrizo.userlib.ui.violation.ViolationDataSource
import com.valrizo.userlib.ui.violation.ViolationViewModel

class ViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom is true when modelClass is the listed class or a supertype of it, so
        // the first branch that fits wins. A request for AddressViewModel fails the five checks
        // above it and gets AddressViewModel(AddressRepository(AddressDataSource())). The final
        // cast is unchecked but holds, since the chosen branch matched modelClass.
        return when {
            modelClass.isAssignableFrom(LoginViewModel::class.java) -> {
                LoginViewModel(LoginRepository(LoginDataSource()))
            }
            modelClass.isAssignableFrom(RegisterViewModel::class.java) -> {
                RegisterViewModel(RegisterRepository(RegisterDataSource()))
            }

            modelClass.isAssignableFrom(FastLoginViewModel::class.java) -> {
                FastLoginViewModel(FastLoginRepository(FastLoginDataSource()))
            }
            modelClass.isAssignableFrom(UserCenterViewModel::class.java) -> {
                UserCenterViewModel(UserCenterRepository(UserCenterDataSource()))
            }
            modelClass.isAssignableFrom(UserInfoViewModel::class.java) -> {
                UserInfoViewModel(UserInfoRepository(UserInfoDataSource()))
            }
            modelClass.isAssignableFrom(AddressViewModel::class.java) -> {
                AddressViewModel(AddressRepository(AddressDataSource()))
            }
            // The integral and violation view models take their data source directly, with no
            // repository in between.
            modelClass.isAssignableFrom(IntegralViewModel::class.java) -> {
                IntegralViewModel(IntegralDataSource())
            }
            modelClass.isAssignableFrom(ViolationViewModel::class.java) -> {
                ViolationViewModel(ViolationDataSource())
            }
            else                             -> throw IllegalArgumentException("Unknown ViewModel class")
        } as T
    }
}
