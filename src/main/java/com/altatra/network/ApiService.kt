package com.altatra.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Every call but getGamesBySegment posts a JSON body; each answers success, message and data.
 * A refusal comes back as HTTP 200 with success false and the server's message.
 */
interface ApiService {

    @POST("check_mobile")
    suspend fun checkMobile(@Body body: Map<String, String>): Response<CheckMobileResponse>

    @POST("login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("register")
    suspend fun register(@Body body: Map<String, String>): Response<LoginResponse>

    @POST("contact")
    suspend fun getContact(@Body body: Map<String, String>): Response<ContactResponse>

    @POST("profile")
    suspend fun getProfile(@Body body: Map<String, String>): Response<ProfileResponse>

    @POST("update_profile")
    suspend fun updateProfile(@Body body: Map<String, String>): Response<BasicResponse>

    @POST("change_password")
    suspend fun changePassword(@Body body: Map<String, String>): Response<BasicResponse>

    /** "action" is "get". */
    @POST("bank_details")
    suspend fun getBankDetails(@Body body: Map<String, String>): Response<BankDetailsResponse>

    /** "action" is "update". */
    @POST("bank_details")
    suspend fun saveBankDetails(@Body body: Map<String, String>): Response<BankDetailsResponse>

    @POST("settings")
    suspend fun getSettings(@Body body: Map<String, String>): Response<SettingsResponse>

    @POST("wallet_balance")
    suspend fun getWalletBalance(@Body body: Map<String, String>): Response<WalletResponse>

    /** "limit" goes as a number. */
    @POST("wallet_history")
    suspend fun getWalletHistory(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<WalletHistoryResponse>

    @POST("notifications")
    suspend fun getNotifications(@Body body: Map<String, String>): Response<NotificationsResponse>

    @POST("games")
    suspend fun getGames(@Body body: Map<String, String>): Response<GamesResponse>

    /** Segment 3 is Gali Disawar. */
    @GET("games_by_segment")
    suspend fun getGamesBySegment(@Query("segment") segment: Int): Response<GamesResponse>

    @POST("results")
    suspend fun getResults(@Body body: Map<String, String>): Response<ResultsResponse>

    @POST("game_rates")
    suspend fun getGameRates(@Body body: Map<String, String>): Response<GameRatesResponse>

    @POST("used_digits")
    suspend fun getUsedDigits(@Body body: Map<String, String>): Response<UsedDigitsResponse>

    /** The body is read as a map with "success" and "message". */
    @POST("place_bid")
    suspend fun placeBid(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<Any>

    /** mobile, amount and "reference", the payment's reference. */
    @POST("deposit")
    suspend fun deposit(@Body body: Map<String, String>): Response<WalletResponse>

    /** mobile and amount; the server holds it as a pending withdrawal. */
    @POST("withdraw")
    suspend fun withdraw(@Body body: Map<String, String>): Response<WalletResponse>
}
