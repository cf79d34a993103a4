/*
 * Firebase messaging service that keeps the server's copy of the device token current and turns
 * every incoming push into a widget refresh. onNewToken hands the token to registrarToken, which
 * POSTs it on a background thread. onMessageReceived ignores the message content and, when at
 * least one widget is placed, broadcasts ACTION_REFRESH to CentralWidgetProvider.
 */
package com.pedro.centralwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

class CentralWidgetMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        registrarToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val mgr = AppWidgetManager.getInstance(this)
        val ids = mgr.getAppWidgetIds(
            ComponentName(this, CentralWidgetProvider::class.java)
        )
        // With no widget instances, nothing is broadcast.
        if (ids.isEmpty()) return

        // An explicit intent, so only CentralWidgetProvider receives the refresh action.
        val intent = Intent(this, CentralWidgetProvider::class.java).apply {
            action = CentralWidgetProvider.ACTION_REFRESH
        }
        sendBroadcast(intent)
    }

    companion object {
        const val REGISTER_URL =
            "https://central.example/api/widget/register_token"

        /**
         * Fire and forget: it returns at once, swallows every error and never retries.
         */
        fun registrarToken(token: String) {
            thread {
                try {
                    val conn = URL(REGISTER_URL).openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    conn.setRequestProperty("Content-Type", "application/json")
                    // Double quotes are removed from the token so that it cannot end the JSON
                    // string early.
                    val body = """{"token":"${token.replace("\"", "")}"}"""
                    conn.outputStream.use { it.write(body.toByteArray()) }
                    // Reading the response code makes the connection send the request and wait for
                    // the reply before disconnect closes it.
                    conn.responseCode
                    conn.disconnect()
                } catch (_: Exception) {
                }
            }
        }
    }
}
