/*
 * Runs a map screen where a logged-in user picks an address, places an order, and then follows
 * that order's state and rider position. Two timers drive the map. The location client reports the
 * device position every 5000 ms. The handler runnable asks the view model for the rider position
 * every 5000 ms while an order is active. Each request is paired with a LiveData observer in
 * initData, and the observers switch the screen between the order form (tl_layout) and the state
 * panel (cl_state). The current order is reloaded on each resume and whenever a sticky "refresh"
 * string arrives on the EventBus.
 */
package com.wl.recycling.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.alibaba.android.arouter.launcher.ARouter
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.cache.ACache
import com.valrizo.common.util.SPUtils
import com.valrizo.common.util.Utils
import com.valrizo.userlib.bean.Address
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.DistanceUtil
import com.baidu.techain.ac.TH
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.enums.PopupPosition
import com.lxj.xpopup.impl.LoadingPopupView
import com.orhanobut.logger.Logger
import com.wl.recycling.R
import com.wl.recycling.bean.OrderInfo
import com.wl.recycling.factory.ViewModelFactory
import com.valrizo.userlib.ui.setting.SettingActivity
import com.wl.recycling.ui.order.MyOrderActivity
import com.wl.recycling.ui.widget.StateView
import com.wl.recycling.ui.widget.UserCenterDrawerView
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class MainActivity : BaseActivity(), View.OnClickListener {
    private lateinit var viewModel: MainViewModel

    /**
     * Created in initLocationOption, started only after location permission is granted, and
     * stopped in onDestroy.
     */
    private lateinit var locationClient: LocationClient
    /**
     * Kept as a field so onDestroy can unregister the same listener instance that was registered.
     */
    private lateinit var listener: MyLocationListener

    // 是否是首次定位
    var isFirstLoc = true
    /**
     * Built in initViews before initData runs, because initData may call show() at once; dismissed
     * by the createOrder, cancelOrder and currOrder observers but not by the rider or registration
     * observers.
     */
    private lateinit var loading: LoadingPopupView

    /**
     * Created during activity construction on the main thread, so the polling runnable and its
     * view model call run on the main looper.
     */
    private var handler: Handler = Handler()
    /**
     * Polls the rider position every 5000 ms by reposting itself. Each active order load restarts
     * it; it stops only through removeCallbacks on cancel, on an order that is missing or no longer
     * active, or in onDestroy.
     */
    private var runnable = object : Runnable {
        override fun run() {
            viewModel.getRiderLocation(riderId)
             handler.postDelayed(this, 5000)
        }
    }

    /**
     * Copied from an active order in initOrder and used as the destination marker position.
     */
    private var addrLatitude: Double = 0.0
    private var addrLongitude: Double = 0.0
    /**
     * Built once and reused for the rider and destination markers on every poll.
     */
    private val bdMyLocation = BitmapDescriptorFactory.fromResource(R.drawable.ic_rider)
    private val bdEnd = BitmapDescriptorFactory.fromResource(R.drawable.icon_end)

    /**
     * Set when an order is created and cleared on cancel; it is also cached under
     * "currentOrderId".
     */
    private var orderId: String = ""
    /**
     * Passed to getRiderLocation on every poll; it is replaced each time an active order is
     * loaded.
     */
    private var riderId: String = ""
    /**
     * Empty until an Address event arrives, and btn_order refuses to order while it is empty.
     */
    private var addressId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // ViewModelProviders hands back the same MainViewModel for this activity across
        // configuration changes, creating it through ViewModelFactory only the first time.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(MainViewModel::class.java)

        findViewById<StateView>(R.id.cl_state).setViewModel(viewModel)


        initViews()
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.iv_info).setOnClickListener(this)
        findViewById<EditText>(R.id.et_address).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<EditText>(R.id.et_address_detail).setOnClickListener(this)
        findViewById<EditText>(R.id.et_name).setOnClickListener(this)
        findViewById<EditText>(R.id.et_phone).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btn_order).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_setting).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_order).setOnClickListener(this)

        // Zoom is driven by getLevel on each rider poll, so the built-in zoom buttons are hidden.
        findViewById<MapView>(R.id.bmapView).showZoomControls(false)
        findViewById<MapView>(R.id.bmapView).map.isMyLocationEnabled = true

        initLocationOption()

        loading = XPopup.Builder(this).asLoading()

        initData()
    }

    private fun initData() {
        if (Utils.isLogin()) {
            loading.show()
            viewModel.getCurrOrder()
        }

        // Each observer below is bound to this activity's lifecycle, so results are delivered only
        // while it is started.
        viewModel.createOrder.observe(this, Observer { result ->
            loading.dismiss()

            if (result is Result.Success) {
                orderId = result.data
                toast("下单成功")
                // The new id is cached so it is still available outside this activity instance;
                // initOrder removes it when the order reaches state 60.
                ACache.get(this).put("currentOrderId", orderId)
                findViewById<TableLayout>(R.id.tl_layout).visibility = View.GONE
                findViewById<StateView>(R.id.cl_state).visibility = View.VISIBLE
                findViewById<StateView>(R.id.cl_state).setOrderId(result.data)
                findViewById<StateView>(R.id.cl_state).setState(1)
            } else if (result is Result.Failure) {
                toast(result.msg)
            }
        })

        viewModel.cancelOrder.observe(this, Observer { result ->
            loading.dismiss()
            if (result is Result.Success) {
                toast("订单已取消")
                // Clearing riderId and the address together with removing the runnable means no
                // further polls run and no later rider result is drawn.
                orderId = ""
                riderId = ""
                addrLatitude = 0.0
                addrLongitude = 0.0
                handler.removeCallbacks(runnable)
                findViewById<TableLayout>(R.id.tl_layout).visibility = View.VISIBLE
                findViewById<StateView>(R.id.cl_state).visibility = View.GONE
            } else if (result is Result.Failure) {
                toast(result.msg)
            }
        })

        viewModel.currOrder.observe(this, Observer { result ->
            loading.dismiss()
            if (result is Result.Success) {
                // result.data is a JSON string of the order; it is parsed here instead of in the
                // view model.
                val orderInfo = Gson().fromJson(result.data, OrderInfo::class.java)
                // A missing order or one without an id is treated as no current order, so rider
                // polling stops and the order form is shown.
                if (orderInfo == null || TextUtils.isEmpty(orderInfo.id)) {
                    addrLatitude = 0.0
                    addrLongitude = 0.0
                    handler.removeCallbacks(runnable)
                    findViewById<TableLayout>(R.id.tl_layout).visibility = View.VISIBLE
                    findViewById<StateView>(R.id.cl_state).visibility = View.GONE
                } else {
                    initOrder(orderInfo)
                }
            } else if (result is Result.Failure) {
                // A failed lookup shows the form and a message but does not touch the polling
                // runnable.
                findViewById<StateView>(R.id.cl_state).visibility = View.GONE
                findViewById<TableLayout>(R.id.tl_layout).visibility = View.VISIBLE
                toast(result.msg)
            }
        })

        viewModel.registrationId.observe(this, Observer {
            if (it is Result.Success) {
                Logger.d("推送id更新成功！")
            } else if (it is Result.Failure) {
                toast(it.msg)
            }
        })

        viewModel.riderLocation.observe(this, Observer {result ->
            if (result is Result.Success) {
                // optDouble yields NaN for a missing key, so an incomplete rider reply still
                // produces a LatLng instead of throwing.
                val json = JSONObject(result.data)
                val point = LatLng(json.optDouble("locLatitude"), json.optDouble("locLongitude"))

                // 0.0 for both coordinates means no order address is known; cancel and an ended or
                // missing order reset them to it. Until an active order sets them, rider positions
                // are fetched but nothing is drawn.
                if (addrLatitude != 0.0 && addrLongitude != 0.0) {
                    val endPoint = LatLng(addrLatitude, addrLongitude)

                    // The markers of the previous poll are cleared before this poll's are drawn.
                    findViewById<MapView>(R.id.bmapView).map.clear()
                    val optionMyLocation = MarkerOptions().position(point).icon(bdMyLocation)
                    val optionEnd = MarkerOptions().position(endPoint).icon(bdEnd)
                    findViewById<MapView>(R.id.bmapView).map.addOverlay(optionMyLocation)
                    findViewById<MapView>(R.id.bmapView).map.addOverlay(optionEnd)

                    // Only the zoom is changed here, not the map centre; the level comes from the
                    // straight-line distance in metres between the two points.
                    findViewById<MapView>(R.id.bmapView).map.setMapStatus(
                        MapStatusUpdateFactory.newMapStatus(
                            MapStatus.Builder().zoom(getLevel(DistanceUtil.getDistance(endPoint, point))).build()
                        )
                    )
                }
            } else if (result is Result.Failure) {
                toast(result.msg)
            }
        })
    }

    // Picks the map zoom level from the distance in metres between rider and address
    private fun getLevel(distance: Double): Float {
        // For example, a distance of 150 m first passes at 200 (index 4), so the level is 23 - 4 =
        // 19. A distance of exactly 100 m also gives 19, because the test is strictly greater.
        // Distances of 2,000,000 m or more fall through to 0.
        val thresholds = arrayOf(10,20,50,100,200,500,1000,2000,5000,10000,20000,25000,50000,100000,200000,500000,1000000,2000000)
        thresholds.forEachIndexed { index, threshold ->
            if (threshold - distance > 0) {
                return 23F - index
            }
        }
        return 0F
    }

    private fun initOrder(orderInfo: OrderInfo?) {
        orderInfo?.let {
            // States 0 to 50 count as an active order: show its state panel and (re)start polling
            // the rider. 60 stops polling, clears the cached order id and returns to the order
            // form. Any other state only stops polling and leaves the views as they are.
            when (it.tradeStateInt) {
                0, 10, 20, 30, 40, 50 -> {
                    findViewById<TableLayout>(R.id.tl_layout).visibility = View.GONE
                    findViewById<StateView>(R.id.cl_state).visibility = View.VISIBLE
                    findViewById<StateView>(R.id.cl_state).setOrderInfo(it)
                    addrLatitude = it.addrLatitude
                    addrLongitude = it.addrLongitude
                    riderId = it.riderId
                    // Removing before reposting keeps a single polling chain when the current
                    // order is reloaded while already active. The delay of 0 makes the first poll
                    // run on the next main-loop pass instead of after 5000 ms.
                    handler.removeCallbacks(runnable)
                    handler.postDelayed(runnable, 0)
                }
                60 -> {
                    addrLatitude = 0.0
                    addrLongitude = 0.0
                    handler.removeCallbacks(runnable)
                    ACache.get(this).remove("currentOrderId")
                    findViewById<TableLayout>(R.id.tl_layout).visibility = View.VISIBLE
                    findViewById<StateView>(R.id.cl_state).visibility = View.GONE
                }
                else -> {
                    handler.removeCallbacks(runnable)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(address: Address) {
        // City and district names are joined with no separator.
        findViewById<EditText>(R.id.et_address).setText(address.cityName + address.distName)
        findViewById<EditText>(R.id.et_address_detail).setText(address.detailArea)
        findViewById<EditText>(R.id.et_name).setText(address.contactName)
        findViewById<EditText>(R.id.et_phone).setText(address.phoneNumber)
        // This id, not the text in the fields, is what btn_order sends to createOrder.
        addressId = address.id
    }

    /**
     * Being sticky, a "refresh" posted before this activity registered in onStart is still
     * delivered on registration. Any other string is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 1)
    fun onRefreshOrderState(text: String) {
        if ("refresh" == text) {
            viewModel.getCurrOrder()
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs on each return to the foreground but unregistering happens only in
        // onDestroy, so the check prevents a second registration.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        if (Utils.isLogin()) {
            TH.tinvoke(100019, "setPushActive", object : com.baidu.techain.ac.Callback() {
                override fun onError(vararg args: Any?): Any? {
                    println("setPushActive onError:${args[0]}")
                    return null
                }

                override fun onEnd(vararg args: Any?): Any? {
                    println("setPushActive onEnd:${args[0]}")
                    return null
                }
            }, arrayOfNulls<Class<*>>(1).apply { fill(java.lang.Boolean.TYPE) }, true)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // These four fields act as buttons that open the address search route; their text is
            // filled by onEvent, not typed.
            R.id.et_address, R.id.et_address_detail, R.id.et_name, R.id.et_phone -> {
                ARouter.getInstance().build("/user/address/search").navigation()
            }
            R.id.btn_order -> {
                // The location text placed in et_address by the first fix does not set addressId,
                // so an address still has to be chosen.
                if (addressId.isEmpty()) {
                    toast("请您选择下单地址")
                    return
                }

                loading.show()
                viewModel.createOrder(addressId)
            }
            R.id.iv_info -> {
                XPopup.Builder(this)
                    .popupPosition(PopupPosition.Left)
                    .hasStatusBarShadow(false) //是否显示状态栏阴影
                    .asCustom(UserCenterDrawerView(this))
                    .show()
            }
            R.id.iv_back -> finish()
            R.id.iv_setting -> {
                val intent = Intent(this, SettingActivity::class.java)
                startActivity(intent)
            }
            R.id.tv_order -> {
                // When not logged in, tapping the order list does nothing.
                if (Utils.isLogin()) {
                    val intent = Intent(this, MyOrderActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, logged in or not, so returning from another screen refreshes the
        // order state and polling. On first launch while logged in it follows the call made in
        // initData.
        viewModel.getCurrOrder()
        // MapView must receive the activity's resume, pause and destroy calls, which onResume,
        // onPause and onDestroy forward.
        findViewById<MapView>(R.id.bmapView).onResume()

        if (Utils.isLogin()) {
            TH.tinvoke(100019, "setPushActive", object : com.baidu.techain.ac.Callback() {
                override fun onError(vararg args: Any?): Any? {
                    println("setPushActive onError:${args[0]}")
                    return null
                }

                override fun onEnd(vararg args: Any?): Any? {
                    println("setPushActive onEnd:${args[0]}")
                    return null
                }
            }, arrayOfNulls<Class<*>>(1).apply { fill(java.lang.Boolean.TYPE) }, true)

            // The stored push id is sent on each resume while logged in, and only when it is not
            // empty.
            val pushId: String = SPUtils.getInstance().getString("pushId")
            if (!TextUtils.isEmpty(pushId)) {
                viewModel.updateRegistrationId(pushId)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.bmapView).onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)

        // Stopping the client before unregistering ends location callbacks before the map view is
        // destroyed below.
        locationClient.stop()
        locationClient.unRegisterLocationListener(listener)

        findViewById<MapView>(R.id.bmapView).map.isMyLocationEnabled = false
        // Without this the runnable would keep reposting itself and polling after the activity is
        // gone.
        handler.removeCallbacks(runnable)
        findViewById<MapView>(R.id.bmapView).onDestroy()
    }

    private fun initLocationOption() {
        locationClient = LocationClient(applicationContext)
        val locationOption = LocationClientOption()
        listener = MyLocationListener()
        // 注册监听函数
        locationClient.registerLocationListener(listener)
        locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
        // bd09ll is the Baidu latitude/longitude coordinate system, matching the coordinates the
        // map's LatLng values use.
        locationOption.setCoorType("bd09ll")
        // A new location is requested every 5000 ms, and each one updates the my-location dot
        // through MyLocationListener.
        locationOption.setScanSpan(5000)
        locationOption.setIsNeedAddress(true)
        locationOption.setIsNeedLocationDescribe(true)
        locationOption.setNeedDeviceDirect(false)
        locationOption.setLocationNotify(true)
        locationOption.setIgnoreKillProcess(true)
        locationOption.setIsNeedLocationDescribe(true)
        locationOption.setIsNeedLocationPoiList(true)
        locationOption.SetIgnoreCacheException(false)
        locationOption.setOpenGps(true)
        locationOption.setIsNeedAltitude(false)
        locationOption.setOpenAutoNotifyMode()
        locationClient.setLocOption(locationOption)

        // If location permission is denied, the client is never started, so no fix arrives and
        // isFirstLoc stays true.
        AndPermission.with(this)
            .runtime()
            .permission(Permission.Group.LOCATION)
            .onGranted(
                object : Action<List<String>> {
                    override fun onAction(permissions: List<String>?) {
                        locationClient.start()
                    }
                }
            )
            .start()
    }

    /**
     * Inner class so it can reach the activity's views and isFirstLoc.
     */
    inner class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation) {
            val locType = location.locType

            // Guards against callbacks arriving when the layout has no map view to update.
            if (findViewById<MapView>(R.id.bmapView) == null) return

            val locData = MyLocationData.Builder().accuracy(location.radius)
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(location.direction).latitude(location.latitude)
                .longitude(location.longitude).build()

            // Every fix moves the my-location dot, which works because initViews enabled it on the
            // map.
            findViewById<MapView>(R.id.bmapView).map.setMyLocationData(locData)

            // 第一次定位时，将地图位置移动到当前位置
            if (isFirstLoc) {
                // Cleared before moving the camera, so only the first fix recentres the map and
                // overwrites et_address; later fixes just move the dot.
                isFirstLoc = false
                val ll = LatLng(location.latitude, location.longitude)

                findViewById<EditText>(R.id.et_address).setText(location.addrStr)

                val builder = MapStatus.Builder()
                builder.target(ll).zoom(18.0f)
                findViewById<MapView>(R.id.bmapView).map.animateMapStatus(
                    MapStatusUpdateFactory.newMapStatus(
                        builder.build()
                    )
                )
            }
        }
    }
}
