/*
 * Exposes mall data to the UI as LiveData. Each request method gets a LiveData of Result from the
 * MallDataSource and forwards that source's first value into a MediatorLiveData, which screens
 * observe through a read-only getter. Each backing LiveData is a field created once, so repeated
 * calls reuse the same observable. A MediatorLiveData only subscribes to its sources while it has
 * an active observer, so a request made before the UI observes delivers nothing until observation
 * starts. The cart point total is the one value computed locally rather than loaded.
 */
package com.wl.mall

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.valrizo.common.bean.Result
import com.wl.mall.bean.CartBean
import com.wl.mall.bean.GoodsDetail
import com.wl.mall.bean.PointMallClassBean

class MallViewModel(private val dataSource: MallDataSource) : ViewModel() {

    // 积分商城分类列表
    private val _classList = MediatorLiveData<Result<List<PointMallClassBean>>>()

    val classList: LiveData<Result<List<PointMallClassBean>>>
        get() = _classList

    // 获取积分商城分类列表
    fun getPointMallClassList() {
        // The source is attached with an observer that detaches it on its first value, so one call
        // yields one result and later emissions from that source are ignored; every request method
        // below uses this same pattern.
        val data = dataSource.getPointMallClassList()
        _classList.addSource(data, object : Observer<Result<List<PointMallClassBean>>> {
            override fun onChanged(it: Result<List<PointMallClassBean>>) {
                // Removing the source before setting the value stops the mediator from keeping a
                // finished request attached.
                _classList.removeSource(data)
                _classList.value = it
            }
        })
    }

    /**
     * Runs once, when the owner is finished for good. Clearing dis keeps work
     * tracked by the data source from outliving this ViewModel.
     */
    override fun onCleared() {
        super.onCleared()
        dataSource.dis.clear()
    }

    // 商品列表
    private val _goodsList = MediatorLiveData<Result<String>>()
    val goodsList: LiveData<Result<String>>
        get() = _goodsList

    /**
     * id and pageIndex go to the data source unchanged; the Result carries a String rather than a
     * typed list, so any decoding is left to whoever observes goodsList.
     */
    fun getGoodsList(id: String?, pageIndex: Int) {
        val data = dataSource.getGoodsList(id, pageIndex)
        _goodsList.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(it: Result<String>) {
                _goodsList.removeSource(data)
                _goodsList.value = it
            }
        })
    }

    // 商品详情
    private val _goodsDetail = MediatorLiveData<Result<GoodsDetail>>()
    val goodsDetail: LiveData<Result<GoodsDetail>>
        get() = _goodsDetail

    fun getGoodsDetail(goodId: String?) {
        val data = dataSource.getGoodsDetail(goodId)
        _goodsDetail.addSource(data, object : Observer<Result<GoodsDetail>> {
            override fun onChanged(it: Result<GoodsDetail>) {
                _goodsDetail.removeSource(data)
                _goodsDetail.value = it
            }
        })
    }

    // 用户信息
    private val _userInfo = MediatorLiveData<Result<String>>()
    val userInfo: LiveData<Result<String>>
        get() = _userInfo

    fun loadUserInfo() {
        val data = dataSource.getUserInfo()
        _userInfo.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(it: Result<String>) {
                _userInfo.removeSource(data)
                _userInfo.value = it
            }
        })
    }

    // 购物车列表
    private val _cartList = MediatorLiveData<Result<String>>()
    val cartList: LiveData<Result<String>>
        get() = _cartList

    fun loadCartList() {
        val data = dataSource.getCartList()
        _cartList.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(it: Result<String>) {
                _cartList.removeSource(data)
                _cartList.value = it
            }
        })
    }

    // 添加商品到购物车
    private val _addCart = MediatorLiveData<Result<String>>()
    val addCart: LiveData<Result<String>>
        get() = _addCart

    fun addCart(id: String, num: String) {
        val data = dataSource.addCart(id, num)
        _addCart.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(it: Result<String>) {
                _addCart.removeSource(data)
                _addCart.value = it
            }
        })
    }

    // 更新商品数量
    private val _editCart = MediatorLiveData<Result<Any>>()
    val editCart: LiveData<Result<Any>>
        get() = _editCart

    /**
     * Result<Any> here and in deleteCart and createOrder means observers can rely only on whether
     * it is Success or Failure, not on a typed payload.
     */
    fun editCart(id: String, buyCount: Int) {
        val data = dataSource.editCart(id, buyCount)
        _editCart.addSource(data, object : Observer<Result<Any>> {
            override fun onChanged(it: Result<Any>) {
                _editCart.removeSource(data)
                _editCart.value = it
            }
        })
    }

    // 从购物车删除商品
    private val _deleteCart = MediatorLiveData<Result<Any>>()
    val deleteCart: LiveData<Result<Any>>
        get() = _deleteCart

    fun deleteCart(list: List<String>) {
        val data = dataSource.deleteCart(list)
        _deleteCart.addSource(data, object : Observer<Result<Any>> {
            override fun onChanged(it: Result<Any>) {
                _deleteCart.removeSource(data)
                _deleteCart.value = it
            }
        })
    }


    // 计算积分总和
    private val _totalPoint = MutableLiveData<Int>()
    val totalPoint: LiveData<Int>
        get() = _totalPoint

    /**
     * Recomputes the total from scratch on each call, so the list must hold every item; an empty
     * list publishes 0. The sum uses Int arithmetic, so a total beyond Int.MAX_VALUE wraps instead
     * of failing.
     */
    fun changeTotalPoint(list: List<CartBean>) {
        var totalPoint = 0
        list.forEach {
            // For example, items of 10 points × 2 and 5 points × 3 give 20 + 15 = 35.
            totalPoint += it.skuPoint * it.buyCount
        }
        // The value is set directly, so this must run on the main thread, as it does from
        // OrderConfirmActivity's MAIN-thread event handler.
        _totalPoint.value = totalPoint
    }
    // 创建订单
    private val _createOrder = MediatorLiveData<Result<Any>>()
    val createOrder: LiveData<Result<Any>>
        get() = _createOrder

    /**
     * totalPoint is taken as a String; OrderConfirmActivity passes the digits it strips from its
     * total label and omits remarks, so remarks go through as null.
     */
    fun createOrder(addressId: String?, list: List<String>, totalPoint: String, remarks: String? = null) {
        val data = dataSource.createOrder(addressId, list, totalPoint, remarks)
        _createOrder.addSource(data, object : Observer<Result<Any>> {
            override fun onChanged(it: Result<Any>) {
                _createOrder.removeSource(data)
                _createOrder.value = it
            }
        })
    }

    // 积分规则
    private val _pointRule = MediatorLiveData<Result<String>>()
    val pointRule: LiveData<Result<String>>
        get() = _pointRule

    fun loadPointRule() {
        val data = dataSource.getPointRule()
        _pointRule.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(it: Result<String>) {
                _pointRule.removeSource(data)
                _pointRule.value = it
            }
        })
    }
}
