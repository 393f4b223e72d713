/*
 * Holds payment screen state: the chosen pay type or a no-choice error, plus the results of the
 * pay-info, prepayment and test-pay requests. Each request method takes a new LiveData from the
 * data source and bridges it into a MediatorLiveData. The UI reads these only through read-only
 * LiveData. Clearing the ViewModel clears the data source's shared disposables.
 */
package com.valrizo.paylib.ui.pay

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valrizo.common.bean.Result
import com.valrizo.paylib.R
import com.valrizo.paylib.bean.PayState
import com.valrizo.paylib.bean.PayType
import com.valrizo.paylib.bean.PrePayInfo

class PayViewModel(private val payRepository: PayRepository) : ViewModel() {

    private val _payState = MutableLiveData<PayState>()
    val payState: LiveData<PayState> = _payState

    private val _payInfo = MediatorLiveData<Result<String>>()
    val payInfo: LiveData<Result<String>> = _payInfo

    private val _prepaymentInfo = MediatorLiveData<Result<PrePayInfo>>()
    val prepaymentInfo: LiveData<Result<PrePayInfo>> = _prepaymentInfo

    private var _testPay = MediatorLiveData<Result<Any>>()
    val testPay: LiveData<Result<Any>> = _testPay

    /**
     * id is the checked radio button. Any id other than the two pay options sets payError
     * instead of a pay type.
     */
    fun choicePayType(id: Int) {
        if (id == R.id.rb_ali) {
            // 阿里支付
            _payState.value =
                PayState(payType = PayType.ALI)
        } else if (id == R.id.rb_wx) {
            // 微信支付
            _payState.value =
                PayState(payType = PayType.WX)
        } else {
            // 未选择支付方式
            _payState.value =
                PayState(
                    payError =
                    R.string.pay_no_choice_payment
                )
        }
    }

    /**
     * The source is removed on its first value, so each call forwards one result. A new call adds
     * a fresh source, and the bridge only runs while payInfo has an active observer.
     */
    fun getPayInfo(orderId: String, couponId: String = "") {

        val source: LiveData<Result<String>> = payRepository.payDataSource.getPayInfo(orderId, couponId)

        _payInfo.addSource(source) {
            _payInfo.removeSource(source)
            _payInfo.value = it
        }
    }

    fun getPrepaymentInfo(
        orderId: String,
        couponId: String? = null,
        payType: PayType,
        totalMoney: Float
    ) {
        val source: LiveData<Result<PrePayInfo>> =
            payRepository.payDataSource.getPrepaymentInfo(orderId, couponId, payType, totalMoney)

        // Uses the same one-shot bridge as getPayInfo: the first emitted result is copied into
        // prepaymentInfo and the source is dropped.
        _prepaymentInfo.addSource(source) {
            _prepaymentInfo.removeSource(source)
            _prepaymentInfo.value = it
        }
    }

    fun testPay(tradeNumber: String, payAmount: String, payNumber: String) {

        val source: LiveData<Result<Any>> =
            payRepository.payDataSource.testPay(tradeNumber, payAmount, payNumber)

        // Uses the same one-shot bridge again. The first result of this call is copied into
        // testPay and the source is then removed.
        _testPay.addSource(source) {
            _testPay.removeSource(source)
            _testPay.value = it
        }
    }

    // 当ViewModel不再使用并被销毁时，清除CompositeDisposable
    override fun onCleared() {
        super.onCleared()
        payRepository.payDataSource.dis.clear()
    }
}
