/*
 * Carries a user's WeChat profile through Android parcels. writeToParcel writes the nine fields in
 * declaration order, and the Parcel constructor, called by CREATOR, reads them back in that same
 * order.
 */
package com.valrizo.userlib.bean

import android.os.Parcel
import android.os.Parcelable

/**
* @Description:    微信个人信息
 */
data class WxInfo(val city: String,
                  val country: String,
                  val headimgurl: String,
                  val nickName: String,
                  val openId: String,
                  val privilege: List<String>,
                  val province: String,
                  val sex: String,
                  val unionId: String) : Parcelable {
    /**
     * Reads must follow writeToParcel's order exactly. privilege is read as a string list in sixth
     * place, so reordering either side shifts every later field.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.createStringArrayList(),
            source.readString(),
            source.readString(),
            source.readString()
    )

    /**
     * Zero marks that no special objects such as file descriptors are included.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(city)
        writeString(country)
        writeString(headimgurl)
        writeString(nickName)
        writeString(openId)
        writeStringList(privilege)
        writeString(province)
        writeString(sex)
        writeString(unionId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WxInfo> = object : Parcelable.Creator<WxInfo> {
            override fun createFromParcel(source: Parcel): WxInfo = WxInfo(source)
            override fun newArray(size: Int): Array<WxInfo?> = arrayOfNulls(size)
        }
    }
}
