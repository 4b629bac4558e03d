/*
 * Runs a foreground service that listens for UDP datagrams on port 9100, tracks the latest GPS
 * fix, and appends timestamped rows to a CSV file. onCreate sets up the notification channel, the
 * log file, a wake lock, a heartbeat coroutine and the UDP listener. onStartCommand then moves the
 * service to the foreground and requests GPS updates. Each accepted datagram becomes latestUdpData
 * and, while auto-logging is on, a row that combines the time, the last known coordinates and the
 * payload. A bound Activity uses LocalBinder to toggle logging, vibration and sound and to log
 * manually, and onDestroy undoes the setup and asks AlarmScheduler to schedule a restart.
 */
package cyveto.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TeFBackgroundService : Service() {

    companion object {
        /**
         * Passed to startForeground; the same id refers to the ongoing notification built by
         * buildNotification.
         */
        const val NOTIFICATION_ID = 1
        /**
         * Shared by createNotificationChannel and buildNotification, so the notification lands in
         * the low-importance, silent channel.
         */
        const val CHANNEL_ID = "TeFBackgroundServiceChannel"
    }

    // --- GPS ---
    private lateinit var locationManager: LocationManager
    private lateinit var locationListener: LocationListener
    /**
     * Both stay null until the first GPS fix, and writeCsvEntry then leaves the two coordinate
     * columns empty.
     */
    private var currentLatitude: Double? = null
    private var currentLongitude: Double? = null

    // --- CSV & Logging ---
    private var autoLogEnabled = false
    /**
     * Vibration, sound and auto-logging are all off until a bound client turns them on.
     */
    private var vibrationEnabled = false
    private var soundEnabled = false
    /**
     * Empty until the first accepted datagram, so manualLog writes nothing before then.
     */
    private var latestUdpData: String = ""
    /**
     * Collects every non-blank sender address, including senders that the selectedSourceIp filter
     * later drops.
     */
    private val senderIpSet = mutableSetOf<String>()

    // --- File / Stream ---
    private lateinit var csvFile: File
    /**
     * Opened once in onCreate and closed in onDestroy; every CSV row from both the UDP coroutine
     * and manualLog goes through it.
     */
    private lateinit var csvOutputStream: OutputStream

    // --- WakeLock ---
    private lateinit var wakeLock: PowerManager.WakeLock

    // Локальный Binder, чтобы Activity могла напрямую вызывать и получать данные
    inner class LocalBinder : Binder() {
        /**
         * A bound client calls this to get the running instance and then uses its public getters
         * and setters directly.
         */
        fun getService(): TeFBackgroundService = this@TeFBackgroundService
    }
    /**
     * A single instance, so every onBind call returns the same binder.
     */
    private val binder = LocalBinder()

    // Coroutines для UDP и heartbeat
    private var udpJob: Job? = null
    private var heartbeatJob: Job? = null
    /**
     * Kept outside the coroutine so that onDestroy can close it and unblock receive.
     */
    private var udpSocket: DatagramSocket? = null

    // Хранить выбранный IP источника (если надо фильтровать)
    var selectedSourceIp: String? = null
        set(value) {
            // When non-null, the UDP loop handles only datagrams whose sender address equals this
            // string exactly.
            field = value
            Log.d("TeFBackgroundService", "Selected source IP updated to: $value")
        }

    // Геттеры/сеттеры, чтобы Activity могла управлять
    fun getAutoLogEnabled(): Boolean = autoLogEnabled
    fun setAutoLogEnabled(enabled: Boolean) { autoLogEnabled = enabled }

    fun getVibrationEnabled(): Boolean = vibrationEnabled
    fun setVibrationEnabled(enabled: Boolean) { vibrationEnabled = enabled }

    fun getSoundEnabled(): Boolean = soundEnabled
    fun setSoundEnabled(enabled: Boolean) { soundEnabled = enabled }

    fun getLatestUdpData(): String = latestUdpData
    fun setLatestUdpData(data: String) { latestUdpData = data }

    override fun onCreate() {
        super.onCreate()

        // Проверка batteryOptimizations (если Android >= M)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            val ignoringOptimizations = pm.isIgnoringBatteryOptimizations(packageName)
            if (!ignoringOptimizations) {
                Log.w("TeFBackgroundService", "App is not ignoring battery optimizations! It may sleep after inactivity.")
            }
        }

        // The channel has to exist before onStartCommand builds the foreground notification, and
        // the CSV stream must be open before the UDP listener can write rows.
        createNotificationChannel()
        setupCsvLogging()
        acquireWakeLock()
        startHeartbeat()

        // Инициализация LocationManager
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Инициализация LocationListener
        locationListener = object : LocationListener {
            // Only updates the stored coordinates; they are read the next time a CSV row is
            // written.
            override fun onLocationChanged(location: Location) {
                setCurrentLatitude(location.latitude)
                setCurrentLongitude(location.longitude)
                Log.d("TeFBackgroundService", "New location: ${location.latitude}, ${location.longitude}")
            }
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        // Started last, after the CSV stream exists, because an incoming packet may immediately
        // trigger writeCsvEntry.
        startUdpListener()  // слушаем UDP 9100
    }

    // Сеттеры и геттеры для GPS координат
    fun setCurrentLatitude(value: Double?) {
        currentLatitude = value
    }
    fun setCurrentLongitude(value: Double?) {
        currentLongitude = value
    }
    fun getCurrentLatitude(): Double? = currentLatitude
    fun getCurrentLongitude(): Double? = currentLongitude

    // onStartCommand с проверкой GPS
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground is called first on every start command so the service shows its
        // notification before the GPS setup, even when that setup fails.
        val notification = buildNotification()
        startForeground(NOTIFICATION_ID, notification)

        // Запрашиваем обновления GPS
        try {
            // Проверяем, что есть разрешение
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                // The service stops only when both fine and coarse permission are missing.
                Log.e("TeFBackgroundService", "Location permissions not granted!")
                stopSelf()
            } else {
                // Проверяем, включён ли GPS
                val isGpsEnabled = try {
                    // Any failure while querying the provider counts as disabled, so no updates
                    // are requested.
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                } catch (e: Exception) {
                    false
                }
                // Updates are requested at most every 1000 ms with a minimum distance of 0, so
                // each fix arrives even when the device is not moving.
                if (isGpsEnabled) {
                    // Если включён
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, locationListener)
                } else {
                    Log.w("TeFBackgroundService", "GPS provider not enabled! No location updates.")
                }
            }
        } catch (ex: SecurityException) {
            Log.e("TeFBackgroundService", "No location permission!")
        } catch (ex: IllegalArgumentException) {
            Log.e("TeFBackgroundService", "No such provider!")
        } catch (ex: Exception) {
            Log.e("TeFBackgroundService", "LocationManager error: ${ex.message}")
        }

        // START_STICKY; перезапуск после уничтожения планируется через AlarmScheduler в onDestroy()
        return START_STICKY
    }

    /**
     * Returns the same LocalBinder for every bind request.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()
        // Убираем обновления GPS
        try {
            // The guard avoids an UninitializedPropertyAccessException when onDestroy runs before
            // onCreate assigned these properties.
            if (::locationManager.isInitialized && ::locationListener.isInitialized) {
                locationManager.removeUpdates(locationListener)
            }
        } catch (ex: Exception) {
            Log.w("TeFBackgroundService", "removeUpdates failed: ${ex.message}")
        }

        // UDP / heartbeat
        udpJob?.cancel()
        // Cancelling ends the heartbeat at its next delay, but the UDP coroutine checks isActive
        // only between packets.
        heartbeatJob?.cancel()
        // Closing the socket ends the blocking receive, so the listener stops and frees port 9100.
        udpSocket?.close()

        // CSV
        try {
            // Close failures are swallowed so the remaining teardown still runs.
            csvOutputStream.close()
        } catch (ignored: Exception) {}

        // Passing true also removes the ongoing notification.
        stopForeground(true)
        releaseWakeLock()

        // AlarmScheduler (перезапуск, если убьют полностью)
        try {
            // Called last, after every resource has been released.
            AlarmScheduler.scheduleServiceRestart(applicationContext)
        } catch (ex: Exception) {
            Log.e("TeFBackgroundService", "AlarmScheduler error: ${ex.message}")
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, and older versions ignore CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "TEF Logging App",
                NotificationManager.IMPORTANCE_LOW
            )
            // Together with IMPORTANCE_LOW, this keeps the persistent notification silent.
            channel.setSound(null, null)
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity; the immutable flag is used from API 23
        // onward.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                this, 0, notificationIntent,
                0
            )
        }

        // setOngoing keeps the user from swiping away the notification while the service runs.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("TEF Logging App")
            .setContentText("Receiving GPS and UDP data in the background")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    private fun setupCsvLogging() {
        // Uses the app-specific external Downloads folder plus a logs subfolder, created when it
        // is missing.
        val folder = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logs")
        if (!folder.exists()) folder.mkdirs()

        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val filename = "log_$timeStamp.csv"
        csvFile = File(folder, filename)
        // The file name comes from the creation time to the second, for example
        // log_yyyyMMdd_HHmmss.csv, and append mode adds to an existing file with the same name.
        csvOutputStream = FileOutputStream(csvFile, true)
    }

    // --- UDP Listener в IO потоке
    private fun startUdpListener() {
        udpJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // Created unbound so that reuseAddress can be set before bind, where the option
                // takes effect.
                val socket = DatagramSocket(null)
                udpSocket = socket
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(9100))
                // Reused for every packet; a datagram longer than 1024 bytes is truncated to fit.
                val buffer = ByteArray(1024)

                while (isActive) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    // Blocks until a datagram arrives; closing the socket from onDestroy makes
                    // receive throw, which ends the loop through the catch block.
                    socket.receive(packet)
                    val senderIp = packet.address?.hostAddress

                    // Запоминаем IP отправителей; если selectedSourceIp != null, фильтруем
                    if (!senderIp.isNullOrBlank() && senderIp != "unknown") {
                        senderIpSet.add(senderIp)
                    }
                    // The sender is recorded before this filter, so filtered sources still appear
                    // in senderIpSet.
                    if (selectedSourceIp != null && senderIp != selectedSourceIp) {
                        continue
                    }

                    // Only packet.length bytes are decoded, so leftovers from an earlier, longer
                    // packet in the shared buffer are ignored; trim removes trailing newlines.
                    val receivedText = String(packet.data, 0, packet.length).trim()
                    setLatestUdpData(receivedText)
                    Log.d("TeFBackgroundService", "Received UDP from $senderIp: $receivedText")

                    // latestUdpData is updated even when auto-logging is off, which keeps
                    // manualLog working.
                    processUdpData(receivedText)
                }
                socket.close()
            } catch (ex: Exception) {
                Log.e("TeFBackgroundService", "UDP Listener error: ${ex.message}")
            } finally {
                udpSocket?.close()
            }
        }
    }

    // Обработка полученных UDP данных
    private fun processUdpData(data: String) {
        // Если авто-логирование
        if (autoLogEnabled) {
            writeCsvEntry(data)
        }
    }

    // Метод ручного логирования, вызывается из Activity
    fun manualLog() {
        // Logs the most recent accepted payload again each time it is called, so repeated calls
        // write duplicate rows with new timestamps.
        if (latestUdpData.isNotEmpty()) {
            writeCsvEntry(latestUdpData)
        }
    }

    // Запись строки в CSV
    private fun writeCsvEntry(data: String) {
        try {
            val dateStr = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(Date())
            // Keeps four columns. For example, with lat 55.75, lon 37.61 and data ABC the row is
            // time,55.75,37.61,ABC, and without a fix it is time,,,ABC.
            val gpsStr = if (currentLatitude != null && currentLongitude != null) {
                "$currentLatitude,$currentLongitude"
            } else "," // если нет координат

            // Пример одной строки:
            // date, lat, lon, data
            val entry = "$dateStr,$gpsStr,$data\n"
            // The bytes use the platform default charset, and flush pushes each row to the file
            // right away.
            csvOutputStream.write(entry.toByteArray())
            csvOutputStream.flush()

            // Вибрация/звук
            if (vibrationEnabled) vibrateDevice()
            if (soundEnabled) playSound()
        } catch (ex: Exception) {
            Log.e("TeFBackgroundService", "Error writing CSV: ${ex.message}")
        }
    }

    private fun vibrateDevice() {
        // The safe cast leaves the vibration out when the service is unavailable.
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A 200 ms pulse, through VibrationEffect from API 26 and the deprecated duration
                // overload before that.
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(200)
            }
        }
    }

    private fun playSound() {
        val notif = Settings.System.DEFAULT_NOTIFICATION_URI
        try {
            // create returns null on failure, and the safe calls then skip playback.
            val mp = MediaPlayer.create(this, notif)
            // Frees each player after it finishes, because every logged row creates a new one.
            mp?.setOnCompletionListener { mpl -> mpl.release() }
            mp?.start()
        } catch (e: Exception) {
            Log.e("TeFBackgroundService", "Error playing sound: ${e.message}")
        }
    }

    // WakeLock
    private fun acquireWakeLock() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "cyveto.app:WakeLockTag"
        )
        // The partial lock keeps the CPU running with the screen off until releaseWakeLock in
        // onDestroy.
        wakeLock.acquire()  // Без таймаута
        Log.d("TeFBackgroundService", "WakeLock acquired indefinitely.")
    }

    private fun releaseWakeLock() {
        // Checks both conditions so that teardown neither touches an unassigned lock nor releases
        // one that is not held.
        if (::wakeLock.isInitialized && wakeLock.isHeld) {
            wakeLock.release()
            Log.d("TeFBackgroundService", "WakeLock released.")
        }
    }

    // Heartbeat в IO потоке — раз в минуту
    private fun startHeartbeat() {
        heartbeatJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                Log.d("TeFBackgroundService", "Heartbeat: Service is alive")
                // delay is cancellable, so heartbeatJob.cancel() in onDestroy stops the loop
                // within the current one-minute wait.
                delay(60_000)
            }
        }
    }
}
