/*
 * Collects an address with a contact name and phone, then submits it as one AddressEdit through
 * AddressViewModel.updateAddress. The shared addressEdit object can be filled from three sources:
 * a sticky Address event for an existing record, a Baidu location fix when started with a
 * "location" extra, or a PoiDetail event. A non-empty id in addressEdit marks edit mode. It
 * decides both whether location fixes are applied and which success toast is shown. EventBus
 * registration starts in onStart and lasts until onDestroy, so events still arrive while
 * MapActivity covers this screen.
 */
package com.valrizo.userlib.ui.address

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.RegexUtils
import com.valrizo.common.util.ToolbarHelper
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.Address
import com.valrizo.userlib.bean.AddressEdit
import com.valrizo.userlib.bean.PoiDetail
import com.valrizo.userlib.factory.ViewModelFactory
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.google.gson.Gson
import com.orhanobut.logger.Logger

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EditAddressActivity : BaseActivity() {
    private lateinit var viewModel: AddressViewModel
    /**
     * Starts with no id, which means a new address. initLocationData replaces it entirely, while
     * the location listener and the POI handler change single fields. The confirm button sends
     * whatever it holds at that moment.
     */
    private var addressEdit = AddressEdit()

    /**
     * Each location fix overwrites the area text plus the type, area names, codes and coordinates
     * in addressEdit, unless an Address is being edited. Contact fields and the detail area are left
     * alone.
     */
    var listener = object : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            // This only skips a fix when an Address has already arrived and set the id by the time
            // the fix is delivered.
            if (!addressEdit.id.isNullOrEmpty()) return
            Logger.d(location?.getAddrStr())
            val country = location?.getCountry()
            val province = location?.getProvince()
            val city = location?.getCity()
            val district = location?.getDistrict()
            val street = location?.getStreet()
            findViewById<EditText>(R.id.et_address).setText(province + city + district + street)
            Logger.d(location?.getAdCode())
            addressEdit.addressType = 1
            addressEdit.provName = province
            // Province and city codes are derived from the prefix of the district adcode
            addressEdit.provCode = location?.adCode?.substring(0, 2) + "0000"
            addressEdit.cityName = city
            // Example: adCode "110105" gives provCode "110000", cityCode "110100" and distCode
            // "110105".
            addressEdit.cityCode = location?.adCode?.substring(0, 4) + "00"
            addressEdit.distName = district
            addressEdit.distCode = location?.adCode.toString()
            addressEdit.longitude = location?.longitude
            addressEdit.latitude = location?.latitude
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_edit_address)
        // ViewModelFactory supplies the AddressViewModel instance, which is scoped to this
        // activity.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(AddressViewModel::class.java)
        initViews()
        // Opened with "location": the device location fills the area of a new address, not of an edited one.
        if (intent.getStringExtra("location") != null) LocationClient(applicationContext).apply {
            registerLocationListener(listener)
            locOption = LocationClientOption().apply { setIsNeedAddress(true) }
            start()
        }
        findViewById<Button>(R.id.btn_conform).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val address = findViewById<EditText>(R.id.et_address).text.toString()
                val addressDetail = findViewById<EditText>(R.id.et_address_detail).text.toString()
                val name = findViewById<EditText>(R.id.et_name).text.toString()
                val phone = findViewById<EditText>(R.id.et_phone).text.toString()
                // The checks run in order, and only the first failing one shows a toast. Nothing
                // is submitted unless every field is non-empty and the phone passes
                // RegexUtils.isMobileExact.
                when {
                    address.isEmpty() -> {
                        toast("地址不能为空")
                    }
                    addressDetail.isEmpty() -> {
                        toast("详细地址不能为空")
                    }
                    name.isEmpty() -> {
                        toast("联系人不能为空")
                    }
                    phone.isEmpty() -> {
                        toast("联系人手机号不能为空")
                    }
                    !RegexUtils.isMobileExact(phone) -> {
                        toast("请您提供有效的手机号")
                    }
                    else -> {

                        // The et_address text is not copied. The area fields in addressEdit come
                        // from the edited Address, a location fix (new address only) or a POI event.
                        addressEdit.detailArea = addressDetail
                        addressEdit.phoneNumber = phone
                        addressEdit.contactName = name
                        viewModel.updateAddress(addressEdit)
                    }
                }
            }
        })

        // On success, an empty id means a new address was added; otherwise an existing one was
        // changed. Either way the screen closes. A failure shows the server message and keeps the
        // form open. Any other Result type is ignored.
        viewModel.updateAddress.observe(this, object : Observer<Result<Any?>> {
            override fun onChanged(t: Result<Any?>?) {
                if (t is Result.Success) {
                    if (addressEdit.id.isNullOrEmpty()) {
                        toast("添加地址成功！")
                    } else {
                        toast("修改地址成功！")
                    }
                    finish()
                } else if (t is Result.Failure) {
                    toast(t.msg)
                }
            }

        })
    }

    /**
     * Because the event is sticky, it is delivered on registration in onStart even if it was
     * posted before this activity existed. Removing it stops it from being delivered again to a
     * later registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(address: Address) {
        EventBus.getDefault().removeStickyEvent(address)
        initLocationData(address)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(poiDetail: PoiDetail) {
        // Without poiInfo the event changes nothing.
        val poiInfo = poiDetail.poiInfo ?: return

        // This handler does not check the id, so it also overwrites the area of an address being
        // edited. The id is kept, so the save is still an update of that record.
        val areaAddress = poiInfo.province + poiInfo.city + poiInfo.area

        findViewById<EditText>(R.id.et_address).setText(areaAddress)

        findViewById<EditText>(R.id.et_address_detail).setText(poiInfo.address)

        addressEdit.addressType = 1
        addressEdit.provName = poiInfo.province
        addressEdit.cityName = poiInfo.city
        addressEdit.distName = poiInfo.area
        // Unlike the location listener, a POI also replaces the detail area, both in the form and
        // in addressEdit.
        addressEdit.detailArea = poiInfo.address
        addressEdit.longitude = poiInfo.location?.longitude
        addressEdit.latitude = poiInfo.location?.latitude

        // When adCode is null, the old codes stay in place next to the new names. Example: adCode
        // "440305" sets the codes "440000", "440300" and "440305".
        val adcode = poiDetail.adCode
        if (adcode != null) {
            addressEdit.provCode = adcode.substring(0, 2) + "0000"
            addressEdit.cityCode = adcode.substring(0, 4) + "00"
            addressEdit.distCode = adcode
        }
    }

    /**
     * The reverse geocode callback only logs addressEdit as JSON and does not read its result.
     * Forward geocode results are ignored.
     */
    private fun initGeoCodeResult(): OnGetGeoCoderResultListener {
        return object : OnGetGeoCoderResultListener {
            override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
                Logger.d(Gson().toJson(addressEdit))
            }

            override fun onGetGeoCodeResult(result: GeoCodeResult?) {
            }
        }
    }

    /**
     * Fills all four text fields from the received Address and rebuilds addressEdit from it,
     * including the id. A later confirm therefore updates that record.
     */
    private fun initLocationData(address: Address) {
        findViewById<EditText>(R.id.et_address)
            .setText(address.provName + address.cityName + address.distName)

        findViewById<EditText>(R.id.et_address_detail).setText(address.detailArea)

        findViewById<EditText>(R.id.et_name).setText(address.contactName)

        findViewById<EditText>(R.id.et_phone).setText(address.phoneNumber)
        // The arguments are positional, so their order must match the AddressEdit constructor
        // parameter by parameter.
        addressEdit = AddressEdit(address.addressType, address.cityCode, address.cityName, address.contactName,
            address.detailArea, address.distCode, address.distName, address.id, address.latitude, address.longitude,
            address.phoneNumber, address.provCode, address.provName)
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        // The built-in title is hidden and a centred title is added through ToolbarHelper instead.
        ToolbarHelper.addMiddleTitle(context = this, text = "编辑地址", toolbar = toolbar)

        // The location icon opens MapActivity on top of this screen. This activity stays
        // registered with EventBus while it is stopped.
        findViewById<ImageView>(R.id.iv_location).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@EditAddressActivity, MapActivity::class.java)
                startActivity(intent)
            }
        })

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow closes the screen. The item is still passed to the superclass.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs again when returning from MapActivity. Registering twice makes EventBus
        // throw, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering in onDestroy rather than onStop keeps PoiDetail events arriving while this
        // activity is in the background.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

}
