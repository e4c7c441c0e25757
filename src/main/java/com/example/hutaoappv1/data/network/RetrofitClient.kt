/*
 * Builds Retrofit services against one base URL, which AppConfig.resolveUrl resolves each time a
 * service is built. The plain service is created lazily once and uses Retrofit's default HTTP
 * client. Each secure call instead builds a fresh OkHttpClient whose SecurityInterceptor, holding
 * the given SecurityManager, sees every request.
 */
package com.example.hutaoappv1.data.network

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.security.SecurityInterceptor
import com.example.hutaoappv1.security.SecurityManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val BASE_URL = "http://203.0.113.10:54726/"

    // 明文Retrofit客户端
    val plainApiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(AppConfig.resolveUrl(BASE_URL))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    // 创建需要加密的API服务
    fun createSecureApiService(securityManager: SecurityManager): ApiService {
        return createSecureService(ApiService::class.java, securityManager)
    }

    // 创建通用的安全API服务
    fun <T> createSecureService(serviceClass: Class<T>, securityManager: SecurityManager): T {
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(SecurityInterceptor(securityManager))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(AppConfig.resolveUrl(BASE_URL))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(serviceClass)
    }
}
