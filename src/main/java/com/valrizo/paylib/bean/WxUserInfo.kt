/*
 * Holds a user profile (location, avatar link, nickname, ids, privilege list, sex code) and makes
 * it Parcelable so it can pass between Android components. writeToParcel writes the nine fields in
 * one fixed order, and the Parcel constructor reads them back in that same order. CREATOR is how
 * the framework rebuilds instances.
 */
package com.valrizo.paylib.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * @desc 微信用戶
 */
data class WxUserInfo(
        val city: String,              //city: 城市
        val country: String,           //country: 国家
        val headimgurl: String,        //	用户头像，最后一个数值代表正方形头像大小（有0、46、64、96、132数值可选，0代表640*640正方形头像），用户没有头像时该项为空
        val nickname: String,          //	用户昵称
        val openid: String,            //	用户的唯一标识
        val privilege: List<String>,   //用户特权信息，json 数组
        val province: String,          //	用户个人资料填写的省份
        val sex: Int,                  //	用户的性别，值为1时是男性，值为2时是女性，值为0时是未知
        val unionid: String            // 用户统一标识（官方平台的唯一ID，区分应用，即绑定到应用APPID的唯一ID）
) :Parcelable{
        /**
         * Reads fields in exactly the order writeToParcel writes them, so reordering either side
         * breaks the data. Each !! throws NullPointerException if that slot holds null.
         */
        constructor(source: Parcel) : this(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.createStringArrayList()!!,
                source.readString()!!,
        source.readInt(),
        source.readString()!!
) {}

        /**
         * Zero means the parcel carries no file descriptors.
         */
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
                with(dest) {
                        writeString(city)
                        writeString(country)
                        writeString(headimgurl)
                        writeString(nickname)
                        writeString(openid)
                        // Pairs with createStringArrayList in the constructor, so the list comes
                        // back as an ArrayList.
                        writeStringList(privilege)
                        writeString(province)
                writeInt(sex)
                        writeString(unionid)
                }
        }

        companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<WxUserInfo> = object : Parcelable.Creator<WxUserInfo> {
                        override fun createFromParcel(source: Parcel): WxUserInfo = WxUserInfo(source)
                        override fun newArray(size: Int): Array<WxUserInfo?> = arrayOfNulls(size)
                }
        }

}
