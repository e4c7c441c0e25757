/*
 * Retrofit endpoint that fetches a test article as an ArticleResponse.
 */
package com.example.hutaoappv1.data.network

import com.example.hutaoappv1.data.model.ArticleResponse
import retrofit2.http.GET

interface ApiService {
    @GET("api/h5/test_ty.php")
    suspend fun getTestArticle(): ArticleResponse
}
