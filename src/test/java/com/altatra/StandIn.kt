package com.altatra

import android.content.Context
import android.os.Looper
import com.altatra.network.RetrofitClient
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone

/**
 * For one test: the stand-in API server on a free loopback port with the app pointed at it, and
 * Firebase initialised as a device does at start. The phone's zone keeps India's date but stays
 * three hours or more from midnight, so markets timed relative to now don't wrap into another day.
 */
class StandIn : ExternalResource() {
    lateinit var server: ApiServer
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Captured at construction so that after can restore the zone the JVM had before.
     */
    private val zone = TimeZone.getDefault()

    override fun before() {
        val india = ZoneId.of("Asia/Kolkata")
        val hour = LocalTime.now(india).hour
        // India hours 21–23 move the phone to −03:30, nine hours behind, so 22:00 there is 13:00
        // the same day. Hours 0–2 move it to +15:30, ten hours ahead, so 01:00 becomes 11:00 the
        // same day. Hours 3–20 keep India's own zone, which is already at least three hours from
        // midnight.
        TimeZone.setDefault(TimeZone.getTimeZone(when {
            hour >= 21 -> ZoneOffset.ofHoursMinutes(-3, -30)
            hour < 3 -> ZoneOffset.ofHoursMinutes(15, 30)
            else -> india
        }))
        server = ApiServer().loadSeed(ApiServer.DEFAULT_SEED)
        // Port 0 lets the server pick a free port. The trailing slash is required for a Retrofit
        // base URL.
        RetrofitClient.baseUrl = "http://127.0.0.1:${server.start(0)}/"
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.altatra.firebaseinitprovider")
    }

    override fun after() {
        server.stop()
        // Cleared so that the next test's provider setup initialises a fresh default app.
        FirebaseApp.clearInstancesForTest()
        // firebase-messaging keeps its topic queue store in a static that would outlive this app.
        Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("clearCaches")
            .apply { isAccessible = true }.invoke(null)
        TimeZone.setDefault(zone)
    }

    /** An account on the server, stored in MayaBazaar_prefs as a sign-in leaves it. */
    fun signIn(mobile: String = "9876543210", name: String = "Asha Rao", balance: Double = 1000.0): String {
        val userId = server.addAccount(mobile, name, "1234", balance)
        // These are the keys the app's preferences hold after sign-in, with the server's user id
        // stored as user_id.
        context.getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE).edit()
            .putString("user_name", name).putString("user_mobile", mobile).putInt("user_id", userId)
            .putBoolean("is_logged_in", true).apply()
        context.getSharedPreferences("lang_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("language_explicitly_chosen", true).apply()
        return mobile
    }
}

/** Runs the main looper until condition holds; calls on Dispatchers.IO finish on real threads. */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    // The condition is checked after each idle. Once the deadline passes, a failing check throws
    // IllegalStateException with the timeout in its message. The 20 ms sleep gives IO threads real
    // time to post their results.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}
