package com.altatra.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    /**
     * Read once from the system property altatra.api.url. Setting it rebuilds apiService, so tests
     * and the start can point the app at the stand-in server. It must end with "/".
     */
    var baseUrl: String = System.getProperty("altatra.api.url", "http://localhost:8080/")
        set(value) {
            field = value
            apiService = create(value)
        }

    var apiService: ApiService = create(baseUrl)
        private set

    private fun create(url: String): ApiService =
        Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
}
