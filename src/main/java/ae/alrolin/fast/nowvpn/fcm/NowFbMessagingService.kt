/*
 * Turns incoming Firebase Cloud Messaging messages into local notifications that open
 * HomeActivity. onMessageReceived first makes sure the default channel exists on Android O and
 * later. It then passes the payload's title and body to sendNotification, which builds and posts
 * the notification. Messages carrying no notification body produce nothing.
 */
package ae.alrolin.fast.nowvpn.fcm

import ae.alrolin.fast.nowvpn.HomeActivity
import ae.alrolin.fast.nowvpn.R
import ae.alrolin.fast.nowvpn.helper.getString
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NowFbMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Channels must exist before posting on API 26 and later. Creating a channel with an id
        // that already exists does not add a second one, so this can run on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_name)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }

        // Data-only messages have no notification part and are skipped. A missing title falls back
        // to the app name string.
        message.notification?.body?.let { body ->
            sendNotification(
                message.notification?.title ?: R.string.app_name.getString(),
                body
            )
        }
    }

    private fun sendNotification(title: String = R.string.app_name.getString(), messageBody: String) {
        val intent = Intent(this, HomeActivity::class.java)
        // CLEAR_TOP together with SINGLE_TOP reuses a HomeActivity already at the top of its task
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_ONE_SHOT lets this intent be sent only once. The mutability flag is mandatory when
        // targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
            .setSmallIcon(R.drawable.ic_tenlua_notifi)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)


        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id is fixed at 0, so each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }
}
