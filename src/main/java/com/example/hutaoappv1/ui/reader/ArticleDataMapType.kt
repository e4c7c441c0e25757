/*
 * A Gson TypeToken that keeps the Map<String, Any> generic type at runtime.
 */
package com.example.hutaoappv1.ui.reader

import com.google.gson.reflect.TypeToken

class ArticleDataMapType : TypeToken<Map<String, Any>>()
