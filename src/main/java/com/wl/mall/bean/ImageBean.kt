/*
 * Image type fixed at construction, with mutable nullable path and URL.
 */
package com.wl.mall.bean

class ImageBean(
    val imgaeType: Int=0,
    var imagePath:String?=null,
    var imageUrl: String?=null,
)
