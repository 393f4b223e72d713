package com.wl.mall

import com.google.gson.reflect.TypeToken
import com.wl.mall.bean.OrderInfo

// Gson type token for parsing a list of orders
class OrderListItemType : TypeToken<List<OrderInfo>>()
