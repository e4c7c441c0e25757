package com.example.hutaoappv1.ui.reader_v2

import com.google.gson.reflect.TypeToken

/**
 * Gson 解析文章数据时使用的 Map<String, Any> 类型。
 */
    class ArticleDataMapType : TypeToken<Map<String, Any>>()
