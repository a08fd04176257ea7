/*
 * Keeps the app in the foreground with an ongoing notification while an authorization session
 * runs. start sends an intent that carries a fixed action and the caller's class name.
 * onStartCommand then promotes the service to the foreground, using a notification whose tap
 * reopens that class. The companion's isRunning flag is set after promotion and cleared in
 * onDestroy, so stopIfRun sends a stop request only while a started session is live. Both system
 * timeout callbacks, and any intent without the expected action, end the service.
 */
package games.my.mrgs.internal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import games.my.mrgs.MRGSLog
import java.util.concurrent.atomic.AtomicBoolean

internal class AuthHelperForegroundService : Service() {

    companion object {
        private const val ACTION_START_SESSION = "games.my.mrgs.auth.ACTION_START_SESSION"
        private const val EXTRA_RETURN_ACTIVITY = "return_activity"

        /**
         * Shared by every instance and read by stopIfRun from any thread; it is true only between
         * a completed onStartCommand and the next onDestroy.
         */
        private val isRunning = AtomicBoolean()

        /**
         * The intent is built from the application context, but the stored name is the class of
         * the context that was passed in; buildContentIntent later loads that class by name.
         */
        fun start(activity: Context) {
            val appContext = activity.applicationContext
            val intent = Intent(appContext, AuthHelperForegroundService::class.java).apply {
                action = ACTION_START_SESSION
                putExtra(EXTRA_RETURN_ACTIVITY, activity.javaClass.name)
            }
            // This start form requires the service to call startForeground soon after it starts,
            // which onStartCommand does through startInForeground.
            ContextCompat.startForegroundService(appContext, intent)
        }

        fun stopIfRun(context: Context) {
            // Does nothing while the flag is false, so calling it without a prior start has no
            // effect.
            if (!isRunning.get()) {
                return
            }
            val appContext = context.applicationContext
            val intent = Intent(appContext, AuthHelperForegroundService::class.java)
            appContext.stopService(intent)
        }
    }

    private val notificationChannelId = "mrgs_auth_session"
    private val notificationId = 15

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a different action ends the service at once; START_NOT_STICKY keeps the
        // system from recreating it after the process is killed.
        if (intent?.action != ACTION_START_SESSION) {
            stopSelf()
            return START_NOT_STICKY
        }
        val returnActivity = intent.getStringExtra(EXTRA_RETURN_ACTIVITY)
        startInForeground(buildNotification(returnActivity))
        isRunning.set(true)
        MRGSLog.d("AuthHelperForegroundService start.")
        return START_NOT_STICKY
    }

    /**
     * Both timeout overloads stop the service when the system reports that the foreground time
     * allowed for its service type has run out.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    override fun onTimeout(startId: Int) {
        stopSelf()
    }

    override fun onDestroy() {
        // The flag is cleared before the notification is removed, so a stopIfRun call made from
        // this point on is skipped.
        isRunning.set(false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        MRGSLog.d("AuthHelperForegroundService stop.")
        super.onDestroy()
    }

    private fun startInForeground(notification: Notification) {
        // From API 34 a foreground service type must be given; the short-service type limits how
        // long the service may stay in the foreground, which leads to the onTimeout callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(
                this,
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE,
            )
        } else {
            startForeground(notificationId, notification)
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26. Before that, the channel id passed to
        // NotificationCompat.Builder is ignored. Creating a channel that already exists does not
        // add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                notificationChannelId,
                "Authorization",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Hình ảnh hiển thị trong khi quá trình xác thực đang diễn ra."
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }

    /**
     * Ongoing with auto-cancel off, the notification stays until stopForeground in onDestroy
     * removes it. With only-alert-once set, posting it again does not alert a second time.
     */
    private fun buildNotification(returnActivityClassName: String?): Notification {
        val pendingIntent = buildContentIntent(returnActivityClassName)
        return NotificationCompat.Builder(this, notificationChannelId)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle("Đang tiến hành phê duyệt")
            .setContentText("Chờ cho đến khi hoàn tất đăng nhập.")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    private fun buildContentIntent(returnActivityClassName: String?): PendingIntent? {
        // A missing name, or a class that cannot be loaded, yields null, and the notification then
        // has no tap action.
        if (returnActivityClassName.isNullOrEmpty()) {
            return null
        }
        return try {
            val activityClass = Class.forName(returnActivityClassName)
            val intent = Intent(this, activityClass).apply {
                // Together these flags bring an existing instance of the activity to the top
                // instead of stacking a new copy.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means a later session for the same class
            // reuses this pending intent with updated extras. FLAG_IMMUTABLE is required for
            // pending intents from API 31.
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } catch (e: ClassNotFoundException) {
            MRGSLog.d("AuthHelperForegroundService: $e")
            null
        }
    }
}
