package com.example.hutaoappv1.ui.reader_v3

import com.google.gson.reflect.TypeToken

/** 用于 Gson 解析 dataMap 的 TypeToken */
class DataMapTypeToken : TypeToken<Map<String, Any?>>()
