/*
 * Pairs a Baidu map PoiInfo with an area code string, both mutable and null until assigned.
 */
package com.valrizo.userlib.bean

import com.baidu.mapapi.search.core.PoiInfo

class PoiDetail{
    var poiInfo: PoiInfo? = null
    var adCode:String? = null
}
