package cyveto.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

object AlarmScheduler {
    private const val RESTART_DELAY_MS = 5_000L

    /**
     * Sets a one-shot AlarmManager alarm that starts TeFBackgroundService again a few seconds
     * from now. A later call replaces the pending alarm, since the PendingIntent is the same.
     */
    fun scheduleServiceRestart(context: Context) {
        val intent = Intent(context, TeFBackgroundService::class.java)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(context, 0, intent, flags)
        } else {
            PendingIntent.getService(context, 0, intent, flags)
        }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + RESTART_DELAY_MS,
            pendingIntent
        )
    }
}
