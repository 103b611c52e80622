package com.priralia.networking.firebase

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.google.gson.Gson
import com.priralia.data.DatabaseKeys
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends one push message to a device token through Firebase Cloud Messaging's HTTP send API, off
 * the main thread; start it with execute(""). The badge is sent only when a count is given. The
 * address is read from the "com.priralia" preferences under "push_server_url", with the real
 * address as default, so runs and tests can point it at a stand-in.
 */
class PushNotificationSender(context: Context, private val deviceToken: String, private val message: String,
                             private val badgeCount: Long? = null) : AsyncTask<String, Void, Int>() {

    companion object {
        private val TAG = PushNotificationSender::class.java.simpleName
        private val fcmSendUrl = "https://fcm.googleapis.com/fcm/send"
        private val pushServerUrlKey = "push_server_url"
    }

    private val sendUrl = context.getSharedPreferences("com.priralia", Context.MODE_PRIVATE)
            .getString(pushServerUrlKey, fcmSendUrl)

    /**
     * Returns the HTTP status, or -1 when the request could not be made; a failed push is only
     * logged.
     */
    override fun doInBackground(vararg params: String?): Int {
        val notification = hashMapOf<String, Any>("body" to message)
        if (badgeCount != null) {
            notification["badge"] = badgeCount.toString()
        }
        val body = Gson().toJson(mapOf("to" to deviceToken, "notification" to notification))

        var connection: HttpURLConnection? = null
        try {
            connection = URL(sendUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "key=" + DatabaseKeys.firServerKey)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            return connection.responseCode
        } catch (e: IOException) {
            Log.e(TAG, Log.getStackTraceString(e))
            return -1
        } finally {
            connection?.disconnect()
        }
    }
}
