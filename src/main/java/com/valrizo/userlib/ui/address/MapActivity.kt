/*
 * Shows a Baidu map with a fixed center point and lists the nearby places around the point under
 * it. On creation it asks for location permissions and starts a LocationClient. The first fix
 * marks the user on the map, stops the client, centers and zooms there, then reverse-geocodes that
 * point. Each finger lift on the map reverse-geocodes the point under the stored center pixel
 * instead. Both paths share curLatLng and geoCoder, and each geocode result replaces the adapter's
 * rows. Tapping a row posts its PoiDetail on the default EventBus and closes the screen.
 */
package com.valrizo.userlib.ui.address

import android.Manifest
import android.graphics.Point
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.util.ToolbarHelper
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.PoiDetail
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.orhanobut.logger.Logger
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.user_activity_map.*
import org.greenrobot.eventbus.EventBus

class MapActivity : BaseActivity() {
    private lateinit var adapter: BaseQuickAdapter<PoiDetail, BaseViewHolder>
    /**
     * Last point sent for reverse geocoding, set either from the center pixel after a touch or
     * from a location fix.
     */
    private var curLatLng: LatLng? = null
    /**
     * Screen pixel of the map's target, read once during setup; the touch handler does nothing
     * while it is null.
     */
    private var centerPoint: Point? = null
    private var geoCoder: GeoCoder? = null
    private lateinit var locationClient: LocationClient
    private lateinit var listener: MyLocationListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_map)
        initViews()
    }

    private fun initViews() {
        val toolbar: Toolbar = findViewById(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "选择城市", toolbar)

        // The result listener is attached before any reverseGeoCode call, because requests start
        // only after touches or location fixes.
        geoCoder = GeoCoder.newInstance()
        geoCoder?.setOnGetGeoCodeResultListener(initGeoCoderResult())

        mapView.showZoomControls(false)
        // Read only here, so every later touch converts this same pixel even if the map's target
        // screen changes afterwards.
        centerPoint = mapView.map.mapStatus.targetScreen

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = initAdapter()
        // Must follow the adapter assignment made inside initAdapter on the line above, because
        // the lateinit field is read here.
        adapter.onItemClickListener = initItemClick()

        mapView.map.setOnMapTouchListener(initTouchListener())

        // The listener stops the client after each fix, so every tap produces one new fix,
        // recenters the map and refreshes the list. locationClient is assigned in
        // initLocationOption below, before any tap can arrive.
        iv_location.setOnClickListener {
            locationClient.start()
        }

        initLocationOption()
    }

    private fun initAdapter(): BaseQuickAdapter<PoiDetail, BaseViewHolder> {
        adapter = object : BaseQuickAdapter<PoiDetail, BaseViewHolder>(android.R.layout.simple_list_item_1) {
            override fun convert(helper: BaseViewHolder?, item: PoiDetail?) {
                helper?.setText(android.R.id.text1, "[位置] " + item?.poiInfo?.address)
            }
        }
        return adapter
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Forwards the activity lifecycle so the map view pauses and resumes with the screen.
        mapView.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        geoCoder?.destroy()
        // A fix may not have come yet, so the client may still be locating.
        locationClient.stop()
        // The listener is an inner class holding the activity, and unregistering it keeps it from
        // being called after destruction.
        locationClient.unRegisterLocationListener(listener)
    }

    private fun initLocationOption() {
        //声明LocationClient类
        locationClient = LocationClient(applicationContext)
        //配置定位SDK参数
        val option = LocationClientOption()

        //声明定位回调监听器
        listener = MyLocationListener()
        //注册监听函数
        locationClient.registerLocationListener(listener)

        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)//设置定位模式为高精度
        // The fix's latitude and longitude go straight into MyLocationData and LatLng without
        // conversion, so they are requested in the coordinate type the map uses here.
        option.setCoorType("bd09ll")//设置返回的定位结果坐标系为bd09ll

        //设置发起连续定位请求的间隔为5000ms
        option.setScanSpan(5000)
        option.setIsNeedAddress(true)//设置是否需要地址信息
        option.setIsNeedLocationDescribe(true)//设置是否需要地址描述
        option.setNeedDeviceDirect(false) //设置是否需要设备方向结果
        //设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setLocationNotify(true)
        option.setIgnoreKillProcess(true)
        //设置是否在stop的时候杀死定位SDK所在的进程
        option.setIsNeedLocationDescribe(true)//设置是否需要地址描述
        option.setIsNeedLocationPoiList(true)//设置是否需要周边POI列表
        option.SetIgnoreCacheException(false)//设置是否收集CRASH信息
        option.setOpenGps(true)//设置是否开启Gps定位
        option.setIsNeedAltitude(false)//设置定位时是否需要海拔信息
        option.setOpenAutoNotifyMode()
        // Every option is set before this assignment, so the client has the full configuration
        // before its first start.
        locationClient.locOption = option//需将配置好的LocationClientOption对象，通过setLocOption方法传递给LocationClient对象使用

        // The client starts automatically only in onGranted. On denial the call only logs, and the
        // list stays empty until the user moves the map or taps the location button.
        AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .onGranted { locationClient.start() }
                .onDenied { Logger.d("没有权限") }
                .start()
    }

    private fun initTouchListener(): BaiduMap.OnMapTouchListener {
        return object : BaiduMap.OnMapTouchListener {
            override fun onTouch(event: MotionEvent) {
                // Only the finger lift triggers a request, so a drag sends one request rather than
                // one per move event. The map point is read at the moment of lift.
                if (event.action == MotionEvent.ACTION_UP) {
                    if (centerPoint == null) {
                        return
                    }
                    // Converts the fixed center pixel to the geographic point currently drawn
                    // under it, so the list follows whatever the user dragged under the center.
                    curLatLng = mapView.map.projection.fromScreenLocation(centerPoint)
                    // Searches within a 500 m radius of the point. The answer arrives
                    // asynchronously in onGetReverseGeoCodeResult.
                    geoCoder?.reverseGeoCode(ReverseGeoCodeOption()
                            .location(curLatLng)
                            .newVersion(1)
                            .radius(500))
                }

            }
        }
    }

    private fun initGeoCoderResult(): OnGetGeoCoderResultListener {
        return object : OnGetGeoCoderResultListener {
            /**
             * This class makes only reverse requests, so forward results are ignored.
             */
            override fun onGetGeoCodeResult(result: GeoCodeResult?) {}

            override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
                // A null or failed result leaves the current rows untouched.
                if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                    val list = arrayListOf<PoiDetail>()
                    // Each PoiInfo gets the province and district of the searched point written
                    // into it, and every row gets the same adcode. For example, three returned
                    // places give three rows with identical adCode. setNewData replaces the whole
                    // list, so an empty poiList clears it.
                    result.poiList.forEach {
                        it.province = result.addressDetail.province
                        it.area = result.addressDetail.district

                        val item = PoiDetail()
                        item.poiInfo = it
                        item.adCode = result.adcode.toString()
                        list.add(item)
                    }
                    adapter.setNewData(list)
                }
            }
        }
    }

    private fun initItemClick(): BaseQuickAdapter.OnItemClickListener {
        return object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(baseQuickAdapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {
                // Posts the row's PoiDetail to whatever subscribers receive that type, then closes
                // at once.
                val poi = adapter.getItem(position)
                EventBus.getDefault().post(poi)
                finish()
            }
        }
    }

    /**
     * Inner so the callback can reach mapView, locationClient, geoCoder and curLatLng of this
     * activity.
     */
    inner class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation) {
            //BDLocation为定位结果信息类，通过它的各种get方法可获取定位相关的结果
            //以下只列举部分获取经纬度相关（常用）的结果信息

            val latitude = location.latitude    //获取纬度信息
            val longitude = location.longitude    //获取经度信息
            val radius = location.radius    //获取定位精度

            val coorType = location.coorType
            //获取经纬度坐标类型，以LocationClientOption.setCoorType中设置的为准

            val errorCode = location.locType
            //获取定位类型、定位错误返回码
            if (findViewById<MapView>(R.id.mapView) == null) return

            // 构造定位数据
            val locData = MyLocationData.Builder().accuracy(location.radius)
                    .direction(location.direction) // 设置方向信息，顺时针0-360
                    .latitude(location.latitude).longitude(location.longitude).build()
            // 设置定位数据
            mapView.map.setMyLocationData(locData)
            // Stopping after the first fix makes the 5000 ms continuous scan deliver one update
            // per start.
            locationClient.stop()
            val builder = MapStatus.Builder()
            curLatLng = LatLng(latitude, longitude)
            // Zoom 19 centers the camera closely on the user's position.
            builder.target(curLatLng).zoom(19f)
            mapView.map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
            // Uses the same request as the touch handler, so the list shows places around the
            // user's own position.
            geoCoder?.reverseGeoCode(ReverseGeoCodeOption()
                    .location(curLatLng)
                    .newVersion(1)
                    .radius(500))
        }
    }
}
