/*
 * Lets the user pick, edit or delete a saved address while a map shows the device's current
 * position. onCreate gets the view model, and initViews wires the toolbar, two lists, the city
 * picker, the search box and the map, then starts Baidu location setup and the LiveData observers.
 * onResume asks the view model for the saved list, and the addressList observer parses the JSON
 * reply into Address rows. Tapping a row posts it on EventBus and closes the page; edit posts it
 * sticky and opens the editor; delete goes through the view model and then reloads. Location
 * callbacks move the map marker, and the shared isFirstLoc flag decides when a callback also
 * recenters the map.
 */
package com.valrizo.userlib.ui.address

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.KeyboardUtils
import com.valrizo.common.util.ToolbarHelper
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.Address
import com.valrizo.userlib.factory.ViewModelFactory
import com.valrizo.userlib.ui.address.adapter.AddressAdapter
import com.valrizo.userlib.ui.address.adapter.SearchAddressAdapter
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter.OnItemChildClickListener
import com.chad.library.adapter.base.BaseQuickAdapter.OnItemClickListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import kotlinx.android.synthetic.main.user_activity_search_address.*

import org.greenrobot.eventbus.EventBus

/**
 * = 地址查询页面 =
 *
 * 地址相关的两个页面：地址列表和地址查询/选择
 *
 *   地址列表：点击地址后返回所选地址
 *
 *
 */
