package com.altatra.ui

import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Loads the support contacts and the notice from getContact into HomeActivity, then refreshes the
 * marquee. Failures retry after 1.5 s until retryCount reaches maxRetries; the bundled default
 * contact stays in use meanwhile.
 */
internal suspend fun fetchContactInfoTask(retryCount: Int, maxRetries: Int, activity: HomeActivity) {
    try {
        val response = RetrofitClient.apiService.getContact(emptyMap())
        val data = response.body()?.data
        if (response.isSuccessful && response.body()?.success == true && data != null) {
            withContext(Dispatchers.Main) {
                activity.whatsappNumber = data.whatsapp.orEmpty()
                activity.phoneNumber = data.phone.orEmpty()
                activity.telegramLink = data.telegram.orEmpty()
                activity.noticeBoardText = data.noticeBoard.orEmpty()
                activity.updateMarquee()
            }
            return
        }
    } catch (_: Exception) {
    }
    if (retryCount < maxRetries) {
        delay(1500)
        withContext(Dispatchers.Main) { activity.fetchContactInfo(retryCount + 1) }
    }
}
