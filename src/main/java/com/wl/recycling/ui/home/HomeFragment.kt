/*
 * Shows a two-column grid of goods under a header of shortcut labels, plus a location label in
 * that header that is filled from a one-shot location request. onCreateView obtains the view
 * model. onViewCreated builds the adapter and header, requests the goods list and observes it,
 * then starts location. A successful goods reply arrives as a JSON string, which is parsed into
 * GoodsBean items and replaces the grid's data. The fragment owns a single location client: it is
 * replaced on each location request and stopped when the view is destroyed.
 */
package com.wl.recycling.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter
import com.valrizo.common.base.BaseFragment
import com.valrizo.common.bean.Result
import com.valrizo.common.util.Utils
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.XPopup
import com.wl.mall.GoodsDetailActivity
import com.wl.mall.MallViewModel
import com.wl.mall.bean.GoodsBean
import com.wl.mall.factory.ViewModelFactory
import com.wl.recycling.R
import com.wl.recycling.ui.MainActivity
import com.wl.recycling.ui.home.adapter.HomeAdapter
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

class HomeFragment : BaseFragment(),
    BaseQuickAdapter.OnItemClickListener, View.OnClickListener {

    private lateinit var viewModel: MallViewModel

    /**
     * Assigned in initViews; onItemClick and the location listener both read it, so neither may
     * run before initViews.
     */
    private lateinit var adapter: HomeAdapter

    /**
     * Holds at most one client at a time; it is null before the first request and after
     * onDestroyView.
     */
    private var locationClient: LocationClient? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the same view model and its LiveData are returned while the
        // fragment lives.
        viewModel = ViewModelProviders.of(this,
            ViewModelFactory()
        ).get(MallViewModel::class.java)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initLocationOption()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The client would keep delivering fixes to the listener, which writes into this view.
        locationClient?.stop()
        locationClient = null
    }

    private fun initViews() {
        adapter = HomeAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The header is inflated without a parent, and it becomes child 0 of headerLayout;
        // initHeaderView and the listener both look it up there.
        adapter.addHeaderView(layoutInflater.inflate(R.layout.app_recycler_header_home, null))
        adapter.setOnItemClickListener(this)

        // Must follow addHeaderView, because it reads headerLayout.getChildAt(0).
        initHeaderView()

        // Keeps the header shortcuts visible even while the goods list is empty.
        adapter.setHeaderAndEmpty(true)

        // The request is made before initEvent subscribes; LiveData hands its latest value to a
        // new active observer, so an early reply is still shown.
        viewModel.getGoodsList("", 1)
        initEvent()
    }

    private fun initEvent() {
        // Each Success replaces the whole grid and each Failure shows its message; any other
        // Result case, such as Error, does nothing here.
        viewModel.goodsList.observe(this, Observer { result ->
            when (result) {
                is Result.Success -> {
                    // The TypeToken keeps the element type, so Gson builds GoodsBean objects
                    // rather than generic maps.
                    val list = Gson().fromJson<List<GoodsBean>>(result.data,
                        object : TypeToken<List<GoodsBean>>() {}.type)
                    adapter.setNewData(list)
                }
                is Result.Failure -> {
                    toast(result.msg)
                }
            }
        })
    }

    private fun initHeaderView() {
        val headerView = adapter.headerLayout.getChildAt(0)
        headerView.findViewById<TextView>(R.id.tv_location).setOnClickListener(this)
        headerView.findViewById<TextView>(R.id.tv_item_01).setOnClickListener(this)
        headerView.findViewById<TextView>(R.id.tv_item_02).setOnClickListener(this)
        headerView.findViewById<TextView>(R.id.tv_item_03).setOnClickListener(this)
        headerView.findViewById<TextView>(R.id.tv_item_04).setOnClickListener(this)
        headerView.findViewById<TextView>(R.id.tv_more_01).setOnClickListener(this)
        headerView.findViewById<TextView>(R.id.tv_more_02).setOnClickListener(this)
        headerView.findViewById<CardView>(R.id.fl_layout).setOnClickListener(this)
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // The item comes from this fragment's adapter; item?.id puts a null extra when getItem has
        // no item for the position.
        val item = this.adapter.getItem(position)
        val i = Intent(context, GoodsDetailActivity::class.java)
        i.putExtra("goodId",item?.id)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(i)
    }

    /**
     * fl_layout, tv_item_01, tv_item_03 and tv_more_01 all show the placeholder dialog. Only
     * tv_item_04 checks login before routing. Ids not listed do nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.fl_layout -> {
                showDialog()
            }
            R.id.tv_item_01 -> {
                showDialog()
            }
            R.id.tv_item_02 -> {
                val intent = Intent(context, MainActivity::class.java)
                startActivity(intent)
            }
            R.id.tv_item_03 -> {
                showDialog()
            }
            R.id.tv_item_04 -> {
                // A logged-in user goes to the mall route; otherwise the login route opens
                // instead.
                if (Utils.isLogin()) {
                    ARouter.getInstance().build("/mall/main").navigation()
                } else {
                    ARouter.getInstance().build("/user/login").navigation()
                }
            }
            R.id.tv_location -> {
                // Re-runs the whole location setup; initLocationOption stops the old client first,
                // so only one client reports to the label.
                initLocationOption()
            }
            R.id.tv_more_01 -> {
                showDialog()
            }
            R.id.tv_more_02 -> {
                ARouter.getInstance().build("/mall/main").navigation()
            }
        }
    }

    /**
     * A confirm dialog whose confirm action is empty, so pressing it only closes the dialog.
     */
    private fun showDialog() {
        XPopup.Builder(context)
            .asConfirm("提示", "敬请期待！") {

            }
            .show()
    }

    private fun initLocationOption() {
        // Each call stops the previous client and builds a new client and listener. The
        // application context keeps the client from holding the activity.
        locationClient?.stop()
        locationClient = LocationClient(context?.applicationContext)
        //声明LocationClient类实例并配置定位参数
        val locationOption = LocationClientOption()
        val myLocationListener = MyLocationListener()
        //注册监听函数
        locationClient!!.registerLocationListener(myLocationListener)
        //设置定位模式：低功耗
        locationOption.locationMode = LocationClientOption.LocationMode.Battery_Saving

        //设置返回经纬度坐标类型，bd09ll：百度经纬度坐标
        locationOption.setCoorType("bd09ll")

        //设置发起定位请求的间隔，单位ms，0代表单次定位
        locationOption.setScanSpan(0)

        // The listener reads city and district, which the SDK fills only when address results are
        // requested.
        locationOption.setIsNeedAddress(true)

        //设置是否需要位置语义化结果
        locationOption.setIsNeedLocationDescribe(true)

        //设置是否需要设备方向结果
        locationOption.setNeedDeviceDirect(false)

        locationOption.setLocationNotify(true)

        locationOption.setIgnoreKillProcess(true)

        locationOption.setIsNeedLocationDescribe(true)

        //设置是否需要地点POI语义结果
        locationOption.setIsNeedLocationPoiList(true)

        locationOption.SetIgnoreCacheException(false)

        //设置是否使用gps
        locationOption.setOpenGps(false)

        //设置是否需要海拔高度信息
        locationOption.setIsNeedAltitude(false)

        //开启自动回调模式
        locationOption.setOpenAutoNotifyMode()

        locationOption.setOpenAutoNotifyMode(3000, 1, 1)

        //将配置好的LocationClientOption对象传递给LocationClient对象，获得定位权限后开启定位
        locationClient!!.setLocOption(locationOption)
        // The client starts only once permission is granted; if it is denied, the client stays
        // configured but never starts, and the label keeps its text.
        AndPermission.with(this)
            .runtime()
            .permission(
                Permission.Group.LOCATION
            )
            .onGranted {
                // Reads the field at grant time, so a grant that arrives after onDestroyView finds
                // null and starts nothing.
                locationClient?.start()
            }
            .start()
    }


    /**
     * An inner class, so each fix can reach the fragment's adapter and its header.
     */
    inner class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation) {
            //此处的BDLocation为定位结果信息类，通过它的各种get方法可获取定位相关的结果
            val latitude = location.latitude //获取纬度信息
            val longitude = location.longitude //获取经度信息
            val radius = location.radius //获取定位精度
            val coorType = location.coorType
            //获取经纬度坐标类型，以LocationClientOption中设置过的坐标类型为准
            val errorCode = location.locType
            // Relies on initViews having added the header before any fix arrives.
            val headerView = adapter.headerLayout.getChildAt(0)
            val locationView = headerView.findViewById<TextView>(R.id.tv_location)
            // A failed fix has no city; the label then keeps its text.
            if (location.city != null) locationView.text = location.city + location.district.orEmpty()
        }
    }

}