@Route(path = "/user/address/search")
class SearchAddressActivity : BaseActivity(), TextWatcher, OnItemChildClickListener,
    OnItemClickListener {


    // 定位
    var isFirstLoc = true
    /**
     * Created in initLocationOption, started only after the location permission is granted, and
     * stopped in onDestroy; onCreate always reaches initLocationOption, so onDestroy finds it
     * initialized.
     */
    private lateinit var locationClient: LocationClient
    /**
     * Kept as a field so the same instance registered with locationClient can be unregistered in
     * onDestroy.
     */
    private lateinit var listener: MyLocationListener


    /**
     * Serves list loading, deletion and text search; its LiveData is observed in initData.
     */
    private lateinit var viewModel: AddressViewModel


    private lateinit var searchAddressAdapter: SearchAddressAdapter
    /**
     * Holds the saved addresses; both click handlers index its data by the clicked position.
     */
    private lateinit var adapter: AddressAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_search_address)
        // ViewModelProviders scoped to this activity returns the same instance across
        // configuration changes, so the observers reattach to existing data.
        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(AddressViewModel::class.java)
        initViews()
    }


    private fun initViews() {
        setSupportActionBar(id_toolbar)

        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "选择地址", id_toolbar)


        // Turns on the my-location layer so setMyLocationData calls from MyLocationListener are
        // drawn.
        mapView.showZoomControls(false)
        mapView.map.isMyLocationEnabled = true

        // 地址查询adapter
        searchAddressAdapter = SearchAddressAdapter()
        recyclerView2.layoutManager = LinearLayoutManager(this)
        recyclerView2.adapter = searchAddressAdapter
        searchAddressAdapter.setEmptyView(R.layout.lib_layout_empty_view, recyclerView2)
        // TODO searchAddressAdapter点击事件？TODO 列表点击后先更新mapView


        // 地址列表adapter
        adapter = AddressAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // The !! throws at startup if the divider drawable cannot be resolved.
        divider.setDrawable(
            ContextCompat.getDrawable(this, R.drawable.lib_shape_line_divider_transparent_1)!!
        )
        recyclerView.addItemDecoration(divider)
        recyclerView.adapter = adapter
        // The activity itself handles row taps (onItemClick) and edit/delete button taps
        // (onItemChildClick).
        adapter.onItemClickListener = this
        adapter.setOnItemChildClickListener(this)


        // 选择城市
        tv_city.setOnClickListener {
            // Request code 200 is matched in onActivityResult to read the chosen city.
            startActivityForResult(Intent(this, SelectCityActivity::class.java), 200)
        }


        // 隐藏软键盘
        KeyboardUtils.hideSoftInput(this)
        et_text.clearFocus()
        // Registered after clearFocus; from now on each edit triggers afterTextChanged and a
        // query. It is removed again in onDestroy.
        et_text.addTextChangedListener(this)


        // 定位按钮
        tv_location.setOnClickListener {
            // Does not request a fix itself; it re-arms the flag so the next periodic location
            // callback recenters the map and rewrites tv_address.
            isFirstLoc = true
        }


        // 新建地址按钮
        // 新建地址（跳到编辑页面）
        btn_add.setOnClickListener {
            // Unlike the tv_edit path, no address is posted to EventBus before the editor opens.
            val intent = Intent(this, EditAddressActivity::class.java)
            intent.putExtra("location", "1")
            startActivity(intent)
        }


        initLocationOption()

        // Observers are attached during onCreate, before onResume issues the first getAddressList
        // call, so that first reply is not missed.
        initData()
    }


    private fun initData() {
        // On success the JSON string is parsed into a list and shown; the empty view is set
        // afterwards, so an empty list shows the placeholder. On failure only a toast appears and
        // the old rows stay.
        viewModel.addressList.observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    // 转成Address列表
                    val list: List<Address> = Gson().fromJson(
                        it.data,
                        object : TypeToken<List<Address>>() {}.type
                    )
                    // Assumes Success data is a JSON string of an Address array.
                    adapter.setNewData(list)
                    adapter.setEmptyView(R.layout.lib_layout_empty_view, recyclerView)
                }
                is Result.Failure -> {
                    toast(it.msg)
                }
            }
        })

        // After a successful delete the whole list is fetched again, and the new rows arrive
        // through the addressList observer above.
        viewModel.deleteAddress.observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    toast("删除成功")
                    // 删除成功，刷新地址列表
                    viewModel.getAddressList()
                }
                is Result.Failure -> {
                    toast(it.msg)
                }
            }
        })
    }


    /**
     * 按钮事件（编辑和删除）
     *
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
        // Reads from the AddressAdapter field, not the adapter parameter.
        val item = this.adapter.data[position]
        when (view.id) {
            R.id.tv_edit -> {
                // 需要传入当前地址实体类
                EventBus.getDefault().postSticky(item)
                val intent = Intent(this, EditAddressActivity::class.java)
                intent.putExtra("location", "1")
                startActivity(intent)
            }
            R.id.tv_delete -> {
                // 删除地址
                viewModel.deleteAddress(item.id)
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The !! throws if the framework passes a null item; the home arrow closes the page.
        if (item!!.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }


    /**
     * 列表item点击事件
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        val item = this.adapter.data[position]
        // A plain, non-sticky post reaches only subscribers already registered, such as the screen
        // that opened this one, before finish returns to it.
        EventBus.getDefault().post(item)
        finish()
    }


    override fun onResume() {
        super.onResume()

        // Reloading on every resume, not only in onCreate, shows the changes made in
        // EditAddressActivity when the user comes back.
        viewModel.getAddressList()

        mapView.onResume()
    }


    override fun onPause() {
        super.onPause()

        mapView.onPause()
    }


    override fun onDestroy() {
        // Teardown order: stop the text listener, stop locating, unregister the listener, switch
        // off the location layer, then destroy the map view.
        super.onDestroy()

        // 移除查询地址输入框文本变化事件
        et_text.removeTextChangedListener(this)

        // 停止百度定位
        locationClient.stop()
        // 取消监听函数
        locationClient.unRegisterLocationListener(listener)

        // 关闭地图的定位图层
        mapView.map.isMyLocationEnabled = false

        // 注意在activity的onDestory中调用mapView.onDestory()销毁页面，否则会造成内存泄漏
        mapView.onDestroy()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            // The city is applied only when both request and result codes are 200 and data is
            // present; a cancelled picker leaves tv_city unchanged.
            requestCode == 200 && resultCode == 200 && data != null -> {
                val city = data.getStringExtra("city")
                tv_city.text = city
            }
        }
    }


    /**
     * = 百度定位 =
     */
    private fun initLocationOption() {
        //定位服务的客户端。宿主程序在客户端声明此类，并调用，目前只支持在主线程中启动
        locationClient = LocationClient(applicationContext)

        //声明LocationClient类实例并配置定位参数
        val option =
            LocationClientOption().apply {

                // 定位模式
                setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)

                // 可选，设置返回经纬度坐标类型，默认gcj02
                //gcj02：国测局坐标
                //bd09ll：百度经纬度坐标
                //bd09：百度墨卡托坐标
                //海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标
                coorType = "bd09ll"

                // 可选，设置发起定位请求的间隔，int类型，单位ms
                // 如果设置为0，则代表单次定位，即仅定位一次，默认为0
                // 如果设置非0，需设置1000ms以上才有效
                scanSpan = 1000

                // 可选，设置是否需要地址信息
                setIsNeedAddress(true)

                // 可选，设置是否需要位置描述信息
                setIsNeedLocationDescribe(true)

                // 可选，设置是否需要设备方向结果
                setNeedDeviceDirect(false)

                // 可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
                setLocationNotify(true)

                // 可选，定位SDK内部是一个service，并放到了独立进程。
                // 设置是否在stop的时候杀死这个进程，true表示不杀死
                setIgnoreKillProcess(true)

                // 可选，设置是否需要位置描述信息
                setIsNeedLocationDescribe(true)

                // 可选，设置是否需要POI结果，可以在BDLocation中获取周边POI信息，默认为不需要，即参数为false
                setIsNeedLocationPoiList(true)

                // 可选，设置是否收集Crash信息，默认收集，即参数为false
                SetIgnoreCacheException(false)

                // 可选，设置是否使用gps
                setOpenGps(true)

                // 可选，设置是否需要高度信息
                setIsNeedAltitude(false)

                // 设置打开自动回调位置模式
                setOpenAutoNotifyMode()

                // 设置自动回调位置模式的参数（时间间隔、距离、灵敏度）
                setOpenAutoNotifyMode(3000, 1, 1)

            }

        // 声明定位回调监听器
        listener =
            MyLocationListener()

        // 注册监听函数
        locationClient.registerLocationListener(listener)
        // Options are applied after registering the listener and before start; start runs only
        // inside the permission grant callback, so when permission is denied no fixes arrive and
        // the map stays unlocated.
        locationClient.setLocOption(option)


        // 申请定位权限
        AndPermission.with(this)
            .runtime()
            .permission(Permission.Group.LOCATION)
            .onGranted {
                // 权限申请成功回调。
                // 开启定位
                locationClient.start()
            }
            .start()
    }


    /**
     * 实现定位回调
     */
    inner class MyLocationListener : BDAbstractLocationListener() {
        /**
         * Called again and again (scanSpan 1000 ms plus auto-notify mode), so each call must be
         * cheap: it always moves the marker, but recenters only when isFirstLoc is set.
         */
        override fun onReceiveLocation(location: BDLocation) {
            //此处的BDLocation为定位结果信息类，通过它的各种get方法可获取定位相关的全部结果
            //以下只列举部分获取经纬度相关（常用）的结果信息
            //更多结果信息获取说明，请参照类参考中BDLocation类中的说明

            //获取纬度信息
            val latitude = location.latitude
            //获取经度信息
            val longitude = location.longitude
            //获取定位精度，默认值为0.0f
            val radius = location.radius
            //获取经纬度坐标类型，以LocationClientOption中设置过的坐标类型为准
            val coorType = location.coorType
            //获取定位类型、定位错误返回码，具体信息可参照类参考中BDLocation类中的说明
            val errorCode = location.locType

            // map view 销毁后不在处理新接收的位置
            if (mapView == null) return

            // 设置定位数据
            val locData = MyLocationData.Builder()
                .accuracy(location.radius)
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(location.direction)
                .latitude(location.latitude)
                .longitude(location.longitude)
                .build()
            // The marker uses the reported radius as accuracy and direction as heading, in the
            // bd09ll coordinates set in the options.
            mapView.map.setMyLocationData(locData)

            // 首次定位时，将地图位置移动到当前位置
            if (isFirstLoc) {
                // Cleared before animating, so later callbacks only move the marker until
                // tv_location sets the flag again.
                isFirstLoc = false
                val ll = LatLng(location.latitude, location.longitude)
                // 当前地址
                tv_address.text = location.addrStr
                // 设置缩放级别
                val builder =
                    MapStatus.Builder().apply {
                        target(ll)
                        // Zoom level 18 is applied together with the target in one MapStatus, so
                        // the map pans and zooms in a single animation.
                        zoom(18f)
                    }
                mapView.map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
            }


        }

    }


    /**
     * = 地址查询 =
     *
     * 地址查询相关方法
     */
    override fun afterTextChanged(s: Editable?) {
        // Reads et_text instead of s and passes 0 as the second argument; one query runs per
        // keystroke, so typing three characters sends three requests.
        viewModel.getAddressList(et_text.text.toString(), 0)
    }


    /**
     * Left empty; only afterTextChanged is used from the TextWatcher interface.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }


    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }


}
