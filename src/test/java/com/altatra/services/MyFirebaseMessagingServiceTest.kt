/*
 * Feeds data messages straight into MyFirebaseMessagingService.onMessageReceived and inspects what
 * the shadow NotificationManager holds afterwards. receive clears earlier notifications first, so
 * each call sees only its own post, and tap fires the content intent and reads which activity was
 * started. Together the tests pin down several behaviours: the manifest registration and the two
 * high-importance channels; how a message is sorted onto the results or general channel; how
 * result text is built from the data keys; which keys win for title and body; and where a new
 * token is stored.
 */
package com.altatra.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.altatra.StandIn
import com.altatra.ui.HomeActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    @get:Rule val standIn = StandIn()

    /**
     * Lazy, so the service is built after the StandIn rule has run its before step, not when the
     * test instance is constructed.
     */
    private val service by lazy { Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get() }
    private val manager get() = standIn.context.getSystemService(NotificationManager::class.java)

    /** Hands the service a message; returns what it posted (null: nothing). */
    private fun receive(vararg data: Pair<String, String>): Notification? {
        manager.cancelAll()
        service.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf(*data)).build())
        // singleOrNull gives null both when nothing was posted and when more than one notification
        // was.
        return shadowOf(manager).allNotifications.singleOrNull()
    }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** What a tap on the notification starts. */
    private fun tap(notification: Notification): Intent? {
        notification.contentIntent.send()
        // The intent fires from the application context, so the started activity is read from the
        // application's shadow.
        return shadowOf(standIn.context as android.app.Application).nextStartedActivity
    }

    @Test
    fun registeredForMessagingEventsWithItsTwoChannels() {
        val found = standIn.context.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(standIn.context.packageName), 0
        )
        // Exactly this one service must answer the messaging event action within the app's own
        // package.
        assertEquals(listOf(MyFirebaseMessagingService::class.java.name), found.map { it.serviceInfo.name })

        receive("title" to "Hello", "body" to "World")
        // The channels are read after the first message, so they must exist once a notification
        // has been posted.
        val channels = shadowOf(manager).notificationChannels.associate { it.id to it.name.toString() }
        assertEquals(mapOf("MayaBazaar_notifications" to "Maya Bazaar Notifications", "MayaBazaar_results" to "Game Results"), channels)
        assertTrue(shadowOf(manager).notificationChannels.all { it.importance == NotificationManager.IMPORTANCE_HIGH })
    }

    @Test
    fun aResultPostsOnTheResultsChannelBuiltFromItsDataAndATapOpensHome() {
        val posted = receive(
            "type" to "result", "title" to "MORNING STAR", "body" to "Declared",
            "open_panna" to "123", "open_digit" to "6", "session" to "Open"
        )!!
        // The title gets a 🎯 prefix. For an Open session the digits read panna then digit, as
        // 123-6, under an OPEN Session heading.
        assertEquals("MayaBazaar_results", posted.channelId)
        assertEquals("🎯 MORNING STAR", posted.title())
        assertTrue(posted.text().startsWith("🟢 OPEN Session\n"))
        assertTrue(posted.text().contains("✨ 123-6 ✨"))
        assertEquals(HomeActivity::class.java.name, tap(posted)?.component?.className)
    }

    @Test
    fun resultsAreToldByTitleMessageOrTypeAndAnythingElseIsGeneral() {
        // A title or message that mentions a result, or type result, selects the results channel.
        // A body that mentions a result under type offer stays general.
        assertEquals("MayaBazaar_results", receive("title" to "results today", "body" to "x")!!.channelId)
        assertEquals("MayaBazaar_results", receive("title" to "Hi", "message" to "Result Announced: CITY DAY")!!.channelId)
        assertEquals("MayaBazaar_results", receive("title" to "Hi", "body" to "x", "type" to "result")!!.channelId)
        assertEquals("MayaBazaar_notifications", receive("title" to "Hi", "body" to "Your result is near", "type" to "offer")!!.channelId)
    }

    @Test
    fun resultTextComesFromFullResultDigitsOrTheSessionMessage() {
        // full_result is shown as given and wins over the digit keys, and a Close session takes
        // the 🔴 CLOSE heading. With only close keys the order is digit then panna, as 8-459, the
        // reverse of the open side.
        val full = receive("type" to "result", "full_result" to "123-68-459", "open_digit" to "6", "session" to "Close")!!.text()
        assertTrue(full.startsWith("🔴 CLOSE Session\n"))
        assertTrue(full.contains("✨ 123-68-459 ✨"))
        assertTrue(receive("type" to "result", "close_digit" to "8", "close_panna" to "459")!!.text().contains("✨ 8-459 ✨"))

        // Without digit keys the body is read instead. The session word at its start sets the
        // heading, and the number in parentheses, with spaces trimmed, is the result. With no
        // parentheses the result is shown as ?.
        val open = receive("type" to "result", "body" to "Open Single ( 1 )")!!.text()
        assertTrue(open.startsWith("🟢 OPEN Session\n") && open.contains("✨ 1 ✨"))
        val close = receive("type" to "result", "body" to "Close Single (12)")!!.text()
        assertTrue(close.startsWith("🔴 CLOSE Session\n") && close.contains("✨ 12 ✨"))
        assertTrue(receive("type" to "result", "body" to "Open soon")!!.text().contains("✨ ? ✨"))
        // A message with no type keeps its body unchanged as the text.
        assertEquals("Result Announced: CITY DAY 370-00-226", receive("body" to "Result Announced: CITY DAY 370-00-226")!!.text())
    }

    @Test
    fun aGeneralMessageTakesItsDataTitleAndBodyOverThePayload() {
        // The gcm.n keys carry a notification payload alongside the data.
        val payload = arrayOf("gcm.n.e" to "1", "gcm.n.title" to "Payload title", "gcm.n.body" to "Payload body")
        val plain = receive(*payload)!!
        assertEquals("MayaBazaar_notifications", plain.channelId)
        assertEquals("📢 Payload title" to "Payload body", plain.title() to plain.text())

        // A data title beats the payload title, and message fills the text when there is no data
        // body. When both body and message are present, body wins while the payload title stays.
        // With no title anywhere, the app's default title is used, still with the 📢 prefix.
        val data = receive(*payload, "title" to "Offer", "message" to "Double bonus")!!
        assertEquals("📢 Offer" to "Double bonus", data.title() to data.text())
        val body = receive(*payload, "body" to "Body wins", "message" to "Message loses")!!
        assertEquals("📢 Payload title" to "Body wins", body.title() to body.text())
        val untitled = receive("message" to "No title")!!
        assertEquals("📢 Maya Bazaar", untitled.title())
    }

    @Test
    fun anEmptyMessageWithAnEmptyTitlePostsNothing() {
        // An empty title with no body or message produces no notification, even for a result.
        assertEquals(null, receive("title" to "", "type" to "result"))
    }

    @Test
    fun everyNotificationStillOpensHomeAfterAnotherWasTapped() {
        receive("title" to "First", "body" to "one")
        val first = shadowOf(manager).allNotifications.single()
        Thread.sleep(5)
        // This goes to the service directly rather than through receive, so the first notification
        // is not cancelled. The new one is then picked out by identity.
        service.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("title" to "Second", "body" to "two")).build())
        val second = shadowOf(manager).allNotifications.single { it !== first }

        // Both content intents must still start Home after one of them has been used.
        assertEquals(HomeActivity::class.java.name, tap(first)?.component?.className)
        assertEquals(HomeActivity::class.java.name, tap(second)?.component?.className)
    }

    @Test
    fun aNewTokenIsStoredForSignIn() {
        service.onNewToken("token-123")
        val prefs = standIn.context.getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE)
        // The token is read back from the same preferences file that signIn writes, under
        // firebase_token.
        assertEquals("token-123", prefs.getString("firebase_token", null))
    }
}
