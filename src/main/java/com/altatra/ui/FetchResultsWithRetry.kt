/*
 * Fetches up to 200 results, rebuilds the name-keyed map on the main thread and gives the adapter
 * a copy; failures wait 1.5 seconds, then re-enter fetchResults with retryCount plus one.
 */
package com.altatra.ui

import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun HomeActivity.fetchResultsWithRetry(retryCount: Int, maxRetries: Int) {
    try {
        val resultsResponse = RetrofitClient.apiService.getResults(mapOf("limit" to "200"))
        val body = resultsResponse.body()
        // A reply whose body reports success false also takes the retry path.
        if (resultsResponse.isSuccessful && body?.success == true) {
            withContext(Dispatchers.Main) {
                // Clearing first drops stale names; entries that normalize to the same key keep
                // the later one.
                resultsByName.clear()
                body.data?.results?.forEach { r ->
                    val key = normalizeName(r.gameName)
                    if (key.isNotEmpty()) {
                        resultsByName[key] = r
                    }
                }
                gamesAdapter.updateResults(resultsByName.toMap())
            }
        } else {
            // Retry while attempts remain
            if (retryCount < maxRetries) {
                delay(1500)
                withContext(Dispatchers.Main) {
                    fetchResults(retryCount + 1)
                }
            }
        }
    } catch (e: Exception) {
        // Retry while attempts remain
        if (retryCount < maxRetries) {
            delay(1500)
            withContext(Dispatchers.Main) {
                fetchResults(retryCount + 1)
            }
        }
    }
}
