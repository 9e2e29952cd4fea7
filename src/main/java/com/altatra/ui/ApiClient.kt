package com.altatra.ui

import com.altatra.network.RetrofitClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The older calls SinglePanaBulkActivity still holds inline, on RetrofitClient's base URL. Its
 * screen now goes through RetrofitClient.apiService (SinglePanaBulk*.kt), so nothing calls these.
 */
object ApiClient {

    interface SingleApi {
        @POST("get_balance")
        suspend fun getBalance(@Body body: Map<String, String>): Map<String, @JvmSuppressWildcards Any>

        @POST("single_digit_bid")
        suspend fun singleDigitBid(@Body body: Map<String, @JvmSuppressWildcards Any>): Map<String, @JvmSuppressWildcards Any>

        @POST("place_bulk_bid")
        suspend fun placeBulkBid(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<Any>
    }

    val singleApi: SingleApi = Retrofit.Builder()
        .baseUrl(RetrofitClient.baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(SingleApi::class.java)
}
