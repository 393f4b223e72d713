/*
 * Shows a home screen of image shortcuts and uses a one-shot location fix to look up and display
 * the nearest equipment. onCreateView obtains MainViewModel. onViewCreated wires the click
 * listeners and observes nearbyEquipment, then configures the location client and asks for
 * permission. When a fix with a non-empty city arrives, the listener shows the city and calls
 * getNearbyEquipment with the fix's coordinates. The observer then fills the location,
 * device-number and distance labels from the JSON reply. The client is held in a field and stopped
 * in onDestroyView.
 */
package com.wl.recycling.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.alibaba.android.arouter.launcher.ARouter
import com.valrizo.common.base.BaseFragment
import com.valrizo.common.bean.Result
import com.valrizo.common.widget.DrawableTextView
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.wl.recycling.R
import com.wl.recycling.bean.NearbyEquipment
import com.wl.recycling.factory.ViewModelFactory
import com.wl.recycling.ui.MainActivity
import com.wl.recycling.ui.MainViewModel
import com.wl.recycling.ui.notice.NoticeActivity
import com.wl.recycling.ui.widget.ImageAttentionView
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

class HomeFragment2 : BaseFragment(), View.OnClickListener {

    private lateinit var viewModel: MainViewModel

    /**
     * Set by initLocationOption and cleared in onDestroyView; nullable so that teardown can stop
     * it without checks.
     */
    private var locationClient: LocationClient? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so nearbyEquipment survives as long as the fragment does.
        viewModel = ViewModelProviders.of(this,
            ViewModelFactory()
        ).get(MainViewModel::class.java)
        return inflater.inflate(R.layout.fragment_home2, container, false)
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
        requireView().findViewById<ImageView>(R.id.iv_mall).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_visit).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_quick_search).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_msg).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_quick_search).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_attention).setOnClickListener(this)

        // Observed with viewLifecycleOwner, so replies stop arriving once the view is destroyed
        // and requireView is not reached without a view. Error and Failure leave the labels
        // unchanged.
        viewModel.nearbyEquipment.observe(viewLifecycleOwner, Observer {
            when (it) {
                is Result.Success -> {
                    // Gson returns null for null input, and the null check then skips every label
                    // update.
                    val equipment = Gson().fromJson(it.data, NearbyEquipment::class.java)
                    if (equipment != null) {
                        // City and district names are joined with no separator between them.
                        requireView().findViewById<TextView>(R.id.tv_location2).text =
                            equipment.cityName + equipment.distName
                        requireView().findViewById<TextView>(R.id.tv_device_num).text =
                            "设备编号：" + equipment.code
                        // toInt truncates the distance, so 152.8 is shown as 152.
                        requireView().findViewById<TextView>(R.id.tv_distance).text =
                            String.format("约%d米", equipment.distance.toInt())
                    }
                }
                is Result.Error -> {

                }
                is Result.Failure -> {

                }
            }
        })
    }

    override fun onClick(v: View?) {
        // A null view matches no branch, so nothing happens.
        when (v?.id) {
            R.id.iv_mall -> {
                ARouter.getInstance().build("/mall/main")
                    .navigation()
            }
            R.id.iv_visit -> {
                val intent = Intent(context, MainActivity::class.java)
                startActivity(intent)
            }
            R.id.iv_quick_search -> {
                ARouter.getInstance().build("/app/order/mine")
                    .navigation()
            }
            R.id.iv_msg -> {
                val intent = Intent(context, NoticeActivity::class.java)
                startActivity(intent)
            }
            R.id.iv_quick_search -> {
                ARouter.getInstance().build("/app/order/mine")
                    .withInt("currentPage",1)
                    .navigation()
            }
            R.id.iv_attention -> {
                // Opens the custom image popup; context!! requires the fragment to be attached,
                // which holds while its views are receiving clicks.
                XPopup.Builder(context).asCustom(ImageAttentionView(context!!)).show()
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

    /**
     * Called only from onViewCreated, so there is one client per view; onDestroyView stops it. The
     * application context keeps the client from holding the activity.
     */
    private fun initLocationOption() {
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

        // The city tested in the listener is filled only when address results are requested.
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
        // Location starts only after the permission group is granted; if it is denied, no fix
        // arrives and no equipment lookup is made.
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
     * An inner class, so each fix can use the fragment's view and view model.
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
            val city: String? = location.city
            // Fixes with no city, such as failed ones, neither touch the label nor trigger a
            // lookup.
            if (!city.isNullOrEmpty()) {
                // requireView needs the view to exist; stopping the client in onDestroyView ends
                // delivery along with the view.
                requireView().findViewById<DrawableTextView>(R.id.tv_location).text = location.city
                // The coordinates are in the bd09ll type set above, and the reply arrives through
                // the nearbyEquipment observer.
                viewModel.getNearbyEquipment(location.latitude,location.longitude)
            }
        }
    }
}
