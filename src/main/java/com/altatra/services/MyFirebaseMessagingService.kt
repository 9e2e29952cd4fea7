/*
 * Turns incoming Firebase Cloud Messaging pushes into Android notifications and keeps the latest
 * messaging token. onMessageReceived merges the notification payload with the data payload, with
 * data values winning, and then picks either the result path or the general path. The result path
 * rewrites the text through formatResultMessage, which uses the data map's structured fields or
 * parses a leading Open/Close label. Both paths register the two channels in
 * createNotificationChannels before posting, because on Android 8.0+ a notification needs its
 * channel to exist. onNewToken runs independently and saves each new token to private shared
 * preferences.
 */
package com.altatra.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.altatra.R
import com.altatra.ui.HomeActivity

/**
 * The system creates this service and calls its overrides; it keeps no fields, so each message is
 * handled from scratch.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * CHANNEL_ID and RESULT_CHANNEL_ID must match between the builders and
     * createNotificationChannels, or posts would target a channel that was never registered.
     */
    companion object {
        private const val TAG = "FCMService"
        private const val CHANNEL_ID = "MayaBazaar_notifications"
        private const val CHANNEL_NAME = "Maya Bazaar Notifications"
        private const val RESULT_CHANNEL_ID = "MayaBazaar_results"
        private const val RESULT_CHANNEL_NAME = "Game Results"
    }

    /**
     * Builds title, message and type in three passes: defaults, then the notification payload,
     * then the data payload. It then routes to one of the two senders.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        
        Log.d(TAG, "From: ${remoteMessage.from}")

        // These defaults survive when neither payload supplies a value, so title is non-empty
        // unless a payload explicitly sends an empty string.
        var title: String = "Maya Bazaar"
        var message: String = ""
        var notificationType: String = "general"
        val data = mutableMapOf<String, String>()

        // A null title or body in the notification payload falls back to the defaults rather than
        // leaving the earlier values.
        remoteMessage.notification?.let {
            title = it.title ?: "Maya Bazaar"
            message = it.body ?: ""
        }

        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: ${remoteMessage.data}")
            // Values from the data payload take precedence over the notification payload
            val dataTitle = remoteMessage.data["title"]
            if (dataTitle != null) title = dataTitle
            // "body" is preferred over "message"; for data {"message":"Open Single (4)"} with no
            // "body", message becomes "Open Single (4)".
            val dataMessage = remoteMessage.data["body"] ?: remoteMessage.data["message"]
            if (dataMessage != null) message = dataMessage
            // The type is reset to "general" when the data payload exists but lacks "type",
            // whatever was set before.
            notificationType = remoteMessage.data["type"] ?: "general"
            // Copies every data entry so formatResultMessage can read structured keys such as
            // open_digit; only the result path receives this map.
            remoteMessage.data.forEach { (k, v) -> data[k] = v }
        }

        // Because title starts non-empty, this skips posting only when both resolved strings are
        // empty.
        if (message.isNotEmpty() || title.isNotEmpty()) {
            // Check if this is a result notification
            if (title.startsWith("Result", ignoreCase = true) ||
                message.startsWith("Result Announced", ignoreCase = true) ||
                notificationType == "result") {

                // For example, a title of "Result: Morning" or type "result" takes this path even
                // if the body is plain text.
                sendResultNotification(title, message, data)
            } else {
                sendGeneralNotification(title, message)
            }
        }
    }

    /**
     * Posts on the result channel, with the message rewritten by formatResultMessage and a
     * "from_notification" extra on the launch intent.
     */
    private fun sendResultNotification(title: String, message: String, data: Map<String, String> = emptyMap()) {
        val intent = Intent(this, HomeActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing HomeActivity instance in the task, clearing
        // activities above it instead of stacking a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("from_notification", true)

        // Android 12+ requires PendingIntent mutability to be stated, and FLAG_IMMUTABLE satisfies
        // that. Every notification gets the same PendingIntent (request code 0, same target), so it
        // is not one-shot: a tap on one must not cancel the others' intent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)

        // Formatting happens before building so the same text feeds both the collapsed content
        // text and the expanded BigTextStyle.
        val formattedMessage = formatResultMessage(message, data)

        val notificationBuilder = NotificationCompat.Builder(this, RESULT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setLargeIcon(largeIcon)
            .setContentTitle("🎯 $title")
            .setContentText(formattedMessage)
            .setAutoCancel(true)
            .setSound(defaultSound)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setColor(Color.parseColor("#6366F1")) // Accent color
            .setColorized(true)

            // Use BigTextStyle for better content display
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(formattedMessage)
                    .setBigContentTitle("🎯 $title")
                    .setSummaryText("Game Result")
            )

            // Enhanced visibility for results
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // The manager is used both for channel registration and for posting, in that order.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create notification channels for Android 8.0+
        createNotificationChannels(notificationManager)

        // The id comes from the low 32 bits of the clock, so notifications posted in different
        // milliseconds do not replace each other; two in the same millisecond share an id and the
        // later one replaces the earlier.
        val notificationId = System.currentTimeMillis().toInt()
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    // Extract digit from a label like "Open Single (1)" → "1".
    private fun extractDigit(label: String): String {
        // Takes the first parenthesised run of digits, allowing spaces inside the brackets: "Close
        // Jodi ( 12 )" gives "12". With no match the result is "?".
        val match = Regex("""\(\s*(\d+)\s*\)""").find(label)
        return match?.groupValues?.get(1) ?: "?"
    }

    /**
     * Priority order: structured data fields first, then a message starting with "Open", then one
     * starting with "Close", otherwise the message unchanged.
     */
    private fun formatResultMessage(message: String, data: Map<String, String> = emptyMap()): String {
        // Try to parse structured result data
        val fullResult = data["full_result"] ?: ""
        val openDigit = data["open_digit"] ?: ""
        val closeDigit = data["close_digit"] ?: ""
        val openPanna = data["open_panna"] ?: ""
        val closePanna = data["close_panna"] ?: ""
        val session = data["session"] ?: ""
        
        // Panna fields alone do not enable this path; at least full_result, open_digit or
        // close_digit must be non-empty.
        if (fullResult.isNotEmpty() || openDigit.isNotEmpty() || closeDigit.isNotEmpty()) {
            // Format with structured data
            val emoji = if (session.contains("Open")) "🟢" else "🔴"
            val sessionText = if (session.contains("Open")) "OPEN" else "CLOSE"

            return buildString {
                appendLine("$emoji $sessionText Session")
                appendLine()
                appendLine("\u250f\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2513")

                // Show full result if available
                if (fullResult.isNotEmpty()) {
                    // full_result wins outright; the four component fields are ignored when it is
                    // present.
                    appendLine("┃    ✨ $fullResult ✨    ┃")
                } else {
                    // Build result from components
                    val components = mutableListOf<String>()

                    // Add open panna if exists
                    if (openPanna.isNotEmpty()) components.add(openPanna)

                    // Add open digit if exists
                    if (openDigit.isNotEmpty()) components.add(openDigit)

                    // Add close digit if exists
                    if (closeDigit.isNotEmpty()) components.add(closeDigit)

                    // Add close panna if exists
                    if (closePanna.isNotEmpty()) components.add(closePanna)

                    // Components keep the fixed order open panna, open digit, close digit, close
                    // panna, skipping empty ones: open_panna "123" and open_digit "6" give
                    // "123-6".
                    val resultText = components.joinToString("-")
                    appendLine("┃    ✨ $resultText ✨    ┃")
                }

                appendLine("\u2517\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u251b")
                appendLine()
                append("📱 Tap to view details")
            }
        }
        // Try to parse and format structured messages
        else if (message.startsWith("Open", ignoreCase = true)) {
            // Extract digit from format: "Open Single (1)" → "1"
            val digit = extractDigit(message)
            // Message text after the label is dropped; only the extracted digit, or "?", is shown.
            return buildString {
                appendLine("🟢 OPEN Session")
                appendLine()
                appendLine("\u250f\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2513")
                appendLine("┃      ✨ $digit ✨      ┃")
                appendLine("\u2517\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u251b")
                appendLine()
                append("📱 Tap to view details")
            }
        }
        else if (message.startsWith("Close", ignoreCase = true)) {
            // Same layout as the Open branch; "Close Single (9)" yields 9 in the CLOSE frame.
            val digit = extractDigit(message)
            return buildString {
                appendLine("🔴 CLOSE Session")
                appendLine()
                appendLine("\u250f\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2513")
                appendLine("┃      ✨ $digit ✨      ┃")
                appendLine("\u2517\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u251b")
                appendLine()
                append("📱 Tap to view details")
            }
        }
        // Also reached for result messages such as "Result Announced ..." without structured data,
        // which therefore appear as sent.
        return message
    }

    /**
     * Posts on the general channel with the text unchanged; unlike the result path, the intent
     * carries no extra.
     */
    private fun sendGeneralNotification(title: String, message: String) {
        val intent = Intent(this, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)

        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setLargeIcon(largeIcon)
            .setContentTitle("📢 $title")
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(defaultSound)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setColor(Color.parseColor("#6366F1")) // Accent color

            // Use BigTextStyle for general messages too
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(message)
                    .setBigContentTitle("📢 $title")
                    .setSummaryText("Maya Bazaar")
            )

            // Enhanced visibility
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create notification channels for Android 8.0+
        createNotificationChannels(notificationManager)

        // Same clock-derived id scheme as the result notification, shared across both channels.
        val notificationId = System.currentTimeMillis().toInt()
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * Overwrites the stored value on every refresh, so the preference always holds the newest
     * token; apply() writes to disk asynchronously.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM token: $token")

        // Store token locally
        val prefs = getSharedPreferences("MayaBazaar_prefs", MODE_PRIVATE)
        prefs.edit().putString("firebase_token", token).apply()
    }

    /**
     * Called before every post; re-creating a channel whose id already exists does not change its
     * importance, lights or vibration, only its name and description.
     */
    private fun createNotificationChannels(notificationManager: NotificationManager) {
        // Channels exist only from API 26; on older devices the builders' channel ids are ignored
        // and notifications post without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Main notification channel
            val mainChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "General notifications and updates"
                enableLights(true)
                lightColor = Color.parseColor("#6366F1")
                enableVibration(true)
            }

            // Result notification channel
            val resultChannel = NotificationChannel(
                RESULT_CHANNEL_ID,
                RESULT_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Game result announcements"
                enableLights(true)
                lightColor = Color.parseColor("#10B981") // Green for results
                enableVibration(true)
                // The pattern is wait 0 ms, vibrate 300 ms, pause 200 ms, vibrate 300 ms.
                vibrationPattern = longArrayOf(0, 300, 200, 300)
            }

            // Both channels are registered every time, whichever path called, so either may post
            // afterwards.
            notificationManager.createNotificationChannel(mainChannel)
            notificationManager.createNotificationChannel(resultChannel)
        }
    }
}
