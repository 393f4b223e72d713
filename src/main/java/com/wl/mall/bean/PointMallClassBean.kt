/*
 * Parcelable point-mall category holding a nullable id and name. A Parcel is written and read as
 * two strings in id-then-name order, and CREATOR rebuilds the object through the Parcel
 * constructor.
 */
package com.wl.mall.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 积分商城分类
 */
data class PointMallClassBean(val id: String?, val name: String?) : Parcelable {
    /**
     * The reads must keep the order writeToParcel uses; swapping them would give the id to name
     * and the name to id.
     */
    constructor(source: Parcel) : this(source.readString(), source.readString())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PointMallClassBean> = object : Parcelable.Creator<PointMallClassBean> {
            override fun createFromParcel(source: Parcel): PointMallClassBean = PointMallClassBean(source)
            override fun newArray(size: Int): Array<PointMallClassBean?> = arrayOfNulls(size)
        }
    }
}
