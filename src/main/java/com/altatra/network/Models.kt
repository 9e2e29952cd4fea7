package com.altatra.network

import com.google.gson.annotations.SerializedName

/*
 * Request and response bodies. Every response carries success and message; data holds the
 * answer. Fields the screens use without a null check are non-null.
 */

data class LoginRequest(
    val mobile: String,
    val password: String,
    @SerializedName("firebase_token") val firebaseToken: String?
)

data class BasicResponse(
    val success: Boolean,
    val message: String?
)

data class CheckMobileResponse(
    val success: Boolean,
    val message: String?,
    val data: CheckMobileData?
)

data class CheckMobileData(
    val exists: Boolean?,
    val status: String?,
    val name: String?
)

/** The answer to login and register. */
data class LoginResponse(
    val success: Boolean,
    val message: String?,
    val data: UserData?
)

data class UserData(
    @SerializedName("user_id") val userId: Int,
    val name: String,
    val mobile: String,
    val balance: String
)

data class ContactResponse(
    val success: Boolean,
    val message: String?,
    val data: ContactData?
)

data class ContactData(
    val whatsapp: String?,
    val phone: String?,
    val telegram: String?,
    /** HTML. */
    @SerializedName("notice_board") val noticeBoard: String?
)

data class ProfileResponse(
    val success: Boolean,
    val message: String?,
    val data: ProfileData?
)

data class ProfileData(
    val name: String?,
    val email: String?,
    @SerializedName("joined_date") val joinedDate: String?,
    val status: String?
)

data class BankDetailsResponse(
    val success: Boolean,
    val message: String?,
    val data: BankDetails?
)

data class BankDetails(
    @SerializedName("account_holder") val accountHolder: String?,
    @SerializedName("account_number") val accountNumber: String?,
    val ifsc: String?,
    @SerializedName("bank_name") val bankName: String?,
    val paytm: String?,
    val phonepe: String?,
    val gpay: String?
)

data class SettingsResponse(
    val success: Boolean,
    val message: String?,
    val data: SettingsData?
)

/** Amounts come as text and are parsed by the app. Withdraw times are "HH:mm". */
data class SettingsData(
    @SerializedName("min_deposit") val minDeposit: String?,
    @SerializedName("max_deposit") val maxDeposit: String?,
    @SerializedName("min_withdraw") val minWithdraw: String?,
    @SerializedName("max_withdraw") val maxWithdraw: String?,
    @SerializedName("min_transfer") val minTransfer: String?,
    @SerializedName("max_transfer") val maxTransfer: String?,
    @SerializedName("min_bid") val minBid: String?,
    @SerializedName("max_bid") val maxBid: String?,
    @SerializedName("welcome_bonus") val welcomeBonus: String?,
    @SerializedName("withdraw_open_time") val withdrawOpenTime: String?,
    @SerializedName("withdraw_close_time") val withdrawCloseTime: String?,
    @SerializedName("share_link") val shareLink: String?,
    val website: String?
)

/** The answer to getWalletBalance, deposit and withdraw. */
data class WalletResponse(
    val success: Boolean,
    val message: String?,
    val data: WalletData?
)

data class WalletData(
    val balance: String?
)

data class WalletHistoryResponse(
    val success: Boolean,
    val message: String?,
    val data: WalletHistoryData?
)

data class WalletHistoryData(
    val items: List<Transaction>?
)

/**
 * mode is "deposit", "withdraw", "bid" or "winning"; status "success" or "pending"; date
 * yyyy-MM-dd and time HH:mm:ss.
 */
data class Transaction(
    val type: String?,
    val mode: String?,
    val status: String?,
    val amount: String?,
    val remark: String?,
    val date: String?,
    val time: String?
)

data class NotificationsResponse(
    val success: Boolean,
    val message: String?,
    val data: NotificationsData?
)

data class NotificationsData(
    val notifications: List<NotificationItem>?,
    @SerializedName("max_id") val maxId: Int?,
    @SerializedName("unread_count") val unreadCount: Int?
)

data class NotificationItem(
    val title: String?,
    val message: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("is_read") val isRead: Boolean?
)

data class GamesResponse(
    val success: Boolean,
    val message: String?,
    val data: GamesData?
)

data class GamesData(
    val games: List<Game>
)

/** Times are 12-hour, e.g. "10:00 AM". result is today's, when one is declared. */
data class Game(
    val id: Int,
    @SerializedName("game_name") val gameName: String,
    @SerializedName("open_time") val openTime: String,
    @SerializedName("close_time") val closeTime: String,
    @SerializedName("chart_url") val chartUrl: String?,
    val result: ResultItem?
)

data class ResultsResponse(
    val success: Boolean,
    val message: String?,
    val data: ResultsData?
)

data class ResultsData(
    val results: List<ResultItem>?
)

data class ResultItem(
    @SerializedName("game_name") val gameName: String?,
    @SerializedName("open_panna") val openPanna: String?,
    @SerializedName("close_panna") val closePanna: String?,
    @SerializedName("open_digit") val openDigit: String?,
    @SerializedName("close_digit") val closeDigit: String?
)

data class GameRatesResponse(
    val success: Boolean,
    val message: String?,
    val data: GameRatesData?
)

data class GameRatesData(
    val rates: List<GameRateItem>?
)

/** bet pays win; gameType is the game_type code that bids send ("1" single digit ... "7"). */
data class GameRateItem(
    val name: String,
    val bet: String,
    val win: String,
    @SerializedName("game_type") val gameType: String
)

data class UsedDigitsResponse(
    val success: Boolean,
    val message: String?,
    val data: UsedDigitsData?
)

data class UsedDigitsData(
    @SerializedName("open_digits") val openDigits: List<String>?,
    @SerializedName("close_digits") val closeDigits: List<String>?
)
